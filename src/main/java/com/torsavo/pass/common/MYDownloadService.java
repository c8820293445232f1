/*
 * Downloads the file named in the start intent on a worker thread and saves it as title + ".apk"
 * in the app's external downloads folder, while a notification shows the progress. A client binds
 * through DownloadBinder to get the service, then sets a Handler and the update mode. The download
 * posts progress, the finished File or a failure text to that handler, followed by a closing
 * message carrying the title. Each start gets its own thread, which calls stopSelf with that
 * start's id when it finishes.
 */
package com.torsavo.pass.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 后台下载服务：进度显示在通知栏，更新模式下同时发给 handler
public class MYDownloadService extends Service {

    private final DownloadBinder binder = new DownloadBinder();
    private Handler handler;
    /**
     * In update mode, progress text also goes to the handler and the finished file is sent under a
     * different message code.
     */
    private boolean updateMode;

    public class DownloadBinder extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("MYPass_Url");
        final String title = intent.getStringExtra("MYPass_TITLE");
        final String content = intent.getStringExtra("MYPass_CONTENT");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, title, content);
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // download started in the meantime keeps it running.
                stopSelf(startId);
            }
        }).start();
        // The service is not restarted after its process is killed unless starts are still
        // pending.
        return START_NOT_STICKY;
    }

    private void download(String url, String title, String content) {
        NotificationHelper notification = new NotificationHelper(this, title, content);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 status goes to the catch, which cancels the notification and reports
            // failure; the file is never opened in that case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // getContentLength is -1 when the server sends no length; total is then not positive
            // and every percent below stays 0.
            long total = connection.getContentLength();
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title + ".apk");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int progress = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only a change in the whole percent updates the notification and the handler.
                    // For a 50000-byte body read in full 8192-byte chunks, the percents are 16,
                    // 32, 49, 65, 81, 98 and 100.
                    if (percent != progress) {
                        progress = percent;
                        notification.showProgress(progress);
                        if (updateMode) {
                            send(10002, "正在下载：" + progress + "%");
                        }
                    }
                }
            }
            notification.cancelNotification();
            // The handler receives the File object itself, as 10003 in update mode and as 10005
            // otherwise.
            send(updateMode ? 10003 : 10005, file);
        } catch (Exception e) {
            e.printStackTrace();
            notification.cancelNotification();
            send(10004, title + "下载失败");
        }
        // Sent after success and after failure alike, so the handler learns that this title's
        // download has ended.
        send(10006, title);
    }

    /**
     * Messages are dropped while no handler is set. The field is read from the download thread.
     */
    private void send(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
