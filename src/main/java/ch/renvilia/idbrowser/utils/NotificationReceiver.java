/*
 * Links download notifications to running requests. Code that starts a download registers its
 * request handle under the URL, and the notification's cancel action broadcasts that URL back.
 * onReceive then cancels the matching request and removes the notification. smb downloads are
 * cancelled through AsyncCifsDownload instead of this map.
 */
package ch.renvilia.idbrowser.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.renvilia.idbrowser.tasks.AsyncCifsDownload;

import com.loopj.android.http.RequestHandle;

import java.util.HashMap;

/**
 * Keeps the running web service downloads by URL and cancels one when the cancel action of its
 * download notification is sent: an smb URL is a CIFS download, any other URL an AsyncHttpClient
 * request.
 */
public class NotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_CANCEL_DOWNLOAD = "ch.renvilia.idbrowser.CANCEL_DOWNLOAD";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    // Only touched on the main thread: downloads start there and their handlers finish there.
    private static final HashMap<String, RequestHandle> requestHandles = new HashMap<>();

    public static void AddAsyncHttpClient(String url, RequestHandle requestHandle) {
        // A second handle registered for the same URL replaces the first one in the map.
        requestHandles.put(url, requestHandle);
    }

    public static void RemoveAsyncHttpClient(String url) {
        requestHandles.remove(url);
    }

    /**
     * True from AddAsyncHttpClient until RemoveAsyncHttpClient or a cancel in onReceive drops the
     * URL.
     */
    public static boolean isUrlDownloading(String url) {
        return requestHandles.containsKey(url);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            return;
        }
        if (url.startsWith("smb:")) {
            AsyncCifsDownload.cancelTask(url, true);
        } else {
            // The handle is removed before it is cancelled, so isUrlDownloading turns false at
            // once, and a later RemoveAsyncHttpClient for the URL does nothing.
            RequestHandle requestHandle = requestHandles.remove(url);
            if (requestHandle != null) {
                requestHandle.cancel(true);
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing id extra falls back to 0, so the notification with id 0 is cancelled.
        notificationManager.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
    }
}
