/*
 * Android service that owns at most one StreamingWebServer and runs it in the foreground. Any
 * start command other than STOP_SERVICE_ACTION starts the server if needed and posts an ongoing
 * notification showing the root URL. The notification's cancel button sends STOP_SERVICE_ACTION
 * back here, which stops the server and the service. Clients bind through WebServerServiceBinder
 * to reach the instance, call setStreamInfo to choose the SMB file, then getUri for the loopback
 * URL to hand to a player. ws is null whenever no server is running.
 */
package ch.renvilia.idbrowser.mediaserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ch.renvilia.idbrowser.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;

public class StreamingWebServerService extends Service {

    private static final String TAG = "WebServerService";
    public static final String STOP_SERVICE_ACTION = "ch.renvilia.idbrowser.mediaserver.StreamingWebServerService.STOP";

    private StreamingWebServer ws;

    /**
     * Binder given to every binding client; getService returns this same instance, so callers
     * invoke its methods directly in-process.
     */
    private final IBinder mBinder = new WebServerServiceBinder();

    public class WebServerServiceBinder extends Binder {
        public StreamingWebServerService getService() {
            return StreamingWebServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(STOP_SERVICE_ACTION))
            {
                // Stopping clears the server, removes the notification and ends the service.
                stopWebserver();
                stopForeground(true);
                stopSelf();
                Log.i(TAG, "WebServer stopped");
            }
            else {
                startWebserver();

                Log.i(TAG, "WebServer started");

                // The cancel action delivers a start command to this same service with the stop
                // action set.
                Intent stopIntent = new Intent(this.getBaseContext(), StreamingWebServerService.class);
                stopIntent.setAction(StreamingWebServerService.STOP_SERVICE_ACTION);

                PendingIntent pendingIntent = PendingIntent.getService(this.getBaseContext(), 0, stopIntent, 0);

                // Notification channels exist only from Android 8.0, so the channel is created
                // just on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            "ch.renvilia.idbrowser.streamingwebserver",
                            "Streaming web server",
                            NotificationManager.IMPORTANCE_LOW);

                    NotificationManager manager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder serviceNotificationBuilder = new NotificationCompat.Builder(this, "ch.renvilia.idbrowser.streamingwebserver")
                        .setContentTitle(getString(R.string.title_local_stream_service_notification))
                        .setContentText(getUri(null).toString())
                        .setSmallIcon(R.drawable.icon)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_action_cancel, getString(R.string.button_cancel_text), pendingIntent);

                Notification serviceNotification = serviceNotificationBuilder.build();
                // Runs the service in the foreground under notification id 1; each start reuses
                // that id, so the notification is replaced rather than duplicated.
                startForeground(1, serviceNotification);
            }
        }
        catch (Exception ex) {
            // Failures are only logged; START_STICKY is still returned.
            Log.e(TAG, Log.getStackTraceString(ex));
        }

        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent, which starts the server again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {

    }

    public int getPort() {
        // Reads the port from the running server, so startWebserver must have run first.
        return this.ws.getPort();
    }

    @Override
    public void onDestroy() {
        try {
            stopWebserver();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    private void stopWebserver() {
        if (ws != null) {
            ws.stop();
            // Clearing ws lets a later startWebserver create a new server on a new system-chosen
            // port.
            ws = null;
        }
    }

    private void startWebserver() throws IOException {
        // Does nothing if a server is already running, so repeated start commands keep the same
        // port.
        if (ws == null) {
            ws = new StreamingWebServer();
            ws.start();
        }
    }

    public void setStreamInfo(String filePath, String domain, String username, String password, String mimeType) throws MalformedURLException, UnknownHostException, FileNotFoundException, SmbException {
        try {
            // Starting here lets a bound client set the stream without sending a start command
            // first.
            startWebserver();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ws.setStreamInfo(filePath, domain, username, password, mimeType);
    }

    /**
     * A non-empty objectId is appended as one encoded path segment, though the server returns the
     * same file whatever path is requested.
     */
    public Uri getUri(String objectId) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("http");
        uriBuilder.encodedAuthority(String.format("127.0.0.1:%s", getPort()));

        if (objectId != null && !objectId.equals(""))
            uriBuilder.appendPath(objectId);

        return uriBuilder.build();
    }
}
