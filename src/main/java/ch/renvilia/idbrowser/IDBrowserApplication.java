/*
 * Holds process-wide state for the app: the server URL, database locations, data-source mode, an
 * optional key store and a lazily created media scanner client. onCreate reads these values from
 * PrefStore and sets up ACRA crash reporting and AQuery's network and bitmap cache limits. Each
 * setter writes both the in-memory field and PrefStore, so the next launch starts from the changed
 * value. loadKeyStore must run before getKeyStoreContainer returns anything but null, and it also
 * hands the container to AQuery. onTerminate and onLowMemory release cache and scanner resources.
 */
package ch.renvilia.idbrowser;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.KeyStoreContainer;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.annotation.AcraLimiter;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

@AcraCore(buildConfigClass = BuildConfig.class, reportFormat = StringFormat.JSON,
        resReportSendSuccessToast = R.string.crash_dialog_ok_toast)
@AcraLimiter
@AcraHttpSender(uri = "https://crash-reports.example/acra-idbrowser/_design/acra-storage/_update/report",
        basicAuthLogin = "REPORT_USER",
        basicAuthPassword = "REPORT_PASSWORD",
        httpMethod = HttpSender.Method.PUT)
@AcraToast(resText = R.string.crash_toast_text)
@AcraDialog(resText = R.string.crash_dialog_text,
        resTitle = R.string.crash_dialog_title,
        resCommentPrompt = R.string.crash_dialog_comment_prompt,
        resEmailPrompt = R.string.crash_dialog_user_email_text,
        resIcon = android.R.drawable.ic_dialog_info)
public class IDBrowserApplication extends Application {

    /**
     * In-memory copies of stored preferences, filled in onCreate and kept in step with PrefStore
     * by the setters below.
     */
    private String mainDatabaseLocation;
    private String thumbsDatabaseLocation;
    private Mode mode;
    /**
     * Null until loadKeyStore gets a container, and null again after unloadKeyStore.
     */
    private KeyStoreContainer keyStoreContainer;
    /**
     * Stays null until getMediaScannerClient is first called, which is why onTerminate checks it.
     */
    private MediaScannerClient mediaScannerClient;
    private Uri serverUrl;
    /**
     * Not persisted, so it is false whenever the process starts.
     */
    private boolean fullscreen;

    @Override
    public void onCreate() {
        // Runs before ACRA.init, so a failure here happens before crash reporting is initialised.
        StaticFunctions.clearImageShareCache(getBaseContext());

        ACRA.init(this);

        // The stored URL string is parsed once here, and getServerUrl returns this Uri until
        // setServerUrl replaces it.
        serverUrl = Uri.parse(PrefStore.getServerUrl(this));

        // AQuery's debug logging follows the same debug-mode preference that MediaScannerClient
        // uses to gate its log lines.
        AQUtility.setDebug(PrefStore.getDebugmode(this));
        AQUtility.setExceptionHandler((thread, throwable) -> {
            Log.w("ch.renvilia.idbrowser", throwable.toString());
        });
        AQUtility.setCacheDir(getCacheDir());

        // These limits are read only at this point, and nothing in this class applies a later
        // preference change to them.
        AjaxCallback.setNetworkLimit(PrefStore.getNetworkLimit(this));
        BitmapAjaxCallback.setIconCacheLimit(PrefStore.getIconCacheLimit(this));
        BitmapAjaxCallback.setCacheLimit(PrefStore.getCacheLimit(this));

        this.mainDatabaseLocation = PrefStore.getMainDatabaseLocation(this);
        this.thumbsDatabaseLocation = PrefStore.getThumbsDatabaseLocation(this);
        // The mode is stored as an enum ordinal by setMode, so 1 gives Database. A stored value
        // outside 0..1 throws ArrayIndexOutOfBoundsException.
        this.mode = Mode.values()[PrefStore.getMode(this)];

        AQUtility.setExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(BuildConfig.APPLICATION_ID, String.format("AQuery Error: %s => %s", t.getName(), e.toString()));
            }

        });

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // AQuery's cache files are deleted in the background, and the scanner connection is closed
        // only if one was ever created.
        AQUtility.cleanCacheAsync(this);
        if (this.mediaScannerClient != null) {
            this.mediaScannerClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops AQuery's in-memory bitmap cache to free memory.
        BitmapAjaxCallback.clearCache();
    }

    public Uri getServerUrl() {
        return serverUrl;
    }

    /**
     * Keeps the parsed Uri in memory and the raw string in PrefStore.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = Uri.parse(serverUrl);
        PrefStore.setServerUrl(this, serverUrl);
    }

    public String getMainDatabaseLocation() {
        return mainDatabaseLocation;
    }

    public void setMainDatabaseLocation(String mainDatabaseLocation) {
        this.mainDatabaseLocation = mainDatabaseLocation;
        PrefStore.setMainDatabaseLocation(this, mainDatabaseLocation);
    }

    public String getThumbsDatabaseLocation() {
        return thumbsDatabaseLocation;
    }

    public void setThumbsDatabaseLocation(String thumbsDatabaseLocation) {
        this.thumbsDatabaseLocation = thumbsDatabaseLocation;
        PrefStore.setThumbsDatabaseLocation(this, thumbsDatabaseLocation);
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Persists mode.ordinal(), which onCreate turns back into a Mode. A null mode throws
     * NullPointerException after the field has already been set.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        PrefStore.setMode(this, mode.ordinal());
    }

    public KeyStoreContainer getKeyStoreContainer() {
        return keyStoreContainer;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * If getKeyStore throws, the field keeps its earlier value. If it returns null, the field
     * becomes null and AQuery's key store is left as it was.
     */
    public void loadKeyStore(String certStorePassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException, NoSuchProviderException {
        keyStoreContainer = StaticFunctions.getKeyStore(this, certStorePassword);
        if (keyStoreContainer != null) {
            StaticFunctions.setAndroidQueryKeyStore(keyStoreContainer);
        }
    }

    /**
     * Only clears the reference held here. The container already given to AQuery in loadKeyStore
     * is not removed by this method.
     */
    public void unloadKeyStore() {
        keyStoreContainer = null;
    }

    /**
     * The client connects to the media scanner in its constructor, so the first call starts the
     * connection and later calls reuse it.
     */
    public MediaScannerClient getMediaScannerClient() {
        if (mediaScannerClient == null) {
            mediaScannerClient = new MediaScannerClient(this);
        }
        return mediaScannerClient;
    }

}
