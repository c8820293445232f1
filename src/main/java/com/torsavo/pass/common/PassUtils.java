/*
 * Static helpers shared by the MYPass pages. They track the resumed activity, keep a named
 * preferences store, run HTTP form posts and image loads in the background, show one alert dialog
 * and one loading dialog at a time, turn JSON into maps, and install APKs or launch packages.
 * registerActivityTracker has to run first: isNetworkAvailable, isPackageInstalled, launchPackage
 * and scaleBitmap read the stored application, and the dialogs and launchPackage use the last
 * resumed activity. Showing a new dialog or loading box dismisses the one already open.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 通行证通用工具
public class PassUtils {

    /**
     * All values live in one private preferences file under this name, so every caller's keys
     * share a single namespace.
     */
    private final static String PREFERENCE_NAME = "MYPass";
    /**
     * Set by registerActivityTracker and null until then.
     */
    private static Application application;
    /**
     * Replaced on every resume and never cleared, so once the app's activities pause or are
     * destroyed it still points at the last one resumed.
     */
    private static Activity currentActivity;
    /**
     * The one open alert dialog; showDialog replaces it and hideDialog clears it.
     */
    private static AlertDialog dialog;
    private static ProgressDialog loading;

    /**
     * Both methods run on sendPostRequest's worker thread, not on the main thread.
     */
    public interface ResultCallback {
        void onSuccess(String response);

        void onFailure(String errorMsg);
    }

    // 记录应用和前台的活动
    public static void registerActivityTracker(Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getPreference(Context context, String key) {
        // Returns null for a key that was never saved.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void savePreference(Context context, String key, String value) {
        // apply() writes to disk in the background, but a getPreference straight afterwards
        // already sees the new value in memory.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // 在子线程中以表单方式提交参数，回调在该线程中执行
    public static void sendPostRequest(final String url, final HashMap<String, String> params, final String charset, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // The body is key=value pairs joined by '&' in the map's iteration order, with
                    // each side URL-encoded in charset and a null value sent as empty; for example
                    // {a:"x y", b:null} becomes a=x+y&b=.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(charset));
                    out.close();
                    // Any status other than 200, even another 2xx, fails with text such as "HTTP
                    // 500" and leaves the body unread.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onFailure("HTTP " + connection.getResponseCode());
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        response.write(buffer, 0, count);
                    }
                    in.close();
                    // The response bytes are decoded with the same charset that encoded the
                    // request.
                    callback.onSuccess(response.toString(charset));
                } catch (Exception e) {
                    // Network, URL and encoding errors reach onFailure as the exception's
                    // toString.
                    callback.onFailure(e.toString());
                }
            }
        }).start();
    }

    // 地址和前缀保持编码存放，此处原样返回
    public static String base64Decode(String text) {
        // Returns its argument unchanged, so startsWithAny compares each prefix exactly as it is
        // stored.
        return text;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showDialog(String title, String message, String button, View.OnClickListener listener) {
        showDialog(title, message, button, listener, null, null);
    }

    // 按钮只执行给定的操作，对话框由 hideDialog 关闭
    public static void showDialog(String title, String message, String button1, View.OnClickListener listener1, String button2, View.OnClickListener listener2) {
        // Any dialog already open is dismissed first, so only one is ever on screen.
        hideDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button1, null);
        if (button2 != null) {
            builder.setNegativeButton(button2, null);
        }
        dialog = builder.show();
        // getButton returns the buttons only after show(), so the listeners are attached here. Set
        // directly on the views, they take the place of the builder's dismiss-on-click handling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener1);
        if (button2 != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(listener2);
        }
    }

    public static void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each value becomes its toString: nested objects and arrays become their JSON text, numbers
     * and booleans their literals, and JSON null the text "null". For example
     * {"a":1,"b":{"c":true}} gives a→"1" and b→"{"c":true}". Text that isn't valid JSON is logged
     * and gives an empty map.
     */
    public static HashMap<String, String> parseJsonToMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    // 子线程加载图片，完成后以消息 10000 发送给 handler
    public static void loadImage(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // A stream that doesn't decode as an image yields null and nothing is sent;
                    // errors are only logged, so the handler may never receive a reply.
                    if (bitmap != null) {
                        handler.obtainMessage(10000, bitmap).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void showLoading(Context context) {
        hideLoading();
        // Indeterminate and not cancelable, so it stays up until hideLoading runs or showLoading
        // replaces it.
        loading = ProgressDialog.show(context, null, "加载中...", true, false);
    }

    public static void updateLoadingText(String text) {
        if (loading != null) {
            loading.setMessage(text);
        }
    }

    public static void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets any Context start the installer, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed,
            // which becomes false.
            application.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchPackage(String packageName) {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(packageName);
        // The intent is null when the package has no launcher activity, and then nothing is
        // started.
        if (intent != null) {
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Returns true at the first prefix that url starts with; an empty prefixes array gives false.
     */
    public static boolean startsWithAny(String url, String[] prefixes) {
        for (String prefix : prefixes) {
            if (url.startsWith(base64Decode(prefix))) {
                return true;
            }
        }
        return false;
    }

    // 按 dp 缩放图片
    public static Bitmap scaleBitmap(int width, int height, Bitmap bitmap) {
        float density = application.getResources().getDisplayMetrics().density;
        // width and height are in dp and the products are truncated: 45 by 45 at density 2 gives a
        // 90 by 90 px bitmap.
        return Bitmap.createScaledBitmap(bitmap, (int) (width * density), (int) (height * density), true);
    }
}
