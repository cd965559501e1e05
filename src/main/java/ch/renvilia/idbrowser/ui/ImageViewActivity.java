/*
 * Shows catalog items full screen in a ViewPager, one image or video per page, and returns the
 * last page index as the activity result. MyViewPagerAdapter.setPrimaryItem points the shared
 * current* fields at the visible page, and the key, gamepad, menu and dialog handlers act through
 * them. Thumbnails come from the local thumbnail database in Database mode and from the webservice
 * otherwise. Menu actions load full-size images, download originals with a progress notification,
 * show details, open a geo intent or share a JPEG copy. Videos play through a LibVLC player that
 * is built in onResume and released in onPause.
 */
package ch.renvilia.idbrowser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ImageToScan;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.consts.UrlConsts;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.data.ImageInfo;
import ch.renvilia.idbrowser.data.XmpProperty;
import ch.renvilia.idbrowser.mediaserver.StreamingWebServerService;
import ch.renvilia.idbrowser.mediaserver.TwonkyServerPathMatcher;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.tasks.AsyncCifsDownload;
import ch.renvilia.idbrowser.utils.NotificationReceiver;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.ortiz.touch.ExtendedViewPager;
import com.ortiz.touch.TouchImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * A full screen activity that shows an image or an video.
 *
 */
public class ImageViewActivity extends AppCompatActivity implements PasswordDialogFragmentListener, IVLCVout.Callback, MediaPlayer.EventListener,
        IVLCVout.OnNewVideoLayoutListener {

    /**
     * Static, so all activity instances share it; downloadFile creates it lazily as a one-thread
     * pool the first time a download starts.
     */
    private static ExecutorService downloadExecutorService;

    private IDBrowserApplication application;

    /**
     * KEY_IMAGE_POSITION is read from the launching intent as the first page to show.
     * KEY_CURRENT_ITEM carries the current page both in the saved instance state and in the result
     * intent built by goBack.
     */
    public static final String
            KEY_CURRENT_ITEM = "CurrentItem",
            KEY_IMAGE_POSITION = "ImagePosition";
    /**
     * Saved-state key for currentCatalogItem, which onCreate restores with getSerializable.
     */
    private static final String KEY_CURRENT_CATALOG_ITEM = "CurrentCatalogItem";
    private AQuery aq;
    /**
     * Start page from the launching intent; it is used only when there is no saved state,
     * otherwise the saved KEY_CURRENT_ITEM wins.
     */
    private int imagePosition;
    /**
     * Both handlers are opened only in Database mode and stay null otherwise; dbMain serves image
     * details and dbThumbs serves the page thumbnails.
     */
    private DatabaseHandler dbMain;
    private DatabaseHandler dbThumbs;
    private MyViewPagerAdapter myViewPagerAdapter;
    /**
     * Loaded from a file by StaticFunctions.loadCatalogItemsFromFile, and only when the launching
     * intent carries extras; pager positions index straight into this list.
     */
    private ArrayList<CatalogItem> catalogItems;
    private ExtendedViewPager myViewPager;
    /**
     * These current* references point into the page last chosen by setPrimaryItem and are
     * reassigned on each page change; handlers that use them assume a page has already been made
     * primary.
     */
    private TouchImageView currentTouchImageView;
    private ImageView currentVideoPreviewPlayImageView;
    private ImageView currentVideoPlayPauseImageView;
    private View mCurrentView;
    private Toolbar myToolbar;
    /**
     * Target size for fullscreen images, read once in onCreate; the adapter passes it to the
     * inSampleSize calculation when decoding database thumbnails.
     */
    private int fullscreenImageWidth;
    private int fullscreenImageHeight;
    private ProgressBar mainProgressBar;
    private ProgressBar currentProgressBar;
    private CatalogItem currentCatalogItem;
    private ShareActionProvider shareActionProvider;
    /**
     * Last resolved video stream, set by initStreamingWebServerService, by the media-server match
     * and by the token request, and read by setVideoMedia and by the external player intent.
     */
    private Uri httpStreamUri;
    private TwonkyServerPathMatcher twonkyServerPathMatcher;
    private StreamingWebServerService streamingWebServerService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the reset in onResume; playVideo
     * binds the streaming service only while it is false.
     */
    private boolean streamingServiceBound = false;
    private LinearLayout currentVideoOverlay;
    private FrameLayout currentVideoFrameLayout;
    private SurfaceView currentVideoSurfaceView;
    private SeekBar currentVideoSeekBar;
    private TextView currentVideoDuration;
    private SurfaceHolder currentVideoSurfaceHolder;
    /**
     * Set to false when a new video page or token request starts and to true on the Playing or
     * EndReached event; on a bar toggle the video overlay is shown only while it is true.
     */
    private boolean videoPlayed;
    /**
     * Media length in milliseconds, cached on Playing or EndReached so the TimeChanged events can
     * print the total next to the elapsed time.
     */
    private long playerTotalTime;

    /**
     * Built in onResume and released in onPause, so they exist only while the activity is resumed;
     * setPrimaryItem and the key handlers reach the player through these fields.
     */
    private LibVLC libvlc;
    private MediaPlayer vlcPlayer = null;
    private IVLCVout vlcVout;
    private ArrayList<String> options;
    /**
     * Geometry last reported by onNewVideoLayout. A zero width or height makes updateVideoSurfaces
     * fall back to MATCH_PARENT and player-side placement; onPause resets width and height to
     * zero.
     */
    private int mVideoHeight = 0, mVideoWidth = 0, mVideoVisibleHeight = 0,
            mVideoVisibleWidth = 0, mVideoSarNum = 0, mVideoSarDen = 0;
    /**
     * Surface placement modes read by changeMediaPlayerLayout and updateVideoSurfaces.
     */
    private final static int
            SURFACE_BEST_FIT = 0,
            SURFACE_FIT_SCREEN = 1,
            SURFACE_FILL = 2,
            SURFACE_16_9 = 3,
            SURFACE_4_3 = 4,
            SURFACE_ORIGINAL = 5;
    /**
     * Static, so the mode is shared by all instances. In this class it is only ever assigned best
     * fit, 4:3 or 16:9, all by updateVideoSurfaces from the video aspect ratio.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * layout updates run on that thread's looper.
     */
    private final Handler mLayoutChangeListenerHandler = new Handler();
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;

    /**
     * Zoom focus in steps of 0.05, where 10 is the centre (0.5). moveImage keeps each step within
     * 3 to 16, that is 0.15 to 0.80, and setPrimaryItem puts both back to 10 for every page.
     */
    private int focusStepX = 10;
    private int focusStepY = 10;


    /**
     * Builds the toolbar, reads the start position and catalog list, opens the databases in
     * Database mode and wires the pager; the LibVLC player is not created here but in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.application = (IDBrowserApplication) getApplication();

        // In Webservice mode without a loaded key store a password dialog opens with null
        // arguments; if it reports failure, PasswordDialogFragmentListenerResult sends the user to
        // login and finishes this activity.
        if (application.getMode() == Mode.Webservice && !StaticFunctions.checkKeyStoreLoaded(application)) {
            StaticFunctions.showPasswordDialogFragment(this, null);
        }

        setContentView(R.layout.image_view);

        myToolbar = (Toolbar) findViewById(R.id.image_view_toolbar);
        setSupportActionBar(myToolbar);
        final ActionBar ab = getSupportActionBar();
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // On Android TV no Up arrow is shown; the navigation click listener still calls goBack.
        if (!StaticFunctions.isAndroidTv(this))
            ab.setDisplayHomeAsUpEnabled(true);

        // The action bar starts hidden; showHideActionBarAndGallery toggles it together with the
        // recipe badge and the video overlay.
        ab.hide();

        aq = new AQuery(this);

        fullscreenImageWidth = PrefStore.getFullscreenImageWidth(this);
        fullscreenImageHeight = PrefStore.getFullscreenImageHeight(this);

        // Without extras catalogItems stays null and imagePosition stays 0.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            imagePosition = extras.getInt(KEY_IMAGE_POSITION);
            catalogItems = StaticFunctions.loadCatalogItemsFromFile(this);
        }

        // Database mode reads thumbnails and details from local databases; every other mode goes
        // through the webservice URLs.
        if (application.getMode() == Mode.Database) {
            dbMain = DatabaseHandler.getInstance(this, application.getMainDatabaseLocation());
            dbThumbs = DatabaseHandler.getInstance(this, application.getThumbsDatabaseLocation());
        }

        mainProgressBar = (ProgressBar) findViewById(R.id.image_view_progress);

        // The adapter keeps a reference to catalogItems, not a copy, and sizes its views array
        // from the list's length at this moment.
        myViewPagerAdapter = new MyViewPagerAdapter(this, catalogItems);
        myViewPager = (ExtendedViewPager) findViewById(R.id.image_view_viewPager);
        myViewPager.setAdapter(myViewPagerAdapter);
        myViewPager.setDisableLeftRightKeyEvent(true);
        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // shareActionProvider is set only below Android 5.1 (see onCreateOptionsMenu); on each
            // page change it gets an intent for that page's share file.
            @Override
            public void onPageSelected(int position) {
                if (shareActionProvider != null) {
                    shareActionProvider.setShareIntent(getDefaultShareIntent(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // After recreation the saved page and catalog item are restored. On a fresh start AQuery's
        // file cache is trimmed with both limits at zero and its bitmap memory cache is cleared
        // before the start page is selected.
        if (savedInstanceState != null) {
            int currentPosition = savedInstanceState.getInt(KEY_CURRENT_ITEM);
            myViewPager.setCurrentItem(currentPosition);
            currentCatalogItem = (CatalogItem) savedInstanceState.getSerializable(KEY_CURRENT_CATALOG_ITEM);
        } else {
            AQUtility.cleanCacheAsync(this, 0, 0);
            BitmapAjaxCallback.clearCache();
            myViewPager.setCurrentItem(imagePosition);
        }
    }

    /**
     * Event for Back key press
     */
    @Override
    public void onBackPressed() {
        // A Back press with the bar visible only hides the bar and overlay; with the bar hidden it
        // leaves through goBack.
        if (getSupportActionBar().isShowing()) {
            showHideActionBarAndGallery(true);
        } else {
            goBack();
        }
    }

    private void goBack() {
        // Cancels pending AQuery requests, then returns the current page index under
        // KEY_CURRENT_ITEM so the caller can scroll to it.
        AjaxCallback.cancel();

        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_CURRENT_ITEM, myViewPager.getCurrentItem());
        setResult(Activity.RESULT_OK, returnIntent);

        super.onBackPressed();
    }

    /**
     * Maps remote, gamepad and keyboard keys to paging, panning, zoom, bar toggle, playback and
     * details. Handled keys return true; up/down and unknown keys end in super.onKeyDown, and in
     * debug mode an unknown key code is first shown as a toast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With the bar visible, left/right return false and go on to the default handling;
            // with it hidden they pan a zoomed image or step one page. ViewPager clamps the page
            // index, so stepping past either end stays on the first or last page.
            if (!getSupportActionBar().isShowing()) {
                if (currentTouchImageView.isZoomed()) {
                    moveImage(keyCode);
                    return true;
                } else {
                    myViewPager.setCurrentItem(myViewPager.getCurrentItem() + 1);
                    return true;
                }
            } else {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            myViewPager.setCurrentItem(myViewPager.getCurrentItem() + 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!getSupportActionBar().isShowing()) {
                if (currentTouchImageView.isZoomed()) {
                    moveImage(keyCode);
                    return true;
                } else {
                    myViewPager.setCurrentItem(myViewPager.getCurrentItem() - 1);
                    return true;
                }
            } else {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up and down pan the image but do not return here, so they fall through to the debug
            // toast and super.onKeyDown below.
            moveImage(keyCode);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            moveImage(keyCode);
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            myViewPager.setCurrentItem(myViewPager.getCurrentItem() - 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_M || keyCode == KeyEvent.KEYCODE_1) {
            showHideActionBarAndGallery(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            onBackPressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            StaticFunctions.fullscreen(application, getWindow().getDecorView(), true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_P) {
            // Play video
            CatalogItem item = myViewPagerAdapter.getPrimaryItem();
            // Play key on a video page: pause if playing; with no player or no media, start the
            // full source lookup through playVideo; otherwise resume. On an image page the same
            // keys load the full-size image.
            boolean isVideo = StaticFunctions.videoFileTypes.contains(item.getFileType());
            if (isVideo) {
                try {
                    if (vlcPlayer != null && vlcPlayer.isPlaying())
                        vlcPlayer.pause();
                    else {
                        if (vlcPlayer == null || vlcPlayer.getMedia() == null) {
                            playVideo(currentVideoPreviewPlayImageView);
                        } else {
                            // An ended media is replaced by a new Media built from the same URI
                            // before play is called.
                            if (vlcPlayer.getMedia().getState() == IMedia.State.Ended) {
                                setVideoMedia(this.vlcPlayer.getMedia().getUri());
                            }
                            vlcPlayer.play();
                        }
                    }
                } catch (Exception e) {
                    Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                }
            } else {
                loadFullsizeImage();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Stop video
            if (vlcPlayer != null) {
                if (vlcPlayer.isPlaying())
                    vlcPlayer.stop();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_START || keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            //Show image details
            ShowImageInfo(myViewPagerAdapter.getPrimaryItem().getGuid());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_NUMPAD_ADD) {
            zoomInOut(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT) {
            zoomInOut(false);
            return true;
        }

        // Only key codes not matched above get here.
        if (PrefStore.getDebugmode(this)) {
            Toast.makeText(this, String.valueOf(keyCode), Toast.LENGTH_SHORT).show();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pans a zoomed image by moving the zoom focus one 0.05 step per key press while the zoom
     * level stays. Example: from the centre (10), two right presses give step 12, so setZoom gets
     * focus x 0.60. At a limit (3 or 16) or for another key it returns without calling setZoom; an
     * unzoomed image is left alone.
     */
    private void moveImage(int keyCode) {
        if (currentTouchImageView.isZoomed()) {
            float scale = currentTouchImageView.getCurrentZoom();
            // Up lowers focusStepY and down raises it, moving the focus toward the top or the
            // bottom of the image.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focusStepY > 3) {
                focusStepY--;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focusStepY < 16) {
                focusStepY++;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focusStepX > 3) {
                focusStepX--;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focusStepX < 16) {
                focusStepX++;
            } else {
                return;
            }

            currentTouchImageView.setZoom(scale, focusStepX * .05f, focusStepY * .05f);
        }
    }

    /**
     * The limit is checked on the current zoom before it changes by 0.2; for example 1.0 becomes
     * 1.2 on zoom-in. Both directions keep the focus point set by moveImage.
     */
    private void zoomInOut(boolean zoomIn) {
        float newZoom = currentTouchImageView.getCurrentZoom();

        if (zoomIn && newZoom < currentTouchImageView.getMaxZoom()) {
            newZoom += .2f;
            currentTouchImageView.setZoom(newZoom, focusStepX * .05f, focusStepY * .05f);
        } else if (!zoomIn && newZoom > currentTouchImageView.getMinZoom()) {
            newZoom -= .2f;
            currentTouchImageView.setZoom(newZoom, focusStepX * .05f, focusStepY * .05f);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // While the video player is playing, motion events skip the zoom mapping and get the
        // default handling.
        if (vlcPlayer != null && vlcPlayer.isPlaying()) {
            return super.onGenericMotionEvent(event);
        }
        // Check that the event came from a joystick since a generic motion event
        // could be almost anything.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
                != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            float axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
            float axisRz = event.getAxisValue(MotionEvent.AXIS_RZ);
            float axisTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);

            float mMin = currentTouchImageView.getMinZoom();
            float mMax = currentTouchImageView.getMaxZoom();

            // The left trigger maps linearly onto the zoom range: with min 1, max 3 and the
            // trigger half pressed (0.5), scale = 1 + 2 × 0.5 = 2. A released trigger (0) gives
            // the minimum zoom, so letting go zooms back out.
            float value = mMax - mMin;
            float scale = mMin + (value * axisTrigger);

            // Map the controller stick range (-1, 1) to the focus range (0, 1)
            float focusX = (axisZ + 1.0f) / 2.0f;
            float focusY = (axisRz + 1.0f) / 2.0f;
            // On a video page the play icon is hidden while the trigger is pressed past 0.05 and
            // shown again once it is released.
            if (currentCatalogItem.isVideo()) {
                if (axisTrigger > .05f) {
                    currentVideoPreviewPlayImageView.setVisibility(View.INVISIBLE);
                } else {
                    currentVideoPreviewPlayImageView.setVisibility(View.VISIBLE);
                }
            }
            currentTouchImageView.setZoom(scale, focusX, focusY);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Needs a server URL; without one only a toast is shown.
     */
    private void loadFullsizeImage() {
        if (application.getServerUrl() == null) {
            Toast.makeText(this, R.string.toast_please_set_server_url, Toast.LENGTH_SHORT).show();
            return;
        }

        String guid = StaticFunctions.EncodeString(catalogItems.get(myViewPager.getCurrentItem()).getGuid());
        // The request asks the server to resize the image to the fullscreen width and height from
        // preferences, read fresh here rather than from the fields cached in onCreate.
        String webserviceUrl = String.format(UrlConsts.GET_RESIZED_IMAGE_URL, application.getServerUrl(), String.valueOf(PrefStore.getFullscreenImageWidth(ImageViewActivity.this)), String.valueOf(PrefStore.getFullscreenImageHeight(ImageViewActivity.this)), guid);

        // Without a loaded key store the URL is parked in dialog arguments under action
        // "loadFullsizeImage"; PasswordDialogFragmentListenerResult runs the same AQuery load once
        // the password is accepted.
        if (!StaticFunctions.checkKeyStoreLoaded(application)) {
            Bundle args = new Bundle();
            args.putString("action", "loadFullsizeImage");
            args.putString("url", webserviceUrl);
            StaticFunctions.showPasswordDialogFragment(this, args);
        } else {
            // AQuery loads into the current page's TouchImageView, replacing the thumbnail, and
            // drives that page's own progress bar.
            ProgressBar progress = (ProgressBar) mCurrentView.findViewById(R.id.image_view_item_progress);
            aq.id(currentTouchImageView).progress(progress).image(webserviceUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the page index and the current item are saved; catalogItems is reloaded from its
        // file in onCreate.
        outState.putInt(KEY_CURRENT_ITEM, myViewPager.getCurrentItem());
        outState.putSerializable(KEY_CURRENT_CATALOG_ITEM, currentCatalogItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.grid_images_menu, menu);
        // Editing properties is hidden in Database mode; fullscreen is hidden below KitKat and on
        // Android TV.
        if (application.getMode() == Mode.Database) {
            menu.findItem(R.id.btnEditImageProperties).setVisible(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || StaticFunctions.isAndroidTv(this)) {
            menu.findItem(R.id.btnFullscreen).setVisible(false);
        }

        // Only below Android 5.1 is the share item wired to a ShareActionProvider; from 5.1 on a
        // tap reaches onOptionsItemSelected, which writes the file and opens a chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Get the Share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.btnShare);

            // Get the MenuItemCompat and the ShareActionProvider for sharing files
            shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);

            shareActionProvider.setShareIntent(getDefaultShareIntent(myViewPager.getCurrentItem()));
            // The provider starts the share itself, so this listener is where the JPEG for the
            // current page gets written when a target is picked.
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    prepareForSharing(myViewPager.getCurrentItem());
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs when the menu is shown and needs currentCatalogItem, set by setPrimaryItem or
        // restored state. The download entry is retitled for videos, and the external-player check
        // mirrors the stored preference.
        if (StaticFunctions.videoFileTypes.contains(currentCatalogItem.getFileType())) {
            menu.findItem(R.id.btnDownloadImage).setTitle(R.string.button_downloadvideo_text);
        } else {
            menu.findItem(R.id.btnDownloadImage).setTitle(R.string.button_downloadimage_text);
        }

        menu.findItem(R.id.btnPlayVideoExternal).setChecked(PrefStore.getUseExternalVideoPlayer(this));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null-safe check of the current page's type; false before any page has been made primary.
     */
    private boolean isVideo() {
        if (currentCatalogItem != null) return currentCatalogItem.isVideo();
        return false;
    }

    /**
     * Writes what the current page's TouchImageView shows as a JPEG at quality 100 into the share
     * directory, so a shared image has the resolution of whatever thumbnail or full-size image is
     * loaded at that moment. I/O errors are sent to ACRA and logged.
     */
    private void prepareForSharing(int currentItem) {
        File fileShare = getFileShareFile(currentItem);
        try {
            // mkdirs creates the full path, file name included, as directories; the entry with the
            // file's name is then deleted, whether that new directory or an older share file,
            // leaving the parent directories for createNewFile.
            fileShare.mkdirs();
            if (fileShare.exists()) {
                fileShare.delete();
            }
            fileShare.createNewFile();
            FileOutputStream out = new FileOutputStream(fileShare);
            try {
                StaticFunctions.drawableToBitmap(currentTouchImageView.getDrawable()).compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ACRA.getErrorReporter().handleException(e);
            Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
        }
    }

    /**
     * The share name is the item's file name with its last extension replaced by .jpg: "IMG_1.CR2"
     * becomes "IMG_1.jpg" and "a.b.png" becomes "a.b.jpg". A name with no dot, or starting with a
     * dot such as ".x", keeps its full name and gets ".jpg" appended.
     */
    private File getFileShareFile(int currentItem) {
        final String fileName = catalogItems.get(currentItem).getFileName();
        String shareFileName;
        if (fileName.indexOf(".") > 0) {
            shareFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
        } else {
            // No filename extension
            shareFileName = fileName + ".jpg";
        }
        File shareDir = StaticFunctions.getFileShareDir(getBaseContext());
        return new File(shareDir, shareFileName);
    }

    private Uri getFileShareUri(int currentItem) {
        // Same file that prepareForSharing writes, exposed as a content URI through the
        // FileProvider authority from resources.
        return FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), getFileShareFile(currentItem));
    }

    private Intent getDefaultShareIntent(int currentItem) {
        Uri uri = getFileShareUri(currentItem);
        // Both the stream extra and the data point at the content URI, typed image/jpeg, with a
        // read grant so the receiving app may open it. The intent can be built before the file
        // exists; the JPEG is written at share time.
        return ShareCompat.IntentBuilder.from(this).setStream(uri).setType("image/jpeg").getIntent().setAction(Intent.ACTION_SEND).setDataAndType(uri, "image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // catalogItem is looked up by the pager position, while some branches below use
        // currentCatalogItem from setPrimaryItem instead.
        int currentPhoto = myViewPager.getCurrentItem();
        CatalogItem catalogItem = catalogItems.get(currentPhoto);

        String guid = StaticFunctions.EncodeString(catalogItem.getGuid());
        switch (item.getItemId()) {
            case R.id.btnEditImageProperties:
                Intent intentPhotoTags = new Intent(getBaseContext(), ImagePropertiesActivity.class);
                intentPhotoTags.putExtra(ImagePropertiesActivity.KEY_CATALOG_ITEM_GUID, currentCatalogItem.getGuid());
                startActivity(intentPhotoTags);
                return true;
            case R.id.btnPlayVideoExternal:
                // Toggles the check mark and stores the new state; the play path reads this
                // preference on every start.
                item.setChecked(!item.isChecked());
                PrefStore.setUseExternalVideoPlayer(this, item.isChecked());
                return true;
            case R.id.btnFullscreen:
                StaticFunctions.fullscreen(application, getWindow().getDecorView(), true);
                return true;
            case R.id.btnShowImageDetails:
                ShowImageInfo(catalogItem.getGuid());
                return true;
            case R.id.btnOpenGoogleMaps:
                StartGoogleMapsIntent(currentCatalogItem.getGuid());
                return true;
            case R.id.btnPreferences:
                Intent intentPreferences = new Intent(getBaseContext(), PreferencesActivity.class);
                startActivity(intentPreferences);
                return true;
            case R.id.btnFullsize:
                loadFullsizeImage();
                return true;
            // The file is written first, then a chooser opens with an intent pointing at it.
            case R.id.btnShare:
                prepareForSharing(currentPhoto);
                startActivity(Intent.createChooser(getDefaultShareIntent(currentPhoto), "Share with"));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.btnDownloadImage:
                // The download source comes from its own preference, separate from the streaming
                // source that playVideo uses. Every branch ends in true, whether or not a download
                // starts.
                switch (PrefStore.getDownloadServerType(this)) {
                    case IDBrowserService:
                        // Download from IDBrowser HTTP service
                        if (application.getServerUrl() == null) {
                            Toast.makeText(this, R.string.hint_specify_webservice, Toast.LENGTH_LONG).show();
                        } else {
                            String webserviceUrl;

                            // Videos are fetched as the raw file and images through the image URL;
                            // the item's own video flag is passed on for the media scanner step.
                            if (isVideo())
                                webserviceUrl = String.format(UrlConsts.GET_FILE_URL, application.getServerUrl(), guid);
                            else
                                webserviceUrl = String.format(UrlConsts.GET_IMAGE_URL, application.getServerUrl(), guid);
                            downloadFile(webserviceUrl, catalogItem.getFileName(), catalogItem.isVideo(), false);
                        }
                        break;
                    case TwonkyServer:
                        // Download from TwonkyServer media server
                        final String twonkyServerUrl = PrefStore.getTwonkyServerUrl(this);
                        // An empty setting, or one still equal to the default, gets a hint
                        // instead of a path match.
                        if (TextUtils.isEmpty(twonkyServerUrl) || twonkyServerUrl.equals(PrefStore.DEFAULT_PREF_TWONKYSERVER_URL)) {
                            Toast.makeText(this, R.string.hint_specify_twonky_mediaserver, Toast.LENGTH_LONG).show();
                        } else {
                            // The media server is asked for a URL matching the item's path and
                            // file name, and that URL is then downloaded like a webservice file.
                            startUpnpPathMatcher(catalogItem, "Video", null, new TwonkyServerPathMatcher.TwonkyServerPathMatcherResult() {
                                @Override
                                public void TwonkyServerPathMatchFound(Uri matchingUri, String source, Object[] userdata) {
                                    // The matcher's AQuery callbacks, this one too, run on the UI thread.
                                    mainProgressBar.setVisibility(View.INVISIBLE);
                                    downloadFile(matchingUri.toString(), catalogItem.getFileName(), catalogItem.isVideo(), false);
                                }

                                @Override
                                public void TwonkyServerPathMatchError(final String errorMessage) {
                                    // The error callback moves to the UI thread before touching
                                    // views.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainProgressBar.setVisibility(View.INVISIBLE);
                                            Toast.makeText(ImageViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    case SambaServer:
                        // Download from SambaServer CIFS server
                        AsyncCifsDownload asyncCifsDownload = new AsyncCifsDownload(ImageViewActivity.this, application, PrefStore.getCifsDomain(ImageViewActivity.this), PrefStore.getCifsUsername(ImageViewActivity.this), PrefStore.getCifsPassword(this));
                        // The SMB/CIFS download runs as an AsyncCifsDownload task built with
                        // domain, user name and password from preferences and executed at once.
                        asyncCifsDownload.createAsyncCifsDownloadTask(catalogItem).execute();
                        break;
                }
                return true;
        }

        // Unhandled items return false so the default menu handling continues.
        return false;
    }

    @Override
    public void PasswordDialogFragmentListenerResult(Boolean result, Bundle args) {
        // Replays an action parked by downloadFile or loadFullsizeImage once the password is
        // accepted, reading back the argument keys they stored.
        if (result && args != null && args.containsKey("action")) {
            switch (args.getString("action")) {
                case "downloadFile":
                    // Download single image from IDBrowser HTTP service
                    downloadFile(args.getString("url"), args.getString("catalogItemFileName"), args.getBoolean("isVideo"), args.getBoolean("forceJpeg"));
                    break;
                case "loadFullsizeImage":
                    ProgressBar progress = (ProgressBar) mCurrentView.findViewById(R.id.image_view_item_progress);
                    aq.id(currentTouchImageView).progress(progress).image(args.getString("url"));
                    break;
            }
        } else if (!result && args == null) {
            StaticFunctions.gotoLogin(application);
            finish();
        }
    }

    /**
     * Downloads one file through AsyncHttpClient into the download folder, reports progress in a
     * notification and hands the finished file to the application's media scanner client. Every
     * call in this class passes false for forceJpeg.
     */
    @SuppressWarnings("deprecation")
    private void downloadFile(String httpStreamUri, final String catalogItemFileName, final boolean isVideo, final boolean forceJpeg) {

        // A URL already being downloaded is refused with a toast; the handle registered under this
        // URL at the end of this method is removed again in onFinish and onFailure.
        if (NotificationReceiver.isUrlDownloading(httpStreamUri)) {
            Toast.makeText(this, R.string.toast_photo_already_downloading, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a loaded key store all four arguments are saved under action "downloadFile" and
        // replayed by PasswordDialogFragmentListenerResult.
        if (!StaticFunctions.checkKeyStoreLoaded(application)) {
            Bundle args = new Bundle();
            args.putString("action", "downloadFile");
            args.putString("url", httpStreamUri);
            args.putString("catalogItemFileName", catalogItemFileName);
            args.putBoolean("isVideo", isVideo);
            args.putBoolean("forceJpeg", forceJpeg);
            StaticFunctions.showPasswordDialogFragment(this, args);
        } else {
            // The notification text is the current item's file name; the unique id ties the
            // progress updates, the final cancel and any error notification to this one download.
            final String contentText = currentCatalogItem.getFileName();
            final int notificationId = StaticFunctions.generateUniqueId();
            final NotificationCompat.Builder builder = StaticFunctions.showDownloadNotification(this, contentText, notificationId, httpStreamUri);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // replaceFirst strips the last extension: "photo.tif" becomes "photo.jpg", "a.tar.gz"
            // becomes "a.tar.jpg", and a name without a dot just gets ".jpg" appended.
            final String targetFileName = forceJpeg ? catalogItemFileName.replaceFirst("[.][^.]+$", "") + ".jpg" : catalogItemFileName;
            final boolean debug = PrefStore.getDebugmode(this);
            if (debug)
                Log.i("ch.renvilia.idbrowser", String.format("Downloading %s (notificationId=%s, isVideo=%s)", currentCatalogItem.getFileName(), notificationId, isVideo));

            if (downloadExecutorService == null)
                downloadExecutorService = Executors.newFixedThreadPool(1);

            try {
                AsyncHttpClient client = StaticFunctions.getAsyncHttpClient(application);

                final String url = httpStreamUri;
                // Create new handler
                FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(this.getApplicationContext()) {

                    // targetFile is chosen in onStart from the target name and returned by
                    // getTargetFile, so the handler writes to that download path; lastNotify holds
                    // the time of the last progress notification.
                    File targetFile;
                    long lastNotify;

                    @Override
                    public void onStart() {
                        super.onStart();
                        targetFile = StaticFunctions.getDownloadFilename(targetFileName);
                    }

                    @Override
                    public File getTargetFile() {

                        return targetFile;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headerArray, Throwable throwable, File file) {
                        NotificationReceiver.RemoveAsyncHttpClient(url);

                        StaticFunctions.showErrorNotification(ImageViewActivity.this, notificationId, String.format("%s %s", statusCode, throwable.getMessage()), contentText);
                    }

                    // Runs after success or failure: it removes the progress notification and
                    // unregisters the URL, so the same file can be downloaded again.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        notificationManager.cancel(notificationId);

                        NotificationReceiver.RemoveAsyncHttpClient(url);
                    }

                    // A cancelled download deletes its partially written file.
                    @Override
                    public void onCancel() {
                        super.onCancel();
                        targetFile.delete();
                        Log.i("ch.renvilia.idbrowser", String.format("Image download cancelled"));
                    }

                    // The saved file goes to the application's media scanner client with the
                    // notification text and id; errors there are logged and sent to ACRA but do
                    // not fail the download.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {

                        try {
                            if (debug)
                                Log.i("ch.renvilia.idbrowser", String.format("Image file %s, url %s, notificationId %s, isVideo %s", file.toString(), url, notificationId, isVideo));

                            ImageToScan image = new ImageToScan(file, contentText, notificationId, isVideo);
                            application.getMediaScannerClient().addImageToScan(image);
                        } catch (Exception e) {
                            Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {

                        // A zero total size skips the update, avoiding a division by zero.
                        // Progress is a whole percentage: 5,000,000 of 20,000,000 bytes gives 25.
                        if (totalSize == 0) return;
                        final int progress = (int) ((bytesWritten * 100) / totalSize);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            // Updates are limited to one per second, except that 100 % always goes
                            // through; the same builder is rebuilt each time with the new
                            // percentage. Only API levels above 13 get progress updates.
                            if (progress == 100 || System.currentTimeMillis() > lastNotify + 1000) {
                                if (debug)
                                    Log.i("ch.renvilia.idbrowser", String.format("Max progress %s, current progress %s (notificationId=%s)", totalSize, progress, notificationId));
                                builder.setProgress(100, progress, false);
                                notificationManager.notify(notificationId, builder.build());
                                lastNotify = System.currentTimeMillis();
                            }
                        }
                    }
                };

                // client.get starts the request; its handle is registered under the URL, the same
                // key that isUrlDownloading and RemoveAsyncHttpClient use.
                NotificationReceiver.AddAsyncHttpClient(url, client.get(url, handler));
            } catch (Exception e) {
                // If setting up the request throws, the progress notification is withdrawn.
                e.printStackTrace();
                notificationManager.cancel(notificationId);
            }
        }
    }

    /**
     * Shows the detail dialog for a GUID. Database mode reads the info synchronously from dbMain
     * with the raw GUID; other modes fetch JSON from the info URL with the encoded GUID, showing
     * the current page's progress bar.
     */
    private void ShowImageInfo(final String imageGUID) {
        ProgressBar progress = (ProgressBar) mCurrentView.findViewById(R.id.image_view_item_progress);

        String guid = StaticFunctions.EncodeString(imageGUID);

        if (application.getMode() == Mode.Database) {
            ImageInfo imageInfo = dbMain.getImageInfo(imageGUID);
            ShowImageDetails(imageInfo, imageGUID);
        } else {
            String webserviceUrl = String.format(UrlConsts.GET_IMAGE_INFO_URL, application.getServerUrl(), guid);

            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // checkAjaxStatus sees every result first; a null body, from a failed request
                    // or unparsable JSON, ends here without a dialog, and conversion errors go to
                    // ACRA and the log.
                    StaticFunctions.checkAjaxStatus(application, status);
                    if (json == null) {
                        return;
                    }

                    try {
                        ImageInfo imageInfo = ConvertJsonObjectToImageDetails(json);
                        ShowImageDetails(imageInfo, imageGUID);
                    } catch (ParseException | JSONException e) {
                        ACRA.getErrorReporter().handleException(e);
                        Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                    }
                }
            };
            cb.url(webserviceUrl).type(JSONObject.class);
            aq.progress(progress).ajax(cb);
        }

    }

    /**
     * Same lookup as ShowImageInfo, but the result feeds the geo intent overload below.
     */
    private void StartGoogleMapsIntent(final String imageGUID) {
        ProgressBar progress = (ProgressBar) mCurrentView.findViewById(R.id.image_view_item_progress);

        String guid = StaticFunctions.EncodeString(imageGUID);

        if (application.getMode() == Mode.Database) {
            ImageInfo imageInfo = dbMain.getImageInfo(imageGUID);
            StartGoogleMapsIntent(imageInfo);
        } else {
            String webserviceUrl = String.format(UrlConsts.GET_IMAGE_INFO_URL, application.getServerUrl(), guid);

            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    StaticFunctions.checkAjaxStatus(application, status);
                    if (json == null) {
                        return;
                    }

                    try {
                        ImageInfo imageInfo = ConvertJsonObjectToImageDetails(json);
                        StartGoogleMapsIntent(imageInfo);
                    } catch (ParseException | JSONException e) {
                        ACRA.getErrorReporter().handleException(e);
                        Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                    }
                }
            };
            cb.url(webserviceUrl).type(JSONObject.class);
            aq.progress(progress).ajax(cb);
        }
    }

    private void StartGoogleMapsIntent(ImageInfo imageInfo) {
        if (imageInfo.getGPSLat() == 90 && imageInfo.getGPSLon() == 90) {
            // No GPS coordinates available
            Toast.makeText(this, R.string.toast_no_gps_data, Toast.LENGTH_SHORT).show();
        } else {
            // Locale.ENGLISH keeps a decimal point whatever the device locale. %f prints six
            // decimals, so 47.5 and 8.25 give "geo:47.500000,8.250000?z=23&q=47.500000,8.250000";
            // any app that handles geo URIs can answer the ACTION_VIEW.
            String addressURI = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d&q=%f,%f", imageInfo.getGPSLat(), imageInfo.getGPSLon(), 23, imageInfo.getGPSLat(), imageInfo.getGPSLon());
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(addressURI)));
        }
    }

    /**
     * Renders the info as HTML text inside an inflated layout in an AlertDialog; the Close button
     * has an empty listener because an AlertDialog button dismisses the dialog on its own.
     */
    public void ShowImageDetails(ImageInfo imageInfo, String imageGuid) {
        Spanned details = ConvertImageInfoToString(imageInfo, imageGuid);

        LayoutInflater layoutInflater = LayoutInflater.from(ImageViewActivity.this);
        View imageInfoDialogView = layoutInflater.inflate(R.layout.image_view_details_dialog, null);
        TextView textView = (TextView) imageInfoDialogView.findViewById(R.id.image_view_details_dialog_text);
        textView.setText(details);

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(ImageViewActivity.this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(getString(R.string.image_view_details_dialog_title));
        alertDialogBuilder.setView(imageInfoDialogView);

        alertDialogBuilder.setPositiveButton(getString(R.string.button_close_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Builds ImageInfo from the webservice JSON. Every key read here is required: a missing one
     * throws JSONException, and a timestamp not starting with the yyyy-MM-dd'T'HH:mm:ss pattern
     * throws ParseException. The timestamp carries no zone and is read in the device's default
     * time zone; text after the seconds is ignored by parse.
     */
    private ImageInfo ConvertJsonObjectToImageDetails(JSONObject obj) throws ParseException, JSONException {
        ImageInfo imageDetails = new ImageInfo();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date timestamp = formatter.parse(obj.getString("timestamp"));
        imageDetails.setImageName(obj.getString("imageName"));
        imageDetails.setFileSize(obj.getInt("fileSize"));
        imageDetails.setFileType(obj.getString("fileType"));
        imageDetails.setImageResolution(obj.getString("imageResolution"));
        imageDetails.setRating(obj.getInt("rating"));
        imageDetails.setTimestamp(timestamp);
        imageDetails.setGPSLat(obj.getDouble("gpsLat"));
        imageDetails.setGPSLon(obj.getDouble("gpsLon"));
        // xmpProperties must be an array, possibly empty, of objects with string name and value;
        // their order is kept.
        JSONArray xmpArray = obj.getJSONArray("xmpProperties");
        List<XmpProperty> xmpPropertyList = new ArrayList<>();
        for (int i = 0; i < xmpArray.length(); ++i) {
            JSONObject rec = xmpArray.getJSONObject(i);
            XmpProperty prop = new XmpProperty();
            prop.setName(rec.getString("name"));
            prop.setValue(rec.getString("value"));
            xmpPropertyList.add(prop);
        }
        imageDetails.setXmpProperties(xmpPropertyList);
        return imageDetails;
    }

    /**
     * The resource string is a format taking these nine arguments in this order, with
     * Locale.ENGLISH fixing the number format. Each XMP property is appended as a bold "name:"
     * line ending in <br/>, and Html.fromHtml turns the whole text into styled spans.
     */
    private Spanned ConvertImageInfoToString(ImageInfo imageInfo, String imageGuid) {
        String imageInfoText = String.format(Locale.ENGLISH, getString(R.string.image_view_details_dialog_text), imageGuid, imageInfo.getImageName(), imageInfo.getFileSize(), imageInfo.getFileType(), imageInfo.getImageResolution(), imageInfo.getRating(), imageInfo.getTimestamp(), imageInfo.getGPSLat(), imageInfo.getGPSLon());
        StringBuilder sb = new StringBuilder();
        sb.append(imageInfoText);
        for (XmpProperty prop : imageInfo.getXmpProperties()) {
            sb.append(String.format("<b>%s:</b> %s<br/>", prop.getName(), prop.getValue()));
        }
        return Html.fromHtml(sb.toString());
    }

    /**
     * Toggles between the bare view (bar hidden) and the control view (bar, recipe badge and,
     * after playback, the video overlay). views[pos] is null for a page the pager has destroyed,
     * and then the badge is skipped.
     */
    private void showHideActionBarAndGallery(Boolean withAnimation) {
        //get the current photo from gallery
        int pos = myViewPager.getCurrentItem();
        CatalogItem photo = myViewPagerAdapter.data.get(pos);

        //get current grid photo view
        View v = myViewPagerAdapter.views[pos];
        ImageView recipeImage = null;

        if (v != null) {
            recipeImage = ((ImageView) v.findViewById(R.id.image_view_item_recipe));
        }

        if (getSupportActionBar().isShowing()) {
            animateActionBar(false);

            if (currentVideoOverlay != null)
                hideVideoOverlay(withAnimation);

            if (recipeImage != null)
                recipeImage.setVisibility(View.GONE);
        } else {
            animateActionBar(true);

            // The overlay returns only after playback has started, so a page still showing its
            // preview thumbnail gets just the bar.
            if (videoPlayed && currentVideoOverlay != null) {
                showVideoOverlay(withAnimation);
            }

            // The recipe badge shows only for items whose getHasRecipe is above 0.
            if (recipeImage != null) {
                if (photo.getHasRecipe() > 0)
                    recipeImage.setVisibility(View.VISIBLE);
                else
                    recipeImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only from GONE, so a second call while visible does nothing; with animation the overlay
     * slides in through animateVideoOverlay.
     */
    public void showVideoOverlay(Boolean withAnimation) {
        if (currentVideoOverlay != null && currentVideoOverlay.getVisibility() == View.GONE) {
            if (withAnimation) {
                animateVideoOverlay(R.anim.bottom_up);
            } else {
                currentVideoOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only from VISIBLE; with animation the view stays visible until the slide-out ends, and
     * animateVideoOverlay then sets it GONE.
     */
    public void hideVideoOverlay(Boolean withAnimation) {
        if (currentVideoOverlay != null && currentVideoOverlay.getVisibility() == View.VISIBLE) {
            if (withAnimation) {
                animateVideoOverlay(R.anim.bottom_down);
            } else {
                currentVideoOverlay.setVisibility(View.GONE);
            }
        }
    }

    private void animateVideoOverlay(final int animationResource) {
        Animation animation = AnimationUtils.loadAnimation(this, animationResource);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (animationResource == R.anim.bottom_down) {
                    currentVideoOverlay.setVisibility(View.GONE);
                }
            }
        });
        // The slide-in needs the view visible before it starts, otherwise nothing would be drawn;
        // the slide-out instead hides the view in onAnimationEnd.
        if (animationResource == R.anim.bottom_up) {
            currentVideoOverlay.setVisibility(View.VISIBLE);
        }
        currentVideoOverlay.startAnimation(animation);
    }

    /**
     * Same pattern as the overlay, for the toolbar: the bar is shown before top_down starts and
     * hidden only after top_up has played.
     */
    private void animateActionBar(final boolean isShow) {
        Animation animation;
        if (isShow) {
            animation = AnimationUtils.loadAnimation(this, R.anim.top_down);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.top_up);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (!isShow) {
                    getSupportActionBar().hide();
                }
            }
        });
        if (isShow) {
            getSupportActionBar().show();

            // Each time the bar appears, focus is requested for the full-size toolbar button when
            // that view exists.
            View btnFullsize = myToolbar.findViewById(R.id.btnFullsize);
            if (btnFullsize != null) {
                btnFullsize.requestFocus();
            }
        }
        myToolbar.startAnimation(animation);
    }

    /**
     * Start UPnP Path Matcher to resolve video stream URL with media server (Twonky Media Server).
     */
    private void startUpnpPathMatcher(CatalogItem catalogItem, String command, Object[] userdata, TwonkyServerPathMatcher.TwonkyServerPathMatcherResult callback) {
        // Only one match runs at a time; a request made meanwhile is dropped without calling its
        // callback.
        if (twonkyServerPathMatcher != null && twonkyServerPathMatcher.isRunning()) {
            // UPnP path matching in progress
            return;
        }
        // The matcher is replaced before the URL check, so with the default server URL a new,
        // unstarted matcher is kept and only a hint is shown.
        twonkyServerPathMatcher = new TwonkyServerPathMatcher(aq, callback);
        long timeout = PrefStore.getTwonkyServerTimeout(this);
        String mediaServerUrl = PrefStore.getTwonkyServerUrl(this);
        if (mediaServerUrl.equals(PrefStore.DEFAULT_PREF_TWONKYSERVER_URL)) {
            Toast.makeText(this, R.string.hint_specify_upnp_mediaserver, Toast.LENGTH_LONG).show();
            return;
        }
        mainProgressBar.setVisibility(View.VISIBLE);

        // The search path is the item's file path and name joined with no separator added; the
        // progress bar shown just before is hidden again by the callbacks.
        twonkyServerPathMatcher.StartMatch(mediaServerUrl, String.format("%s%s", catalogItem.getFilePath(), catalogItem.getFileName()), command, timeout, userdata);
    }

    /**
     * When LibVLC reports an error the preview state is restored and the same stream is offered to
     * an external video app.
     */
    private void handleVideoPlayerError() {
        Toast.makeText(ImageViewActivity.this, R.string.hint_error_playing_video, Toast.LENGTH_LONG).show();

        currentProgressBar.setVisibility(View.GONE);
        if (currentVideoPreviewPlayImageView != null) {
            currentVideoPreviewPlayImageView.setVisibility(View.VISIBLE);
        }

        // Launch intent for external video player
        launchUpnpVideoStreamIntent();
    }

    /**
     * Pager adapter for ImageViewSwipe widget
     */
    private class MyViewPagerAdapter extends PagerAdapter {

        private Context ctx;
        private List<CatalogItem> data;
        /**
         * One slot per position, filled by instantiateItem and cleared by destroyItem; its length
         * is fixed when the adapter is built, so the list must not grow afterwards.
         */
        private View[] views;
        private int primaryItemPosition;

        public MyViewPagerAdapter(Context context, List<CatalogItem> data) {
            views = new View[data.size()];
            this.ctx = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Builds one page: video items get the video layout with surface and controls, others the
         * image layout; both carry the progress bar and TouchImageView ids used here. The
         * thumbnail is loaded either way, so a video page shows it until played.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            ViewPager viewPager = (ViewPager) container;
            String url;

            CatalogItem item = data.get(position);

            View view;
            LayoutInflater inflater;
            if (item.isVideo()) {
                inflater = ((Activity) ctx).getLayoutInflater();
                view = inflater.inflate(R.layout.video_view_item, null);
            } else {
                inflater = ((Activity) ctx).getLayoutInflater();
                view = inflater.inflate(R.layout.image_view_item, null);
            }

            ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.image_view_item_progress));
            TouchImageView imageView = ((TouchImageView) view.findViewById(R.id.image_view_item_touchimageview));

            // Taps on the page or on the image toggle the bar.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideActionBarAndGallery(true);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideActionBarAndGallery(true);
                }
            });

            if (item.isVideo()) {
                // ViewPager also builds neighbouring pages, so this field can point at a
                // neighbour's frame until setPrimaryItem assigns it for the visible page.
                currentVideoFrameLayout = (FrameLayout) view.findViewById(R.id.image_view_item_video_frame);
                final ImageView videoPlayPauseImageView = (ImageView) view.findViewById(R.id.image_view_item_play_pause);
                final ImageView videoPreviewPlayImageView = (ImageView) view.findViewById(R.id.image_view_item_videopreviewplay);
                final SeekBar videoSeekBar = (SeekBar) view.findViewById(R.id.image_view_item_video_seekbar);

                // A touch on the video toggles the bar on ACTION_DOWN and consumes that event;
                // later events of the gesture return false.
                currentVideoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                showHideActionBarAndGallery(true);
                                return true;
                        }
                        return false;
                    }
                });

                videoPreviewPlayImageView.setVisibility(View.VISIBLE);
                videoPreviewPlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            playVideo(v);
                        } catch (Exception e) {
                            Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                        }
                    }
                });

                // Toggles playback and swaps the icon at once; the Paused and Playing events set
                // the same icons again. The player must exist, that is, the activity must be
                // resumed.
                videoPlayPauseImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vlcPlayer.isPlaying()) {
                            vlcPlayer.pause();
                            videoPlayPauseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_over_video));
                        } else {
                            vlcPlayer.play();
                            videoPlayPauseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_over_video));
                        }
                    }
                });

                videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress is divided by 100 to give the player's position fraction: 25
                        // seeks to 0.25. Only user moves seek, so setProgress from PositionChanged
                        // events does not loop back, and progress 0 is ignored.
                        if (fromUser && vlcPlayer != null && progress != 0) {
                            // set current media position
                            vlcPlayer.setPosition(progress / 100f);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } else {
                ImageView imageViewRecipe = (ImageView) view.findViewById(R.id.image_view_item_recipe);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    imageViewRecipe.setPadding(0, 0, 0, 0);
                }

                // The recipe badge starts visible only when the item has a recipe and the bar is
                // showing, matching showHideActionBarAndGallery.
                if (item.getHasRecipe() > 0 && getSupportActionBar().isShowing())
                    imageViewRecipe.setVisibility(View.VISIBLE);
                else
                    imageViewRecipe.setVisibility(View.GONE);
            }

            // Database mode picks the "R" thumbnail for items with a recipe and "M" otherwise,
            // falling back to "T" when that lookup returns null.
            if (application.getMode() == Mode.Database) {
                byte[] blob = null;

                //Show recipe image if it exists
                if (item.getHasRecipe() > 0)
                    blob = dbThumbs.getImageThumbnail(item.getGuid(), "R");
                else {
                    //Get the medium sized thumnail.
                    blob = dbThumbs.getImageThumbnail(item.getGuid(), "M");
                }
                if (blob == null) {
                    //If there is no such thumbnail, use the small default thumbnail.
                    blob = dbThumbs.getImageThumbnail(item.getGuid(), "T");
                }

                // The blob is decoded twice: first only for its bounds, then with the inSampleSize
                // that StaticFunctions.calculateInSampleSize derives from those bounds and the
                // fullscreen width and height.
                if (blob != null) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    //Don't load the bitmap, just get the object size
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(blob, 0, blob.length, bitmapOptions);
                    //Re-enable the bitmap load now that we know the size
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inSampleSize = StaticFunctions.calculateInSampleSize(bitmapOptions, fullscreenImageWidth, fullscreenImageHeight);
                    //Create the bitmap
                    Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, bitmapOptions);

                    aq.id(imageView).progress(progressBar).image(bitmap);
                }
            } else {
                // Webservice modes load the medium thumbnail by encoded GUID; the full-size image
                // comes only on request.
                String guid = StaticFunctions.EncodeString(item.getGuid());
                url = String.format(UrlConsts.GET_IMAGE_THUMBNAIL_M_URL, application.getServerUrl(), guid);
                aq.id(imageView).progress(progressBar).image(url);
            }

            // The page is added to the pager and recorded in views; the view itself is the key
            // object that isViewFromObject compares by identity.
            viewPager.addView(view);
            views[position] = view;

            return view;
        }

        /**
         * Returns the item at the last primary position, which is 0 before any page was made
         * primary.
         */
        public CatalogItem getPrimaryItem() {
            return data.get(primaryItemPosition);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager can call this many times for the same page; the focus reset runs each
            // time, the rest only when the primary view object changes.
            focusStepX = 10;
            focusStepY = 10;
            if (mCurrentView != object) {
                // Leaving a page pauses a running video.
                if (vlcPlayer != null && vlcPlayer.isPlaying()) {
                    vlcPlayer.pause();
                }

                mCurrentView = (View) object;
                currentTouchImageView = (TouchImageView) mCurrentView.findViewById(R.id.image_view_item_touchimageview);
                currentVideoPreviewPlayImageView = (ImageView) mCurrentView.findViewById(R.id.image_view_item_videopreviewplay);
                currentProgressBar = (ProgressBar) mCurrentView.findViewById(R.id.image_view_item_progress);
                currentCatalogItem = data.get(position);
                primaryItemPosition = position;

                setTitle(currentCatalogItem.getFileName());

                // For a video page the preview state is restored (thumbnail and play icon visible,
                // video frame gone), LibVLC's output moves to this page's surface, the layout
                // listener is attached and the media is cleared, so the next play does a fresh
                // source lookup.
                if (data.get(position).isVideo()) {
                    currentVideoFrameLayout = (FrameLayout) mCurrentView.findViewById(R.id.image_view_item_video_frame);
                    currentVideoSurfaceView = (SurfaceView) mCurrentView.findViewById(R.id.image_view_item_videoview);
                    currentVideoSurfaceHolder = currentVideoSurfaceView.getHolder();
                    currentVideoSeekBar = (SeekBar) mCurrentView.findViewById(R.id.image_view_item_video_seekbar);
                    currentVideoDuration = (TextView) mCurrentView.findViewById(R.id.image_view_item_video_duration);
                    currentVideoPlayPauseImageView = (ImageView) mCurrentView.findViewById(R.id.image_view_item_play_pause);
                    currentVideoOverlay = (LinearLayout) mCurrentView.findViewById(R.id.image_view_item_overlay);

                    currentVideoPreviewPlayImageView.setVisibility(View.VISIBLE);
                    currentTouchImageView.setVisibility(View.VISIBLE);
                    currentVideoFrameLayout.setVisibility(View.GONE);

                    currentVideoPlayPauseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_over_video));

                    // The previous page's views are detached first; attachViews then binds the new
                    // surface with this activity as the new-layout listener.
                    if (vlcVout.areViewsAttached()) {
                        vlcVout.detachViews();
                    }
                    vlcVout.setVideoView(currentVideoSurfaceView);
                    vlcVout.attachViews(ImageViewActivity.this);
                    vlcVout.addCallback(ImageViewActivity.this);
                    registerLayoutChangeListener();

                    videoPlayed = false;
                    // Clear playlist
                    vlcPlayer.setMedia(null);
                } else {
                    //Detach the OnLayoutChangeListener
                    if (mOnLayoutChangeListener != null) {
                        if (currentVideoFrameLayout != null) {
                            currentVideoFrameLayout.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                        }
                        mOnLayoutChangeListener = null;
                    }

                    // On an image page the layout listener comes off the old frame and the video
                    // references are cleared, so layout callbacks no longer target the previous
                    // video.
                    currentVideoFrameLayout = null;
                    currentVideoSurfaceView = null;
                    currentVideoSurfaceHolder = null;
                    currentVideoSeekBar = null;
                    currentVideoDuration = null;
                }
            }
        }

        /**
         * Removes the page and empties its slot; showHideActionBarAndGallery then finds no badge
         * for that position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            views[position] = null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * The adapter keeps no state of its own across recreation; the activity saves the page
         * index itself.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Starts a video from the source chosen in preferences. Each branch ends in playVideo(view,
     * httpStreamUri), possibly later from a callback: the SMB case through the bound streaming
     * service, the media-server case through a path match, the streaming-service case through a
     * media token request.
     */
    private void playVideo(View view) throws SmbException, MalformedURLException, FileNotFoundException, UnknownHostException {
        switch (PrefStore.getMediaServerType(this)) {
            case SambaServer:
                // The service is started as well as bound, so it keeps running after this activity
                // unbinds.
                if (!StaticFunctions.isMyServiceRunning(this, StreamingWebServerService.class)) {
                    Intent startStreamingWebServerServiceIntent = new Intent(this, StreamingWebServerService.class);
                    startService(startStreamingWebServerServiceIntent);
                }
                // The first use binds, and onServiceConnected finishes the setup and calls back
                // into this method; once bound, the stream is set up and played at once.
                if (!streamingServiceBound) {
                    Intent bindStreamingWebServerServiceIntent = new Intent(this, StreamingWebServerService.class);
                    bindService(bindStreamingWebServerServiceIntent, streamingServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    initStreamingWebServerService();
                    playVideo(view, httpStreamUri);
                }
                break;
            case TwonkyServer:
                startUpnpPathMatcher(currentCatalogItem, "Video", null, new TwonkyServerPathMatcher.TwonkyServerPathMatcherResult() {
                    @Override
                    public void TwonkyServerPathMatchFound(Uri matchingUri, String source, Object[] userdata) {

                        ImageViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                        // The matched URI becomes the stream for the internal and external players
                        // alike.
                        httpStreamUri = matchingUri;

                        try {
                            playVideo(view, httpStreamUri);
                        } catch (Exception e) {
                            Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void TwonkyServerPathMatchError(final String errorMessage) {

                        ImageViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainProgressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(ImageViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            case IDBrowserStreamingService:
                // Token flow: GET <server>/api/Values/GetMediaToken/<guid> returns a JSON object
                // whose "token" goes into <mediaserver>/api/Media/PlaySecure?token=…, with a
                // videosize parameter unless the preference is "Original". A failed request only
                // shows a toast.
                videoPlayed = false;
                Uri.Builder builder = application.getServerUrl().buildUpon();
                builder.appendPath("api").appendPath("Values").appendPath("GetMediaToken").appendPath(currentCatalogItem.getGuid());
                Uri uri = builder.build();
                try {
                    AsyncHttpClient client = StaticFunctions.getAsyncHttpClient(application);

                    client.get(uri.toString(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                String mediaToken = response.getString("token");
                                Uri.Builder mediaBuilder = Uri.parse(PrefStore.getHttpMediaserverUrl(ImageViewActivity.this)).buildUpon();
                                mediaBuilder.appendPath("api").appendPath("Media").appendPath("PlaySecure").appendQueryParameter("token", mediaToken);
                                String videoSize = PrefStore.getVideoSize(ImageViewActivity.this);
                                if (!videoSize.equals("Original")) {
                                    mediaBuilder.appendQueryParameter("videosize", videoSize);
                                }
                                httpStreamUri = mediaBuilder.build();

                                playVideo(view, httpStreamUri);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ImageViewActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Toast.makeText(ImageViewActivity.this, throwable.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Points the local streaming service at the current item's SMB file with the CIFS credentials
     * and a MIME type built from the file type ("MP4" gives "video/mp4"), then takes the service's
     * URL for that file name as the stream.
     */
    private void initStreamingWebServerService()
            throws SmbException, MalformedURLException, FileNotFoundException, UnknownHostException {
        Uri fileUri = StaticFunctions.convertSmbPathToUnix(currentCatalogItem.getFilePath(), currentCatalogItem.getFileName(), PrefStore.getCifsDomain(this));
        streamingWebServerService.setStreamInfo(fileUri.toString(), PrefStore.getCifsDomain(this), PrefStore.getCifsUsername(this),
                PrefStore.getCifsPassword(this), "video/" + currentCatalogItem.getFileType().toLowerCase());

        httpStreamUri = streamingWebServerService.getUri(currentCatalogItem.getFileName());
    }

    /**
     * With the external-player preference the stream goes to another app; otherwise the video
     * frame replaces the pressed play view, LibVLC starts and the progress bar stays up until the
     * Playing event hides it.
     */
    private void playVideo(View view, Uri httpStreamUri) {
        if (PrefStore.getUseExternalVideoPlayer(this)) {
            launchUpnpVideoStreamIntent();
        } else {
            currentVideoFrameLayout.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);

            setVideoMedia(this.httpStreamUri);
            vlcPlayer.play();

            currentProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void setVideoMedia(Uri uri) {
        Media media = new Media(libvlc, uri);
        // The same preference sets both the enable flag and the force flag of the hardware
        // decoder.
        boolean useHwDecoder = PrefStore.getUseVideoHwDecoder(this);
        media.setHWDecoderEnabled(useHwDecoder, useHwDecoder);
        vlcPlayer.setMedia(media);
        // The player holds the media now; this reference is released.
        media.release();
    }

    private void launchUpnpVideoStreamIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(httpStreamUri, "video/*");
        startActivity(intent);
    }

    /**
     * Binding callbacks for the local streaming service that playVideo starts.
     */
    private ServiceConnection streamingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            StreamingWebServerService.WebServerServiceBinder localBinder = (StreamingWebServerService.WebServerServiceBinder) binder;
            streamingWebServerService = localBinder.getService();
            streamingServiceBound = true;

            try {
                initStreamingWebServerService();
                // After the stream info is set the thread waits one second before playing; because
                // the bound flag is now true, playVideo takes its direct branch. Setup failures
                // show a toast with the CIFS error message.
                Thread.sleep(1000);
                playVideo(currentVideoPreviewPlayImageView);
            } catch (Exception e) {
                Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(e));
                Toast.makeText(ImageViewActivity.this, getString(R.string.hint_error_accessing_cifs_server, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A lost connection clears the flag and unbinds; errors from unbinding are ignored.
            streamingServiceBound = false;

            try {
                unbindService(streamingServiceConnection);
            } catch (Exception e) {
                // Don't care!
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies player-side scaling with the last reported video size; of the modes, only
        // fit-screen and fill read these two sizes.
        changeMediaPlayerLayout(mVideoWidth, mVideoHeight);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // A fresh LibVLC and player are built on every resume, with OpenSL ES audio, audio time
        // stretching, the android-display video output and verbose logging.
        options = new ArrayList<>();

        options.add("--aout=opensles");
        options.add("--audio-time-stretch"); // time stretching
        options.add("--vout=android-display");
        options.add("-vvv"); // verbosity
        libvlc = new LibVLC(getApplicationContext(), options);

        vlcPlayer = new MediaPlayer(libvlc);
        vlcPlayer.setEventListener(this);
        vlcVout = vlcPlayer.getVLCVout();
        // The vout callback is registered here and again in setPrimaryItem; the current video
        // surface, if any, is reattached, since onPause detached it.
        vlcVout.addCallback(ImageViewActivity.this);

        if (currentVideoSurfaceView != null) {
            vlcVout.setVideoView(currentVideoSurfaceView);
            vlcVout.attachViews(this);
        }

        registerLayoutChangeListener();

        StaticFunctions.fullscreen(application, getWindow().getDecorView(), false);

        // onPause unbound the service, so the flag starts false again and the next play binds
        // anew. The page widgets return to the preview state: progress hidden, video frame
        // invisible, image and play icon visible.
        streamingServiceBound = false;
        if (currentProgressBar != null) {
            currentProgressBar.setVisibility(View.INVISIBLE);
        }
        if (currentVideoFrameLayout != null) {
            currentVideoFrameLayout.setVisibility(View.INVISIBLE);
        }
        if (currentTouchImageView != null) {
            currentTouchImageView.setVisibility(View.VISIBLE);
        }
        if (currentVideoPreviewPlayImageView != null) {
            currentVideoPreviewPlayImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown order: stop playback, drop the callback, detach the surface, then release the
        // player and LibVLC; libvlc is set to null once released.
        if (vlcPlayer != null) {
            if (libvlc == null)
                return;

            vlcPlayer.stop();
            vlcVout.removeCallback(ImageViewActivity.this);
            vlcVout.detachViews();
            vlcPlayer.release();
            libvlc.release();
            libvlc = null;
        }

        if (mOnLayoutChangeListener != null) {
            if (currentVideoFrameLayout != null) {
                currentVideoFrameLayout.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            }
            mOnLayoutChangeListener = null;
        }

        // Clearing the size makes the next updateVideoSurfaces use the MATCH_PARENT path until
        // LibVLC reports a new layout.
        mVideoWidth = 0;
        mVideoHeight = 0;

        // Unbinding errors are ignored; streamingServiceBound itself is reset in onResume.
        try {
            if (streamingServiceBound) {
                if (streamingServiceConnection != null) {
                    unbindService(streamingServiceConnection);
                }
            }
        } catch (Exception e) {
            // Don't care!
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        if (PrefStore.getDebugmode(this))
            Log.d("ch.renvilia.idbrowser", "onNewVideoLayout");

        // LibVLC reports the buffer size, its visible part and the sample aspect ratio; all are
        // stored before updateVideoSurfaces resizes the surface.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
        if (PrefStore.getDebugmode(this))
            Log.d("ch.renvilia.idbrowser", "onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        if (PrefStore.getDebugmode(this))
            Log.d("ch.renvilia.idbrowser", "onSurfacesDestroyed");

    }

    @Override
    public void onEvent(MediaPlayer.Event event) {

        if (PrefStore.getDebugmode(this))
            Log.d("ch.renvilia.idbrowser", "onEvent: " + String.valueOf(event.type));

        switch (event.type) {
            // Playing and EndReached share this branch: progress hidden, videoPlayed set, length
            // cached, thumbnail view swapped for the video frame, pause icon set and, with the bar
            // visible, the overlay shown.
            case MediaPlayer.Event.Playing:
            case MediaPlayer.Event.EndReached:
                if (currentProgressBar != null)
                    currentProgressBar.setVisibility(View.GONE);

                videoPlayed = true;
                playerTotalTime = vlcPlayer.getLength();

                currentTouchImageView.setVisibility(View.GONE);
                currentVideoFrameLayout.setVisibility(View.VISIBLE);

                currentVideoPlayPauseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_over_video));
                if (getSupportActionBar().isShowing())
                    showVideoOverlay(true);
                break;
            case MediaPlayer.Event.Paused:
                currentVideoPlayPauseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_over_video));
                break;
            case MediaPlayer.Event.Stopped:
            case MediaPlayer.Event.TimeChanged:
                // Elapsed and total time are printed as mm:ss / mm:ss, and minutes are not wrapped
                // at 60: 75,500 ms of 600,000 ms prints "01:15 / 10:00", and 90 minutes prints
                // "90:00".
                if (currentVideoDuration != null) {
                    long timeChanged = event.getTimeChanged();
                    long totalDuration = playerTotalTime;

                    int minutes = (int) (timeChanged / (1000 * 60));
                    int seconds = (int) (timeChanged / 1000 % 60);
                    int totalMinutes = (int) (totalDuration / (1000 * 60));
                    int totalSeconds = (int) (totalDuration / 1000 % 60);

                    String duration = String.format("%02d:%02d / %02d:%02d", minutes, seconds, totalMinutes, totalSeconds);
                    currentVideoDuration.setText(duration);
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                handleVideoPlayerError();
                break;
            case MediaPlayer.Event.PositionChanged:
                // The position is a fraction from 0 to 1, scaled to a percentage for the seek bar:
                // 0.42 gives 42.
                if (currentVideoSeekBar != null)
                    currentVideoSeekBar.setProgress((int) (event.getPositionChanged() * 100f));
                break;
        }
    }

    /**
     * Applies CURRENT_SIZE through LibVLC's own aspect-ratio and scale settings; aspect ratio null
     * with scale 0 leaves the fitting to LibVLC. The display size is used only by fit-screen and
     * fill.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                vlcPlayer.setAspectRatio(null);
                vlcPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                // Without a current video track these two modes change nothing.
                IMedia.VideoTrack vtrack = vlcPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                // Tracks rotated by 90 degrees report width and height the other way round, so
                // they are swapped first.
                final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // A non-square sample aspect ratio stretches the width: 720 × 576 with SAR
                    // 16:15 counts as 768 wide.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    // Fit-screen scales so one side matches the display: a 1920×1080 video on
                    // 2340×1080 has dar 2.17 ≥ ar 1.78, so scale = 2340 / 1920 ≈ 1.22 and the
                    // height runs past the screen.
                    float scale;
                    if (dar >= ar)
                        scale = displayW / (float) videoW; /* horizontal */
                    else
                        scale = displayH / (float) videoH; /* vertical */
                    vlcPlayer.setScale(scale);
                    vlcPlayer.setAspectRatio(null);
                } else {
                    // Fill forces the display's own ratio as the aspect ratio, e.g. "2340:1080",
                    // flipped for rotated tracks.
                    vlcPlayer.setScale(0);
                    vlcPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;
            }
            case SURFACE_16_9:
                vlcPlayer.setAspectRatio("16:9");
                vlcPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                vlcPlayer.setAspectRatio("4:3");
                vlcPlayer.setScale(0);
                break;
            // Original size uses scale 1, native pixels.
            case SURFACE_ORIGINAL:
                vlcPlayer.setAspectRatio(null);
                vlcPlayer.setScale(1);
                break;
        }

        if (PrefStore.getDebugmode(this)) {
            final String logMessage = String.format("changeMediaPlayerLayout aspect ratio: %s scale: %s", vlcPlayer.getAspectRatio(), vlcPlayer.getScale());
            Log.d("ch.renvilia.idbrowser", logMessage);
        }
    }

    /**
     * Recomputes the video surface size for the current window and video size.
     */
    private void updateVideoSurfaces() {
        // Runs on each new video layout and each layout change of the frame. The mode is reset to
        // best fit, then switched to 4:3 or 16:9 when the video ratio lies within 1.3–1.4 or
        // 1.7–1.8, and the surface's LayoutParams are sized so the visible picture fills the
        // chosen box.
        CURRENT_SIZE = SURFACE_BEST_FIT;
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            // Before the first layout the decor view has no size, and nothing is done.
            Log.e("ch.renvilia.idbrowser", "Invalid surface size");
            return;
        }

        // LibVLC gets the window size before any placement.
        vlcVout.setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = currentVideoSurfaceView.getLayoutParams();
        // An unknown video size gives a full-size surface and leaves placement to
        // changeMediaPlayerLayout.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            currentVideoSurfaceView.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // A surface left at MATCH_PARENT by that path gets the player's aspect ratio and scale
        // reset, since from here the LayoutParams do the placement.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            vlcPlayer.setAspectRatio(null);
            vlcPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the decor view's shape disagrees with the reported orientation, the box sizes are
        // swapped so the computation follows the orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        // Ratio example: visible 720×576 with SAR 16:15 gives vw = 768 and ar ≈ 1.333, which
        // selects 4:3; 1920×1080 with square pixels gives 1.778 and selects 16:9.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // pick the surface mode from the video aspect ratio
        if (ar > 1.3 && ar < 1.4)
            CURRENT_SIZE = SURFACE_4_3;
        else if (ar > 1.7 && ar < 1.8)
            CURRENT_SIZE = SURFACE_16_9;

        // Example for 16:9 on 2340×1080: dar 2.17 ≥ 1.78, so dw = 1080 × 16/9 = 1920 and dh =
        // 1080. A 2.35 video stays on best fit: dar < ar, so dh = 2340 / 2.35 ≈ 996.
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // set display size
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        // The box is scaled by buffer size over visible size so padding rows fall outside it: a
        // 1920×1088 buffer with 1080 visible rows and dh 1080 gives height ceil(1080 × 1088 /
        // 1080) = 1088, while the width stays 1920.
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        currentVideoSurfaceView.setLayoutParams(lp);
        currentVideoSurfaceView.invalidate();

        if (PrefStore.getDebugmode(this)) {
            String logMessage = String.format("Video surface width: %s height: %s sw: %s sh: %s aspect ratio: %s", lp.width, lp.height, sw, sh, vlcPlayer.getAspectRatio());
            Log.d("ch.renvilia.idbrowser", logMessage);
        }
    }

    /**
     * A single listener instance is created once and attached to the current video frame;
     * setPrimaryItem and onPause detach it and null the field.
     */
    private void registerLayoutChangeListener() {
        // video surface
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bound changes trigger an update; a pending update is removed
                    // before posting, so a burst of layout changes yields one updateVideoSurfaces
                    // after the pass.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mLayoutChangeListenerHandler.removeCallbacks(mRunnable);
                        mLayoutChangeListenerHandler.post(mRunnable);
                    }
                }
            };
        }

        // Image pages have no frame, so nothing is attached while one of them is current.
        if (currentVideoFrameLayout != null) {
            currentVideoFrameLayout.addOnLayoutChangeListener(mOnLayoutChangeListener);
        }
    }
}
