/*
 * Shows a scrolling grid of thumbnails for one catalog list, picked by a GUID and a mode passed in
 * the intent, and opens an image viewer when a cell is clicked. In Database mode a background task
 * reads the list from the main database and thumbnails come from the thumbs database; otherwise
 * the list is fetched as JSON from the server and thumbnails are loaded by URL through AQuery.
 * Each list that loads is saved to a file and passed to renderPhotos, which builds a new adapter;
 * when the activity is recreated after a finished load, that file is read back instead of loading
 * again. Scroll and focus positions pass from onPause, onSaveInstanceState and onActivityResult
 * through two fields into onResume, which restores them. During flings or fast-scroller drags,
 * binding skips thumbnail loading until scrolling settles.
 */
package ch.renvilia.idbrowser.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.consts.UrlConsts;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.tasks.AsyncLoadThumbnail;
import ch.renvilia.idbrowser.ui.customview.CustomScrollerViewProvider;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PasswordDialogFragmentListener so that the password dialog shown from onCreate
 * reports back through PasswordDialogFragmentListenerResult.
 */
public class GridImagesActivity extends AppCompatActivity implements PasswordDialogFragmentListener {
    /**
     * Intent extra keys read in onCreate: the list GUID, its display name used as the title, the
     * mode (0 or 1) and whether subitems are included.
     */
    public static final String KEY_LIST_ITEM_GUID = "ListItemGuid";
    public static final String KEY_LIST_ITEM_NAME = "ListItemName";
    public static final String KEY_LIST_ITEM_MODE = "Mode";
    public static final String KEY_INCLUDE_SUBITEMS = "IncludeSubitems";

    private static final String KEY_CATALOG_ITEM = "CatalogItem";
    /**
     * Keys for the saved-state Bundle: the first visible position, the focused position, and
     * whether the item list had finished loading and been written to file.
     */
    private static final String KEY_FIRST_VISIBLE_POSITION = "FirstVisiblePosition";
    private static final String KEY_SELECTED_POSITION = "SelectedPosition";
    private static final String KEY_CATALOG_ITEMS_SAVED = "CatalogItemsSaved";

    private IDBrowserApplication application;

    private RecyclerView imageGrid;
    private GridLayoutManager gridLayoutManager;
    private GridImagesRecyclerViewAdapter photoArrayAdapter;
    /**
     * Row height in pixels, three quarters of one column's width, applied to every cell in
     * onCreateViewHolder.
     */
    private int gridItemHeight;
    private String listItemGuid;
    private String listItemName;
    /**
     * Selects the query: 0 loads by image property, 1 by file path; any other value starts no load
     * at all.
     */
    private int mode;
    private boolean includeSubitems;
    private ProgressBar progressBar;
    private AQuery aq;

    /**
     * Both handlers are opened only in Database mode and stay null in webservice mode, where only
     * the URL branches use them.
     */
    private DatabaseHandler dbMain;
    private DatabaseHandler dbThumbs;
    private AsyncLoadThumbnail asyncLoadThumbnail;
    /**
     * Null until a load finishes; onSaveInstanceState uses its nullness to decide whether the file
     * may be restored later.
     */
    private ArrayList<CatalogItem> catalogItems;
    private int previewImageWidth;
    private int previewImageHeight;
    private FastScroller fastScroller;

    // used to prevent quick scrolls caused by controller behaviour
    private long mLastKeyDownTime = 0;

    /**
     * -1 means nothing to restore; set when state is restored or a viewer result arrives, and read
     * in onResume.
     */
    private int firstVisiblePosition = -1;
    /**
     * Adapter position to refocus in onResume, or -1 for none; refreshed in onPause from the
     * focused cell.
     */
    private int selectedPosition = -1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (IDBrowserApplication) getApplication();
        // In webservice mode a missing key store asks for the password; a refusal is handled in
        // PasswordDialogFragmentListenerResult, which returns to login.
        if(application.getMode() == Mode.Webservice && !StaticFunctions.checkKeyStoreLoaded(application)){
            StaticFunctions.showPasswordDialogFragment(this, null);
        }

        setContentView(R.layout.grid_images);

        Toolbar toolbar = findViewById(R.id.grid_images_toolbar);
        setSupportActionBar(toolbar);

        // Read before asyncLoadThumbnail is built, since the loader takes these sizes in its
        // constructor.
        previewImageWidth = PrefStore.getPreviewImageWidth(this);
        previewImageHeight = PrefStore.getPreviewImageHeight(this);

        ActionBar actionBar = getSupportActionBar();
        // On Android TV the up arrow is left off; there the back key navigates.
        if(!StaticFunctions.isAndroidTv(this)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.grid_images_progressbar);

        // Without extras the fields keep null, 0 and false, so mode 0 (image property) is used.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            listItemGuid = b.getString(KEY_LIST_ITEM_GUID);
            listItemName = b.getString(KEY_LIST_ITEM_NAME);
            mode = b.getInt(KEY_LIST_ITEM_MODE);
            includeSubitems = b.getBoolean(KEY_INCLUDE_SUBITEMS);
        }

        // The thumbs handler must exist before AsyncLoadThumbnail is built below, which receives
        // it.
        if(application.getMode() == Mode.Database) {
            dbMain = DatabaseHandler.getInstance(this, application.getMainDatabaseLocation());
            dbThumbs = DatabaseHandler.getInstance(this, application.getThumbsDatabaseLocation());
        }

        setTitle(listItemName);

        // This AQuery instance runs the webservice list request and drives the progress bar for
        // it.
        aq = new AQuery(this);

        // AsyncLoadThumbnail handles image loading
        asyncLoadThumbnail = new AsyncLoadThumbnail(
                this,
                dbThumbs,
                previewImageWidth,
                previewImageHeight);

        int nrColumns = getResources().getInteger(R.integer.grid_columns);
        // The division is integer first: with 1080 pixels and 4 columns, 1080 / 4 = 270, times
        // 0.75 gives 202.5, cast down to 202.
        gridItemHeight = (int) (getResources().getDisplayMetrics().widthPixels / nrColumns * 0.75);
        imageGrid = findViewById(R.id.image_grid);
        gridLayoutManager = new GridLayoutManager(this,  nrColumns);
        imageGrid.setLayoutManager(gridLayoutManager);

        fastScroller = findViewById(R.id.fastscroll);
        fastScroller.setViewProvider(new CustomScrollerViewProvider());
        // Wired now so the scroller is attached before any adapter exists; renderPhotos wires it
        // again after setting the adapter.
        fastScroller.setRecyclerView(imageGrid);

        // The file holds this grid's list only once its load has ended; before that it is loaded
        // again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_CATALOG_ITEMS_SAVED)) {
            // restore from storage drive
            catalogItems = StaticFunctions.loadCatalogItemsFromFile(this);
            // Restoring from the file skips the database or network round trip after a
            // configuration change.
            renderPhotos(catalogItems);

            // restore selected position
            firstVisiblePosition = savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION);
            // Kept for onResume, which scrolls to and refocuses these positions once the grid is
            // laid out.
            selectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
        } else {
            // fetch from database / webservice
            if(application.getMode() == Mode.Database) {
                // Each task saves its result to file and renders it in onPostExecute.
                switch (mode) {
                    case 0:
                        new LoadImagesByImagePropertyAsync().execute(listItemGuid);
                        break;
                    case 1:
                        new LoadImagesByFilePathAsync().execute(listItemGuid);
                        break;
                }
            } else {
                // clear cache
                AQUtility.cleanCacheAsync(this, 0, 0);
                // Both the file cache and the in-memory bitmap cache are emptied so a fresh fetch
                // shows current thumbnails.
                BitmapAjaxCallback.clearCache();

                String url = null;
                // The GUID is encoded before being formatted into the URL path.
                String listItemGuidEnc = StaticFunctions.EncodeString(listItemGuid);
                switch (mode) {
                    case 0:
                        // The sort direction preference is placed into the URL as the string
                        // "true" or "false".
                        url = String.format(UrlConsts.GET_CATALOG_ITEMS_URL, application.getServerUrl(), String.valueOf(PrefStore.getCatalogItemSortDesc(this)), listItemGuidEnc);
                        break;
                    case 1:
                        url = String.format(UrlConsts.GET_CATALOG_ITEMS_BY_FILE_PATH_URL, application.getServerUrl(), String.valueOf(PrefStore.getCatalogItemSortDesc(this)), listItemGuidEnc);
                        break;
                }

                // The flag is appended as a query string to whichever URL the mode selected.
                if(includeSubitems){
                    url += "?includeSubitems=true";
                }

                // The callback names renderPhotosAjax, whose (String, JSONArray, AjaxStatus)
                // signature is the shape AQuery uses for callbacks named by method; renaming it or
                // changing its parameters breaks delivery.
                AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class, url, "renderPhotosAjax", this);
                // The progress bar is shown while the request runs and hidden by AQuery when it
                // ends.
                aq.progress(R.id.grid_images_progressbar).ajax(cb);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are read again because the preferences screen, reachable from the menu, may
        // have changed them while this activity was paused.
        previewImageWidth = PrefStore.getPreviewImageWidth(this);
        previewImageHeight = PrefStore.getPreviewImageHeight(this);

        // Applies the current fullscreen state on every return; the menu item passes true instead
        // to switch it.
        StaticFunctions.fullscreen(application, getWindow().getDecorView(), false);

        // To disable change animations, and re-use ViewHolder instance
        ((SimpleItemAnimator) imageGrid.getItemAnimator())
                .setSupportsChangeAnimations(false);

        // recover last scroll position and focus
        if (firstVisiblePosition > -1) {
            // Runs before the focus request so the cell to focus is likely to be laid out and
            // attached.
            imageGrid.scrollToPosition(firstVisiblePosition);
        }

        if (photoArrayAdapter != null) {
            // Rebinding all cells reloads thumbnails that may have been skipped while paused.
            photoArrayAdapter.notifyDataSetChanged();
            if (selectedPosition > -1) {
                // Focus is deferred to the adapter, which grants it when the holder at this
                // position is attached.
                photoArrayAdapter.setFocusItemPosition(selectedPosition);
            } else {
                imageGrid.requestFocus();
            }
        } else {
            imageGrid.requestFocus();
        }
    }

    /**
     * Captures the focused cell so onResume can refocus it; onActivityResult, which runs after
     * this and before onResume, may replace it.
     */
    @Override
    protected void onPause() {
        // save focused view position
        selectedPosition = getCurrentSelectedPosition();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer reports the image it ended on, and that one position is used for both
        // scrolling and focus; a missing extra gives -1, so nothing is restored.
        if (resultCode == RESULT_OK) {
            // store current item (position) in onActivityResult
            firstVisiblePosition = selectedPosition = data.getIntExtra(ImageViewActivity.KEY_CURRENT_ITEM, -1);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pending AQuery requests are cancelled so the list callback does not arrive after leaving.
     */
    @Override
    public void onBackPressed() {
        // cancel ajax call
        AjaxCallback.cancel();

        super.onBackPressed();
    }

    /**
     * Returns the layout position of the layout manager's focused child, or -1 when no cell has
     * focus.
     */
    private int getCurrentSelectedPosition() {
        View focusedItem = gridLayoutManager.getFocusedChild();
        return focusedItem != null
                ? imageGrid.getChildLayoutPosition(focusedItem)
                : -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the first visible position, not the focused one, so the grid reopens at the same
        // scroll offset.
        outState.putInt(KEY_FIRST_VISIBLE_POSITION, gridLayoutManager.findFirstVisibleItemPosition());
        outState.putInt(KEY_SELECTED_POSITION, getCurrentSelectedPosition());
        // True only after a load finished and saved the list to file; otherwise onCreate loads
        // again.
        outState.putBoolean(KEY_CATALOG_ITEMS_SAVED, catalogItems != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);

        // The shared main menu's new-image-property item does not apply here.
        menu.findItem(R.id.btnNewImageProperty).setVisible(false);

        // Fullscreen is hidden below KitKat, matching the RequiresApi on onOptionsItemSelected,
        // and on Android TV.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
            || StaticFunctions.isAndroidTv(this)) {
            menu.findItem(R.id.btnFullscreen).setVisible(false);
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btnFullscreen:
                StaticFunctions.fullscreen(application, getWindow().getDecorView(), true);
                return true;
            case R.id.btnPreferences:
                Intent preferencesActivity = new Intent(getBaseContext(), PreferencesActivity.class);
                startActivity(preferencesActivity);
                return true;
            case R.id.btnDonate:
                Intent donateActivity = new Intent(this, DonateActivity.class);
                startActivity(donateActivity);
                return true;
            // The up arrow behaves like back, which also cancels pending requests.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shoulder, page, channel and media keys page the grid; the mapping of media next to up
        // and previous to down is as written.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // up
                pageUpDown(false);
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // down
                pageUpDown(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // Up/down presses closer than 200 ms to the last accepted one are consumed: with
                // accepted presses at 1000 ms, one at 1150 ms is dropped and one at 1250 ms
                // passes.
                long curTime = System.currentTimeMillis();
                if (curTime - mLastKeyDownTime < 200) {
                    return true;
                }

                // The time is updated only for accepted presses, so held keys still repeat at most
                // once per 200 ms.
                mLastKeyDownTime = curTime;
            }
        }
        // Accepted D-pad presses fall through to the default handling, which moves focus.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing when no fully visible cell is found; assumes an adapter is set whenever cells
     * exist.
     */
    private void pageUpDown(boolean next) {
        int firstFullyItem = getFirstFullyVisiblePosition();
        int lastFullyItem = getLastFullyVisiblePosition();

        if (firstFullyItem > -1 && lastFullyItem > -1) {
            // The page size is the number of rows between the first and last fully visible items.
            // With 6 and 17 visible, delta is 11, so paging down goes to 28, at most to the last
            // item (and paging up at least to the first).
            int delta = lastFullyItem - firstFullyItem;
            int newPosition = next ? lastFullyItem + delta : firstFullyItem - delta;
            // Clamping keeps the target in range: with 3 and 14 fully visible, paging up gives 3 -
            // 11 = -8, which becomes 0.
            newPosition = Math.max(0, Math.min(newPosition, photoArrayAdapter.getItemCount() - 1));

            imageGrid.getLayoutManager().scrollToPosition(newPosition);
        }
    }

    /**
     * Scans children from the top and returns the adapter position of the first whose top edge is
     * at or below the grid's top.
     */
    private int getFirstFullyVisiblePosition() {
        for (int i = 0; i < this.imageGrid.getChildCount(); i++) {
            View v = this.imageGrid.getChildAt(i);
            if (v !=null && v.getTop() >= 0) {
                return this.imageGrid.getLayoutManager().getPosition(v);
            }
        }

        return -1;
    }

    /**
     * Scans children from the end toward index 0 and returns the position of the first whose
     * bottom edge lies within the grid's height.
     */
    private int getLastFullyVisiblePosition() {
        int h = imageGrid.getHeight();

        for (int i = this.imageGrid.getChildCount(); i >= 0; i--) {
            View v = this.imageGrid.getChildAt(i);
            if (v !=null && v.getBottom() <= h) {
                return this.imageGrid.getLayoutManager().getPosition(v);
            }
        }

        return -1;
    }

    /***************************************************************************************************
     * webservice
     **************************************************************************************************/

    private ArrayList<CatalogItem> convertAll(JSONArray jsonArray) throws JSONException {
        // Converts entries in array order, so the server's sort order is kept.
        ArrayList<CatalogItem> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            items.add(convert(jsonObject));
        }

        return items;
    }

    private CatalogItem convert(JSONObject jsonObject) throws JSONException {
        // guid and fileName are required; org.json's getString throws JSONException when either is
        // missing, which aborts the whole list.
        String guid = jsonObject.getString("guid");
        String fileName = jsonObject.getString("fileName");

        CatalogItem item = new CatalogItem();
        item.setGuid(guid);
        // fileType, filePath and hasRecipe are optional and stay unset when absent; hasRecipe is
        // read as an int.
        if(jsonObject.has("fileType"))
            item.setFileType(jsonObject.getString("fileType"));
        item.setFileName(fileName);
        if(jsonObject.has("filePath"))
            item.setFilePath(jsonObject.getString("filePath"));
        if(jsonObject.has("hasRecipe"))
            item.setHasRecipe(jsonObject.getInt("hasRecipe"));

        return item;
    }

    /***************************************************************************************************
     * adapter
     **************************************************************************************************/

    public void renderPhotosAjax(String url, JSONArray jsonArray, AjaxStatus status) {
        // The status is checked before the null test, so a failed request still goes through
        // checkAjaxStatus.
        StaticFunctions.checkAjaxStatus(this, status);

        // A null result leaves the grid empty and catalogItems null, so a later recreation fetches
        // again.
        if (jsonArray == null)
            return;

        try {
            catalogItems = convertAll(jsonArray);
            // Saved before rendering so a state save at any point after this can restore from the
            // file.
            StaticFunctions.saveCatalogItemsToFile(catalogItems, this);
            renderPhotos(catalogItems);
        } catch (JSONException e) {
            // On a parse error nothing is rendered and catalogItems keeps its previous value.
            e.printStackTrace();
        }
    }

    /***************************************************************************************************
     * async database
     **************************************************************************************************/

    class LoadImagesByImagePropertyAsync extends AsyncTask<String, Void, ArrayList<CatalogItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        };

        /**
         * Runs off the main thread; reads items by image property with the current sort preference
         * and copies them into an ArrayList.
         */
        protected ArrayList<CatalogItem> doInBackground(String... params) {
            return convertAll(dbMain.getCatalogItemsByImageProperty(PrefStore.getCatalogItemSortDesc(GridImagesActivity.this), params[0]));
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogItem> result) {
            // catalogItems is assigned first, so the saved-state flag becomes true only once the
            // list is saved and rendered.
            catalogItems = result;
            StaticFunctions.saveCatalogItemsToFile(catalogItems, GridImagesActivity.this);
            renderPhotos(catalogItems);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as the image-property task, but the query selects items by file path.
     */
    class LoadImagesByFilePathAsync extends AsyncTask<String, Void, ArrayList<CatalogItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        };

        protected ArrayList<CatalogItem> doInBackground(String... params) {
            return convertAll(dbMain.getCatalogItemsByFilePath(PrefStore.getCatalogItemSortDesc(GridImagesActivity.this), params[0]));
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogItem> result) {
            catalogItems = result;
            StaticFunctions.saveCatalogItemsToFile(catalogItems, GridImagesActivity.this);
            renderPhotos(catalogItems);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the database result into a new ArrayList, keeping its order, as the adapter and file
     * saving take that type.
     */
    private ArrayList<CatalogItem> convertAll(List<CatalogItem> list) {
        ArrayList<CatalogItem> catalogItems = new ArrayList<>();
        for (CatalogItem ci : list) {
            catalogItems.add(ci);
        }

        return catalogItems;
    }

    /***************************************************************************************************
     * recyclerview part
     **************************************************************************************************/

    public void renderPhotos(ArrayList<CatalogItem> catalogItems) {
        // A fresh adapter is built for every list, replacing any earlier one along with its scroll
        // and fling listeners.
        photoArrayAdapter = new GridImagesRecyclerViewAdapter(
                this,
                catalogItems,
                imageGrid,
                fastScroller);

        imageGrid.setAdapter(photoArrayAdapter);
        // Re-attaching the fast scroller lets it pick up the new adapter's item count.
        fastScroller.setRecyclerView(imageGrid);
    }

    /**
     * Binds catalog items to fixed-height cells and defers thumbnail loading while the user flings
     * or drags the fast scroller.
     */
    class GridImagesRecyclerViewAdapter extends RecyclerView.Adapter<GridImagesRecyclerViewAdapter.ImageGridViewHolder> {
        private ArrayList<CatalogItem> mData;
        private LayoutInflater mInflater;

        // custom
        private boolean shouldDelay = false;
        /**
         * Adapter position that should take focus when its view attaches, or -1; it is used once
         * and then reset.
         */
        private int focusItemPosition = -1;

        GridImagesRecyclerViewAdapter(Context context, ArrayList<CatalogItem> data, RecyclerView recyclerView, FastScroller fastScroller) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;

            // When scrolling stops after a deferred stretch, the visible cells are rebound so
            // their thumbnails load.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        // fling ended
                        case RecyclerView.SCROLL_STATE_IDLE:
                            if (shouldDelay) {
                                shouldDelay = false;
                                notifyVisibleItems();
                            }
                            break;
                    }
                }
            });
            recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
                @Override
                public boolean onFling(int velocityX, int velocityY) {
                    // Returning false lets RecyclerView run the fling normally; this only marks
                    // that loads should wait.
                    shouldDelay = true;
                    return false;
                }
            });
            // A drag on the fast scroller defers loads; lifting the finger rebinds the visible
            // cells at once instead of waiting for the idle state.
            fastScroller.setFastScrollTouchListener((fastScrollerView, motionEvent) -> {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        shouldDelay = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        shouldDelay = false;
                        notifyVisibleItems();
                    }

                    return false;
            });
        }

        @Override
        public void onViewAttachedToWindow(ImageGridViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // request focus to last focused view
            if (holder.getAdapterPosition() == focusItemPosition) {
                holder.view.setFocusableInTouchMode(true);
                holder.view.requestFocus();
                holder.view.setFocusableInTouchMode(false);
                focusItemPosition = -1;
            }
        }

        @Override
        public ImageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.grid_images_item, parent, false);
            RelativeLayout relativeLayout = (RelativeLayout) view;
            ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
            // Overrides the inflated height with gridItemHeight before the holder is built, so
            // every row has the same height.
            layoutParams.height = gridItemHeight;
            return new ImageGridViewHolder(view, parent);
        }

        @Override
        public void onBindViewHolder(ImageGridViewHolder viewHolder, int position) {
            CatalogItem catalogItem = getItem(position);

            String fileType = catalogItem.getFileType();
            // The video overlay icon is shown only for file types in
            // StaticFunctions.videoFileTypes, and hidden again for reused cells.
            if(fileType != null && StaticFunctions.videoFileTypes.contains(fileType)){
                viewHolder.imageViewVideoThumb.setVisibility(View.VISIBLE);
            }else{
                viewHolder.imageViewVideoThumb.setVisibility(View.GONE);
            }

            AQuery aq = new AQuery(viewHolder.view);
            String catalogItemGuidEnc = StaticFunctions.EncodeString(catalogItem.getGuid());
            // The URL is built in both modes but is used only by the webservice branch.
            String url = String.format(UrlConsts.GET_IMAGE_THUMBNAIL_T_URL, application.getServerUrl(), catalogItemGuidEnc);
            // Clearing the drawable first keeps a reused cell from showing the previous item's
            // thumbnail.
            viewHolder.imageView.setImageDrawable(null);

            // While deferred the cell stays blank; notifyVisibleItems rebinds it once scrolling
            // settles.
            if (!shouldDelay) {
                if(application.getMode() == Mode.Database) {
                    /***************************************************************************************************
                     * async loading from database, thumbnail itself gets stored in database
                     **************************************************************************************************/
                    AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsync loadThumbnailFromDatabaseAsync = AsyncLoadThumbnail.getLoadThumbnailFromDatabaseAsync(viewHolder.imageView);
                    // Any task AsyncLoadThumbnail finds on this ImageView is cancelled before a
                    // new one starts, since the view may be recycled.
                    if (loadThumbnailFromDatabaseAsync != null)
                        loadThumbnailFromDatabaseAsync.cancel(true);

                    AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsync task = asyncLoadThumbnail.createLoadThumbnailFromDatabaseAsync(
                            null,
                            viewHolder.imageView,
                            AsyncLoadThumbnail.ThumbnailType.ImageThumbnail);
                    AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsyncDrawable loadThumbnailFromDatabaseAsyncDrawable = new AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsyncDrawable(
                            task);
                    // The drawable wrapping the task is set on the view before the task runs, so
                    // later binds can find and cancel it.
                    aq.id(viewHolder.imageView).image(loadThumbnailFromDatabaseAsyncDrawable);
                    task.execute(catalogItem.getGuid());
                } else{
                    // A bitmap already in AQuery's cache is shown directly with the shared aspect
                    // ratio; otherwise it is fetched by URL with the shared image options.
                    Bitmap cachedImage = aq.getCachedImage(url);
                    if (cachedImage == null)
                        aq.id(viewHolder.imageView).image(url, StaticFunctions.getImageOptions(GridImagesActivity.this));
                    else
                        aq.id(viewHolder.imageView).image(cachedImage, StaticFunctions.aspectRatio);
                }
                /**************************************************************************************************/
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Holds the cell's views and opens the viewer when the cell is clicked.
         */
        public class ImageGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View view;
            ViewGroup parent;
            ImageView imageView;
            ImageView imageViewVideoThumb;

            ImageGridViewHolder(View itemView, ViewGroup parent) {
                super(itemView);
                this.view = itemView;
                this.parent = parent;
                this.imageView = itemView.findViewById(R.id.grid_images_item_imageview);

                this.imageViewVideoThumb = itemView.findViewById(R.id.grid_images_item_video_thumb);

                // add click listener
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // cancel ajax call
                AjaxCallback.cancel();

                Intent intent = new Intent(GridImagesActivity.this, ImageViewActivity.class);
                // Only the adapter position is passed, with request code 1; the viewer's result
                // comes back in onActivityResult.
                intent.putExtra(ImageViewActivity.KEY_IMAGE_POSITION, getAdapterPosition());
                startActivityForResult(intent, 1);
            }
        }

        /**
         * Index is an adapter position; no bounds check beyond ArrayList's own.
         */
        CatalogItem getItem(int id) {
            return mData.get(id);
        }

        /**
         * Rebinds the visible range, for example first 10 and last 21 give a count of 21 - 10 + 1
         * = 12.
         */
        void notifyVisibleItems() {
            int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = gridLayoutManager.findLastVisibleItemPosition();
            notifyItemRangeChanged(firstVisible, lastVisible - firstVisible + 1);
        }

        /**
         * Rebinding the item makes RecyclerView lay it out again, and onViewAttachedToWindow then
         * hands it focus.
         */
        public void setFocusItemPosition(int focusItemPosition) {
            this.focusItemPosition = focusItemPosition;
            notifyItemChanged(focusItemPosition);
        }
    }
    /**************************************************************************************************/

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The AQuery file cache is cleaned only when this is the root activity of its task.
        if(this.isTaskRoot()) {
            // clear cache on Destroy
            AQUtility.cleanCacheAsync(this);
        }
    }

    /**
     * The in-memory bitmap cache is dropped to free memory; thumbnails load again on demand.
     */
    @Override
    public void onLowMemory() {
        // clear *all* cached items
        BitmapAjaxCallback.clearCache();
    }

    @Override
    public void PasswordDialogFragmentListenerResult(Boolean result, Bundle bundle) {
        // A refused or failed password sends the user to login and closes this screen; success
        // needs no action.
        if (!result) {
            // back to login
            StaticFunctions.gotoLogin(application);
            finish();
        }
    }
}
