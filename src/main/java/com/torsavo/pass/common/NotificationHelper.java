/*
 * Shows one download-progress notification on a low-importance channel, using the wrapped context
 * to reach the notification service. The constructor registers the channel on Android 8.0 and
 * later. Each showProgress call posts under a fixed id, so it replaces the previous notification,
 * and cancelNotification removes it.
 */
package com.torsavo.pass.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

// 通知帮助类
public class NotificationHelper extends ContextWrapper {

    /**
     * The same channel id is used to create the channel and by every builder; on 8.0 and later a
     * notification needs a registered channel with a matching id.
     */
    private static String CHANNEL_ID = "MYPass_Notification_Channel";
    /**
     * A fixed id, so each update replaces the single notification instead of adding another.
     */
    private static final int NOTIFY_ID = 0;
    private NotificationManager notificationManager;
    private String ticker;
    private String title;

    public NotificationHelper(Context base, String title, String ticker) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "示例游戏", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("SAMPLE GAME | 只玩精品");
            channel.enableLights(true);
            getManager().createNotificationChannel(channel);
        }
        this.title = title;
        this.ticker = ticker;
    }

    public void showProgress(int progress) {
        String progressText = "正在下载：" + progress + "%";
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // Maximum 100 in determinate mode makes progress a percentage; for example, 42 fills 42%
        // of the bar.
        NotificationCompat.Builder builder = buildNotification(progressText)
                .setProgress(100, progress, false)
                .setContentIntent(pendingIntent);
        getManager().notify(NOTIFY_ID, builder.build());
    }

    private NotificationCompat.Builder buildNotification(String content) {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
    }

    // 取消通知
    public void cancelNotification() {
        getManager().cancel(NOTIFY_ID);
    }

    // 获取通知管理器
    private NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
