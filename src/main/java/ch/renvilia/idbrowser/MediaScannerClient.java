/*
 * Queues downloaded files for the Android media scanner and, when each scan finishes, posts a
 * notification that opens the scanned item. Files wait in a map keyed by absolute path from
 * addImageToScan until onScanCompleted removes them. A file added before the connection is up is
 * scanned in onMediaScannerConnected instead. Images get a notification with a thumbnail and a big
 * picture decoded at reduced size, and videos get a plain one. A failure while building the
 * notification becomes an error notification, and any other failure goes to ACRA and the log.
 */
package ch.renvilia.idbrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.acra.ACRA;

public class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConn;
    private Map<String, ImageToScan> imagesToScan;
    private Context ctx;

    public MediaScannerClient(Context ctx) {
        this.ctx = ctx;
        // Pending files are keyed by absolute path. onScanCompleted looks them up with the path
        // the scanner reports. Files are queued on the main thread while the scanner's callbacks
        // run on a binder thread, so the map is a concurrent one.
        this.imagesToScan = new ConcurrentHashMap<String, ImageToScan>();
        this.mConn = new MediaScannerConnection(ctx, this);
        mConn.connect();
    }

    /**
     * A path already pending is ignored, so a file queued twice is scanned once. After its scan
     * completes the path is removed and can be queued again.
     */
    public void addImageToScan(ImageToScan image) {
        String key = image.getFile().getAbsolutePath();
        if (!imagesToScan.containsKey(key)) {
            imagesToScan.put(key, image);

            // If the connection is not up yet, the entry waits in the map for
            // onMediaScannerConnected.
            if (mConn.isConnected()) {
                scanFile(image);
            }
        }
    }

    @Override
    public void onMediaScannerConnected() {
        if (PrefStore.getDebugmode(ctx)) {
            Log.i(BuildConfig.APPLICATION_ID, "onMediaScannerConnected");
        }

        // Sends every path still waiting. A null MIME type lets the scanner infer the type from
        // the file extension.
        for (ImageToScan img : imagesToScan.values()) {
            mConn.scanFile(img.getFile().getAbsolutePath(), null);
        }
    }

    private void scanFile(ImageToScan image) {
        mConn.scanFile(image.getFile().getAbsolutePath(), null);
    }

    public void disconnect() {
        mConn.disconnect();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        try {
            ImageToScan currentImage = imagesToScan.get(path);
            // The entry is removed before any notification work, so a later exception still clears
            // it from the pending map.
            imagesToScan.remove(path);

            if (PrefStore.getDebugmode(ctx)) {
                Log.i(BuildConfig.APPLICATION_ID, String.format("MediaScannerConnection onScanCompleted (path=%s, uri=%s)", path, uri));
            }

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only releases above HONEYCOMB build a notification, and older ones show a short
            // toast instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(uri);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

                    String notificationChannelId = StaticFunctions.createNotificationChannel(ctx, "MediaScanner",
                            R.string.mediascanner_notification_channel_name,
                            R.string.mediascanner_notification_channel_description,
                            NotificationManager.IMPORTANCE_LOW,
                            true);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, notificationChannelId)
                            .setContentTitle(ctx.getString(R.string.notification_title_filedownloaded))
                            .setContentText(currentImage.getContentText())
                            .setTicker(ctx.getString(R.string.notification_title_filedownloaded))
                            .setSmallIcon(R.drawable.ic_action_picture)
                            .setContentIntent(pendingIntent);

                    final Notification notification;
                    if (currentImage.isVideo()) {
                        notification = builder.build();
                    } else {
                        Resources res = ctx.getResources();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode only fills outWidth and outHeight without allocating
                        // pixels. Those values choose the orientation and the sample size.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(currentImage.getFile().getPath(), options);
                        // Square images count as portrait because the comparison is strict.
                        boolean isLandscape = options.outWidth > options.outHeight;
                        final int thumbWidth = (int) (isLandscape ? res.getDimension(android.R.dimen.notification_large_icon_width) :
                                res.getDimension(android.R.dimen.notification_large_icon_height));
                        final int thumbHeight = (int) (isLandscape ? res.getDimension(android.R.dimen.notification_large_icon_width) :
                                res.getDimension(android.R.dimen.notification_large_icon_width));
                        // For example, a 4000x3000 photo is landscape, so it asks for 320 by 240,
                        // and calculateInSampleSize derives a downscale factor from these and the
                        // bounds read above.
                        int reqWidth = isLandscape ? 320 : 240;
                        int reqHeight = isLandscape ? 240 : 320;

                        // Calculate inSampleSize
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = StaticFunctions.calculateInSampleSize(options, reqWidth, reqHeight);
                        Bitmap bitmap = BitmapFactory.decodeFile(currentImage.getFile().getPath(),
                                options);
                        // extractThumbnail center-crops to the large-icon size, while the full
                        // sampled bitmap becomes the expanded picture.
                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight);
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder
                                .setLargeIcon(thumbnail));

                        notification = bigPictureStyle
                                .bigPicture(bitmap)
                                .build();
                    }

                    // The assignment replaces any flags the builder set, leaving only auto-cancel,
                    // so tapping the notification dismisses it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;

                    // The id comes from the image, so the error notification below, which uses the
                    // same id, takes the place of any earlier one for this file.
                    nm.notify(currentImage.getNotificationId(), notification);
                } catch (Exception ex) {
                    Log.e(BuildConfig.APPLICATION_ID, ex.toString());

                    StaticFunctions.showErrorNotification(ctx, currentImage.getNotificationId(),
                            ctx.getString(R.string.notification_title_filedownloadfailed),
                            currentImage.getContentText());
                }
            } else {
                Toast.makeText(ctx, R.string.image_downloaded_text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Catches failures outside the notification building, such as the system-service
            // lookup, and reports them without rethrowing, so the exception never leaves the
            // scanner callback.
            ACRA.getErrorReporter().handleException(ex);
            Log.e(BuildConfig.APPLICATION_ID, Log.getStackTraceString(ex));
        }
    }

}
