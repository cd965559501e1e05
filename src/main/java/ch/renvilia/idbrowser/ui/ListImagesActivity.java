package ch.renvilia.idbrowser.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.consts.UrlConsts;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.data.FilePath;
import ch.renvilia.idbrowser.data.ImageProperty;
import ch.renvilia.idbrowser.data.ListItem;
import ch.renvilia.idbrowser.data.ListItemSet;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.tasks.AsyncLoadThumbnail;
import ch.renvilia.idbrowser.ui.customview.CustomScrollerViewProvider;
import ch.renvilia.idbrowser.utils.DirectoryInfo;
import ch.renvilia.idbrowser.utils.StaticFunctions;
import ch.renvilia.idbrowser.utils.Tree;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one level of image properties (mode 0) or of the directory tree (mode 1), from the local
 * database or the webservice depending on the application mode. itemHierarchy is the root, and
 * currentItemHierarchy is the node whose children are listed; back navigation walks up its
 * parents.
 */
public class ListImagesActivity extends AppCompatActivity implements
        NewImagePropertyDialogFragmentListener, PasswordDialogFragmentListener {

    private AQuery aq;
    private Spinner navigationSpinner;
    private ProgressBar progressBar;
    private NewImagePropertyDialogFragment newImagePropertyDialogFragment;
    private RecyclerView listView;

    private int previewImageWidth;
    private int previewImageHeight;

    private ArrayList<ListItem> listItems;
    private ListImagesArrayAdapter imagesArrayAdapter;
    private FastScroller fastScroller;

    // location where to load the items
    private String itemGuid;
    private String itemName;

    /**
     * Root of the navigation tree. In mode 0 it is created with null data, and in mode 1 it is the
     * directory tree built from all file paths.
     */
    private Tree itemHierarchy;
    /**
     * The node currently shown. Scroll and selection positions are stored on it before descending,
     * so they can be restored when coming back.
     */
    private Tree currentItemHierarchy;

    // a reference to the global application object
    private IDBrowserApplication application;

    private DatabaseHandler dbMain;

    // 0 = by property
    // 1 = by filesystem path
    private int mode;

    private Toolbar myToolbar;
    private RelativeLayout mainLayout;
    private LinearLayoutManager linearLayoutManager;

    // debounce repeated up/down key presses
    private long mLastKeyDownTime = 0;

    private AsyncLoadThumbnail asyncLoadThumbnail;

    /**
     * Only the database-mode tasks are kept here. Webservice requests are stopped with
     * AjaxCallback.cancel instead.
     */
    private AsyncTask loadDataAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            application = (IDBrowserApplication) this.getApplication();

            // In webservice mode without a loaded keystore, the password dialog is shown.
            // Declining it sends the user to login (see PasswordDialogFragmentListenerResult).
            if (application.getMode() == Mode.Webservice && !StaticFunctions.checkKeyStoreLoaded(application)) {
                // password missing for webservice mode - not logged-in before?
                StaticFunctions.showPasswordDialogFragment(this, null);
            }

            setContentView(R.layout.list_images);
            myToolbar = (Toolbar) findViewById(R.id.list_images_toolbar);
            setSupportActionBar(myToolbar);

            // show list of subproperties
            mode = 0;

            previewImageWidth = PrefStore.getPreviewImageWidth(this);
            previewImageHeight = PrefStore.getPreviewImageHeight(this);

            progressBar = (ProgressBar) findViewById(R.id.list_images_progressbar);
            listView = (RecyclerView) findViewById(R.id.list_images_listview);

            linearLayoutManager = new LinearLayoutManager(this);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(),
                    linearLayoutManager.getOrientation());
            listView.addItemDecoration(dividerItemDecoration);
            listView.setLayoutManager(linearLayoutManager);

            this.mainLayout = (RelativeLayout) findViewById(R.id.list_images_layout);

            this.fastScroller = (FastScroller) findViewById(R.id.fastscroll);

            fastScroller.setViewProvider(new CustomScrollerViewProvider());
            fastScroller.setRecyclerView(listView);

            initNavigationSpinner();

            if (application.getMode() == Mode.Database) {
                dbMain = DatabaseHandler.getInstance(this, application.getMainDatabaseLocation());
            }

            aq = new AQuery(this);

            // Trims the AQuery file cache with both size limits at 0 and empties the in-memory
            // bitmap cache, so thumbnails for this activity are fetched anew.
            AQUtility.cleanCacheAsync(this, 0, 0);

            BitmapAjaxCallback.clearCache();

            // Created before the saved state is read, so it gets a null itemGuid. dbMain is null
            // unless in database mode.
            asyncLoadThumbnail = new AsyncLoadThumbnail(this, dbMain,
                    itemGuid, previewImageWidth, previewImageHeight);

            // The presence of "ListItems" marks a saved state from onSaveInstanceState. Without
            // it, the first level is loaded fresh.
            if (savedInstanceState == null || !savedInstanceState.containsKey("ListItems")) {
                loadData();
            }
            else {
                itemGuid = savedInstanceState.getString("ItemGuid");
                itemName = savedInstanceState.getString("ItemName");
                mode = savedInstanceState.getInt("Mode");

                listItems = (ArrayList<ListItem>) savedInstanceState.getSerializable("ListItems");

                if (listItems != null) {
                    renderListItems(listItems);

                    // load hierarchies
                    itemHierarchy = (Tree) savedInstanceState.getSerializable("DirectoryStructure");
                    currentItemHierarchy = (Tree) savedInstanceState.getSerializable("CurrentFileTree");

                    // Positions restored here are the ones onSaveInstanceState wrote into
                    // currentItemHierarchy just before saving.
                    listView.getLayoutManager().scrollToPosition(currentItemHierarchy.getFirstVisiblePosition());
                    // imagesArrayAdapter exists at this point because renderListItems above
                    // created it.
                    imagesArrayAdapter.setFocusItemPosition(currentItemHierarchy.getSelectedPosition());
                } else {
                    // Saved before the first level had loaded: load it again.
                    loadData();
                }
            }

        } catch (Exception ex) {
            ACRA.getErrorReporter().handleException(ex);
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Init the spinner actionbar
     */
    private void initNavigationSpinner() {
        final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switchMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        };

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.ListImagesActivitySpinnerItems, android.R.layout.simple_spinner_dropdown_item);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        if (!StaticFunctions.isAndroidTv(this)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        navigationSpinner = (Spinner) myToolbar.findViewById(R.id.list_images_navigation_spinner);

        navigationSpinner.setAdapter(spinnerAdapter);
        navigationSpinner.setOnItemSelectedListener(spinnerListener);
        // set current mode
        navigationSpinner.setSelection(mode);
    }

    /**
     * Switch the mode: 0 for loading by image property, 1 for loading by filepath
     * @param newMode 0 for loading by image property, 1 for loading by filepath
     */
    private void switchMode(int newMode) {
        // Reselecting the current mode does nothing, which also absorbs the spinner's initial
        // selection callback.
        if (mode == newMode) {
            return;
        }

        // Stops pending webservice requests, so a late reply for the old mode does not render into
        // the new one.
        AjaxCallback.cancel();

        mode = newMode;

        // Both hierarchies and the current item are dropped, so the new mode starts at its own top
        // level.
        listItems = null;
        itemHierarchy = null;
        currentItemHierarchy = null;
        itemGuid = null;
        itemName = null;

        loadData();
    }

    /**
     * Load a list of items, choose the source depending on the mode (either by image property or by filesystem)
     */
    private void loadData() {
        // cancel(false) lets a running query finish. As with any cancelled AsyncTask, its
        // onPostExecute is then not called, so its result never replaces the list.
        if (loadDataAsyncTask != null) {
            loadDataAsyncTask.cancel(false);
        }

        switch (mode) {
            case 0:
                loadDataByImageProperties();
                break;
            case 1:
                loadDataByFilesystemPath();
                break;
        }
    }

    /**
     * Load image properties from image
     */
    private void loadDataByImageProperties() {
        if (itemHierarchy == null) {
            // Root and current node start as the same empty node. Each loaded level is added below
            // it as a child carrying a ListItemSet.
            currentItemHierarchy = itemHierarchy = new Tree<DirectoryInfo>(null, null);
        }

        // A null itemGuid means the top level: properties without a parent.
        if (itemGuid == null) {
            // build initial view, we need to skip asking for image property items
            if (application.getMode() == Mode.Database) {
                LoadImagePropertiesAsync loadImagePropertiesAsync = new LoadImagePropertiesAsync();
                loadDataAsyncTask = loadImagePropertiesAsync;
                loadImagePropertiesAsync.execute();
            } else {
                AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class,
                        String.format(UrlConsts.GET_IMAGE_PROPERTIES_URL, application.getServerUrl()),
                        "getImagePropertiesAjax",
                        this);
                aq.progress(progressBar).ajax(cb);
            }
        } else {
            if (application.getMode() == Mode.Database) {
                LoadImagePropertiesAsync loadImagePropertiesAsync = new LoadImagePropertiesAsync();
                loadDataAsyncTask = loadImagePropertiesAsync;
                loadImagePropertiesAsync.execute(itemGuid, itemName);
            }
            else {
                GetImageProperties(itemGuid);
            }
        }
    }

    private void loadDataByFilesystemPath() {
        if (application.getMode() == Mode.Database) {
            LoadFilePathAsync loadFilePathAsync = new LoadFilePathAsync();
            loadDataAsyncTask = loadFilePathAsync;
            loadFilePathAsync.execute();
        }
        else {
            AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class,
                    String.format(UrlConsts.GET_FILE_PATHS_URL, application.getServerUrl()),
                    "getFilePathsAjax",
                    this);
            aq.progress(progressBar).ajax(cb);
        }
    }

    /**
     * Reload data, for example after the preview image size has been changed by the user
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds the rows so a preview size changed in the preferences is picked up.
        if (imagesArrayAdapter != null) {
            imagesArrayAdapter.notifyDataSetChanged();
        }

        // disable change animations, otherwise the changes in the layout will cause a flickering item
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);

        previewImageWidth = PrefStore.getPreviewImageWidth(this);
        previewImageHeight = PrefStore.getPreviewImageHeight(this);

        // update after settings change
        asyncLoadThumbnail.setPreviewImageWidth(previewImageWidth);
        asyncLoadThumbnail.setPreviewImageHeight(previewImageHeight);

        StaticFunctions.fullscreen(application, this.getWindow().getDecorView(), false);

        // Restores focus to the row selected before leaving. Without a hierarchy, the list itself
        // takes focus.
        if (currentItemHierarchy != null && imagesArrayAdapter != null) {
            imagesArrayAdapter.setFocusItemPosition(currentItemHierarchy.getSelectedPosition());
        } else {
            listView.requestFocus();
        }
    }

    /**
     * Called on every back button press
     */
    @Override
    public void onBackPressed() {
        // is there a parent item?
        switch (mode) {
            case 0:
                AjaxCallback.cancel();
                // The root node has null data, so on the first level this condition fails and back
                // leaves the activity. Deeper levels are restored from the parent's cached
                // ListItemSet without a new request.
                if (currentItemHierarchy != null && currentItemHierarchy.getParent() != null &&
                        currentItemHierarchy.getParent().getData() != null) {
                    ListItemSet listItemSet = (ListItemSet) currentItemHierarchy.getParent().getData();
                    itemGuid = listItemSet.getGuid();
                    itemName = listItemSet.getName();
                    listItems = listItemSet.getListItems();
                    currentItemHierarchy = currentItemHierarchy.getParent();

                    // drop the cached child sets of the parent
                    currentItemHierarchy.clearChildren();

                    renderListItems(listItems);

                    // scroll to the last visible position
                    listView.getLayoutManager().scrollToPosition(currentItemHierarchy.getFirstVisiblePosition());
                    // restore selection
                    imagesArrayAdapter.setFocusItemPosition(currentItemHierarchy.getSelectedPosition());

                    return;
                }
                break;
            case 1:
                // In path mode the root is excluded, so back at the top level finishes the
                // activity. Parents are re-rendered from the tree, not reloaded.
                if (currentItemHierarchy != null && itemHierarchy != null
                        && !itemHierarchy.equals(currentItemHierarchy) && currentItemHierarchy.getParent() != null) {
                    listItems = convertFileTreeToListItems(currentItemHierarchy.getParent());
                    currentItemHierarchy = currentItemHierarchy.getParent();

                    renderListItems(listItems);

                    // scroll to the last visible position
                    listView.getLayoutManager().scrollToPosition(currentItemHierarchy.getFirstVisiblePosition());
                    // restore selection
                    imagesArrayAdapter.setFocusItemPosition(currentItemHierarchy.getSelectedPosition());

                    return;
                }
                break;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int focusedPosition = getCurrentSelectedPosition();
                // Right opens the focused row. With no focused row, the key falls through to the
                // default handling.
                if (focusedPosition > -1) {
                    ListItem listItem = imagesArrayAdapter.getItem(focusedPosition);
                    this.openProperty(listItem);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left acts as back only while the list holds focus, and the event is still passed
                // on to super.
                if (listView.hasFocus()) {
                    onBackPressed();
                }
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                switchMode(0);
                return true;
            case KeyEvent.KEYCODE_PROG_GREEN:
                switchMode(1);
                return true;
            // These key codes jump to the first row of the next section (next first character).
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // jump to the next section
                skipSections(true);
                return true;
            // These key codes jump to the first row of the previous section.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // jump to the previous section
                skipSections(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Up/down presses arriving within 75 ms of the last accepted one are consumed. For
                // example, with accepted presses at 1000 and then 1050, the second is dropped.
                // Dropped presses do not update mLastKeyDownTime, so a held key passes at most one
                // event per 75 ms.
                long currentTime = System.currentTimeMillis();
                int fling_delay = 75;
                if (currentTime - mLastKeyDownTime < fling_delay)
                    return true;
                mLastKeyDownTime = currentTime;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Return the position of the current selected item in the list
     * @return the position, or -1 if no item is focused
     */
    private int getCurrentSelectedPosition() {
        View focusedView = linearLayoutManager.getFocusedChild();
        if (focusedView != null) {
            return listView.getChildLayoutPosition(focusedView);
        }
        return -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ItemGuid", itemGuid);
        outState.putString("ItemName", itemName);
        outState.putSerializable("ListItems", listItems);

        // update first visible and current focused item; there is none while a new mode's first
        // level is still loading
        if (currentItemHierarchy != null) {
            currentItemHierarchy.setFirstVisiblePosition(linearLayoutManager.findFirstVisibleItemPosition());
            currentItemHierarchy.setSelectedPosition(getCurrentSelectedPosition());
        }

        outState.putInt("Mode", mode);
        outState.putSerializable("DirectoryStructure", itemHierarchy);
        outState.putSerializable("CurrentFileTree", currentItemHierarchy);

        super.onSaveInstanceState(outState);
    }

    /**
     * Inflate the main menu
     * @param menu the option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);

        // Adding a property needs a parent guid and the webservice. The button stays hidden in
        // database mode and on the top level; renderListItems invalidates the menu to re-check
        // this.
        if (application.getMode() == Mode.Database || itemGuid == null) {
            // hide the add ImageProperty button if in database mode or item wasnt initialised yet
            MenuItem menuItem = menu.findItem(R.id.btnNewImageProperty);
            menuItem.setVisible(false);
        }

        // The fullscreen button is hidden below API 19 (KitKat) and on Android TV.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT  || StaticFunctions.isAndroidTv(this)) {
            // hide the fullscreen button on old android versions and at android tv
            MenuItem menuItem = menu.findItem(R.id.btnFullscreen);
            menuItem.setVisible(false);
        }

        return true;
    }

    /**
     * Handle the selection of an option item
     * @param item the selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.btnFullscreen:
                StaticFunctions.fullscreen(application, this.getWindow().getDecorView(), true);
                return true;
            case R.id.btnDonate:
                Intent i = new Intent(this, DonateActivity.class);
                this.startActivity(i);
                return true;
            case R.id.btnPreferences:
                Intent prefIntent = new Intent(this.getBaseContext(), PreferencesActivity.class);
                startActivity(prefIntent);
                return true;
            case R.id.btnNewImageProperty:
                newImagePropertyDialogFragment = NewImagePropertyDialogFragment.newInstance(null);
                FragmentManager fm = getSupportFragmentManager();
                newImagePropertyDialogFragment.show(fm, getString(R.string.button_add_text));
                return true;
            default:
                break;
        }

        return false;
    }

    private void skipSections(boolean forward) {
        int position = getCurrentSelectedPosition();

        // -1 means no row is focused, and nothing moves.
        if (position == -1) {
            return;
        }

        ListItem item = listItems.get(position);

        // Sections are defined by the first character of the name, matching getSectionTitle.
        String startSymbol = item.getName().substring(0, 1);

        if (forward) {
            // Finds the first row after the current section. For names A1, A2, B1 with focus on 0,
            // position becomes 2. If every later row shares the first character, position ends at
            // -1 and nothing scrolls.
            for (int i = position; i < listItems.size(); i++) {
                String symbol = listItems.get(i).getName().substring(0, 1);
                if (!symbol.equals(startSymbol)) {
                    position = i;
                    break;
                }

                position = -1;
            }
        } else {
            String skipSymbol = null;
            int target = -1;
            // Skips the rows of the current section, then keeps moving target up through the
            // section before it, stopping at the next change. For A1, A2, B1, B2, C1 with focus on
            // C1 (4), target ends at 2 (B1). Starting inside the first section leaves target at
            // -1.
            for (int i = position; i >= 0; i--) {
                String symbol = listItems.get(i).getName().substring(0, 1);
                // starting symbol still there
                if (symbol.equals(startSymbol)) {
                    continue;
                }

                if (skipSymbol == null) {
                    // we found a new symbol
                    skipSymbol = symbol;
                } else if (!symbol.equals(skipSymbol)) {
                    // reached the section before the previous one
                    break;
                }

                // do scroll above
                target = i;
            }
            position = target;
        }

        if (position > -1) {
            linearLayoutManager.scrollToPosition(position);
            imagesArrayAdapter.setFocusItemPosition(position);
        }
    }


    /**
     * Load the image properties from the webservice
     * @param rootGuid search for elements with this root guid
     */
    private void GetImageProperties(String rootGuid) {
        String encodedGuid = StaticFunctions.EncodeString(rootGuid);

        AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class,
                String.format(UrlConsts.GET_IMAGE_PROPERTIES_GUID_URL, application.getServerUrl(), encodedGuid),
                "getImagePropertiesAjax",
                this);
        aq.progress(progressBar).ajax(cb);
    }

    /**
     * Render the list of file paths as hierarchy
     * @param filePaths All file paths
     */
    private Tree<DirectoryInfo> convertFilePaths(ArrayList<FilePath> filePaths) {
        Tree<DirectoryInfo> filePathTree = new Tree<DirectoryInfo>(null, null);

        for (FilePath filePath : filePaths) {
            // split path into parts, either win style with backslashes or linux style with slashes
            String[] parts = filePath.getPath().split("\\\\|/");
            Tree<DirectoryInfo> currentTree = filePathTree;

            for (int i = 0; i < parts.length; i++) {
                String directoryName = parts[i];
                if (directoryName.equals("")) continue;
                DirectoryInfo directoryInfo = new DirectoryInfo();
                directoryInfo.setDirectory(directoryName);

                // Only the last part gets the guid and image count. Intermediate directories keep
                // a null guid, which the row click handler ignores.
                if (i == parts.length - 1) {
                    		/* Last part of the path
                			* we will reach this only at the last directory
							*/
                    directoryInfo.setGuid(filePath.getGuid());
                    directoryInfo.setImageCount(filePath.getImageCount());
                }

                currentTree = currentTree.child(directoryName, directoryInfo);
            }
        }

        return filePathTree;
    }


    /**
     * Convert a json object to a list of file paths
     * @param jsonArray the json object to be converted int a list of file paths
     * @throws JSONException
     */
    private ArrayList<FilePath> convertFilePaths(JSONArray jsonArray) throws JSONException {
        ArrayList<FilePath> filePaths = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            filePaths.add(this.getFilePathFromJsonObject(jsonArray.getJSONObject(i)));
        }

        return filePaths;
    }

    /**
     * Converts a json object to a filepath object
     *
     * @param jsonObject The json object to convert
     * @return A file path object created from the json object
     * @throws JSONException
     */
    private FilePath getFilePathFromJsonObject(JSONObject jsonObject) throws JSONException {
        FilePath filePath = new FilePath();
        filePath.setGuid(jsonObject.getString("guid"));
        filePath.setMediumName(jsonObject.getString("mediumName"));
        filePath.setPath(jsonObject.getString("path"));

        filePath.setRootName(jsonObject.getString("rootName"));
        filePath.setImageCount(jsonObject.getInt("imageCount"));

        return filePath;
    }

    /**
     * Convert a list of image properties to a list of list items and place them into the result array.
     * @param jsonArray a list of image properties objects
     * @throws JSONException
     */
    private ArrayList<ListItem> convertAllImageProperty(JSONArray jsonArray) throws JSONException {
        // from a property guid, we can get either a list of imageproperties or images

        ArrayList<ListItem> listItems = new ArrayList<>();

        // Ids are the list positions 0 to n-1.
        for (int i = 0, id = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ListItem listItem = getImagePropertyListItemFromJsonObject(id, jsonObject);
            listItems.add(listItem);
            id++;
        }

        return listItems;
    }

    /**
     * Converts a json object to a image property list item object
     *
     * @param jsonObject The JSON object to convert
     * @return A list item object containing the data from the json
     * @throws JSONException
     */
    private ListItem getImagePropertyListItemFromJsonObject(long id, JSONObject jsonObject) throws JSONException {
        ImageProperty imageProperty = new ImageProperty();
        imageProperty.setGuid(jsonObject.getString("guid"));
        imageProperty.setName(jsonObject.getString("name"));
        imageProperty.setImageCount(jsonObject.getInt("imageCount"));
        imageProperty.setSubPropertyCount(jsonObject.getInt("subPropertyCount"));

        return getListItemFromImageProperty(id, imageProperty);
    }

    /**
     * Convert a list if image propertes to a list of list items
     * @param imageProperties a list of image properties
     * @return a list of list items
     */
    private ArrayList<ListItem> convertAll(List<ImageProperty> imageProperties) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        for (int i = 0, id = 0; i < imageProperties.size(); i++) {
            ImageProperty imageProperty = imageProperties.get(i);
            ListItem listItem = getListItemFromImageProperty(id, imageProperty);
            listItems.add(listItem);
            id++;
        }

        return listItems;
    }

    private ListItem getListItemFromImageProperty(long id, ImageProperty imageProperty) {
        ListItem listItem = new ListItem();
        listItem.setId(id);
        listItem.setGuid(imageProperty.getGuid());
        listItem.setName(imageProperty.getName());
        listItem.setImageCount(imageProperty.getImageCount());
        listItem.setSubPropertyCount(imageProperty.getSubPropertyCount());

        return listItem;
    }

    /**
     * With the result of the file path list request, build the file path hierarchy and render the listview
     * @param jsonArrayResult the result of the file path list request
     */
    public void getFilePathsAjax(String url, JSONArray jsonArrayResult, AjaxStatus status) {
        StaticFunctions.checkAjaxStatus(this, status);
        // checkAjaxStatus reports the status. On a null result the current list stays as it is.
        if (jsonArrayResult == null) return;

        try {
            ArrayList<FilePath> filePaths = convertFilePaths(jsonArrayResult);
            itemHierarchy = convertFilePaths(filePaths);
            currentItemHierarchy = itemHierarchy;
            listItems = convertFileTreeToListItems(itemHierarchy);

            renderListItems(listItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a list of image properties, render the listview. Also keeps the result in the item hierarchy,
     * so going back does not need another request.
     * @param jsonArrayResult the list of image properties
     */
    public void getImagePropertiesAjax(String url, JSONArray jsonArrayResult, AjaxStatus status) {
        StaticFunctions.checkAjaxStatus(this, status);
        if (jsonArrayResult == null) {
            // The shown level stays: touches are accepted again and itemGuid is the shown level's.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            ListItemSet shown = (ListItemSet) currentItemHierarchy.getData();
            itemGuid = shown == null ? null : shown.getGuid();
            itemName = shown == null ? null : shown.getName();
            return;
        }

        try {
            listItems = convertAllImageProperty(jsonArrayResult);

            // Key is "guid|name", e.g. "abc|Holidays". On the top level both fields are null, and
            // String.format renders them as "null|null".
            String guidKey = String.format("%s|%s", itemGuid, itemName);

            // we also want to save the request result, so we don't have to request it again
            ListItemSet listItemSet = new ListItemSet(itemGuid, itemName, listItems);
            // The loaded level becomes a child of the current node and the new current node. Back
            // later restores this set from it without a request.
            currentItemHierarchy = currentItemHierarchy.child(guidKey, listItemSet);

            renderListItems(listItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open an item from the listview. Depending on the current mode we load the data from another source
     * and save the previous results in the currentItemHierarchy object. Especially the current
     * selected item is updated.
     * @param listItem listitem where the click originated from
     */
    public void openProperty(ListItem listItem) {
        // Delegates with the item's guid and name.
        openProperty(listItem.getGuid(), listItem.getName());
    }

    /**
     * Open either an image property or a filename
     * @param guid guid of the item
     * @param name name of the item
     */
    public void openProperty(String guid, String name) {
		/*
		 * Set the currently selected property and scrolling position as we now will go down to a lower level
		 * of the hierarchy
		 * when the user pushes the back button later on, we want to scroll to the old position (and also select the
		 * previous selected directory)
		 */
        currentItemHierarchy.setFirstVisiblePosition(linearLayoutManager.findFirstVisibleItemPosition());
        currentItemHierarchy.setSelectedPosition(getCurrentSelectedPosition());

        switch (mode) {
            case 0:
                // block touches while loading
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // set the reference itemGuid to the new one
                itemGuid = guid;
                itemName = name;
                // update title
                setTitle(itemName);
                // search for subitems with the root guid being the currently selected guid
                loadData();
                break;
            case 1:
                // directory by path mode
                if (currentItemHierarchy.getChildren().containsKey(name.toLowerCase())) {
                    Tree<DirectoryInfo> newFileTree = (Tree<DirectoryInfo>) currentItemHierarchy.getChildren().get(name.toLowerCase());
                    listItems = convertFileTreeToListItems(newFileTree);
                    renderListItems(listItems);
                    currentItemHierarchy = newFileTree;
                }
                break;
        }
    }

    /**
     * Convert the file hierarchy into a list of items that can be rendered as a list
     * @param currentTree a tree of DirectoryInfo files
     */
    public ArrayList<ListItem> convertFileTreeToListItems(Tree<DirectoryInfo> currentTree) {
        ArrayList<ListItem> newListItems = new ArrayList<ListItem>();
        long id = 0;

        for (Tree<DirectoryInfo> childNode : currentTree.getChildren().values()) {
            DirectoryInfo directoryInfo = childNode.getData();
            ListItem listItem = new ListItem();
            listItem.setId(id);
            listItem.setGuid(directoryInfo.getGuid());
            listItem.setName(directoryInfo.getDirectory());
            // The number of child directories drives the visibility of the subdirectory button.
            listItem.setSubPropertyCount(childNode.getChildren().size());
            listItem.setImageCount(directoryInfo.getImageCount());
            newListItems.add(listItem);
            id++;
        }

        return newListItems;
    }

    /**
     * Render a list of listItems to the screen
     * @param listItems the items to show
     */
    public void renderListItems(ArrayList<ListItem> listItems) {
        // create a new list adapter and set it to the list view
        imagesArrayAdapter = new ListImagesArrayAdapter(this, listItems, listView, fastScroller);
        listView.setAdapter(imagesArrayAdapter);
        fastScroller.setRecyclerView(listView);

        // invoke onCreateOptionsMenu
        supportInvalidateOptionsMenu();
        // accept touches again
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // set the focus onto the listView
        listView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The file cache is cleaned only when this activity is the root of its task.
        if (isTaskRoot()) {
            AQUtility.cleanCacheAsync(this);
        }
    }

    @Override
    public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
    }

    /**
     * Called when an ImageProperty can be created
     * @param title the title of the newly created ImageProperty
     */
    @Override
    public void NewImagePropertyDialogFragmentResult(String title) {
        // Without a parent guid nothing is sent.
        if (itemGuid != null) {
            String encodedGuid = StaticFunctions.EncodeString(itemGuid);
            AjaxCallback<JSONObject> cb = StaticFunctions.getAjaxCallback(JSONObject.class,
                    String.format(UrlConsts.ADD_IMAGE_PROPERTY_URL,
                            application.getServerUrl(), StaticFunctions.EncodeString(title), encodedGuid),
                    "AddImagePropertyCompleted",
                    this);
            aq.progress(progressBar).ajax(cb);
        }
    }

    /**
     * Called when a new image property was created
     */
    public void AddImagePropertyCompleted(String url, JSONObject json, AjaxStatus status) {
        StaticFunctions.checkAjaxStatus(this, status);
        if (json == null) return;

        // Reloads the current level so the new property shows up. Its reply is added below the
        // parent again, so the current node is dropped as back does.
        currentItemHierarchy = currentItemHierarchy.getParent();
        currentItemHierarchy.clearChildren();
        GetImageProperties(itemGuid);
    }

    @Override
    public void PasswordDialogFragmentListenerResult(Boolean ok, Bundle args) {
        // Declining the password ends this screen and goes to login.
        if (!ok) {
            StaticFunctions.gotoLogin(application);
            finish();
        }
    }

    /**
     * Class for loading an image propery from database
     */
    class LoadImagePropertiesAsync extends AsyncTask<String, Void, ArrayList<ListItem>> {

        private String guid;
        private String name;

        /**
         * Display progress bar and disable navigation spinner
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            navigationSpinner.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Load the image properties from the database
         * @param params no params means loading image properties without parents,
         *               otherwise guid and name of the parent property
         * @return a list of list items built from the image properties
         */
        @Override
        protected ArrayList<ListItem> doInBackground(String... params) {
            // No parameters loads the top level. Otherwise params[0] is the parent guid and
            // params[1] its name.
            if (params.length == 0) {
                // return ImageProperties without parents
                return convertAll(dbMain.getImageProperties(null));
            }
            else {
                guid = params[0];
                name = params[1];
                return convertAll(dbMain.getImageProperties(guid));
            }
        }

        /**
         * With the list of imageProperties, render the listview and enable the loading spinner,
         * hide the progress bar
         * @param listItems the loaded list items
         */
        @Override
        protected void onPostExecute(ArrayList<ListItem> listItems) {
            // The database top level uses "ROOT" as key, and deeper levels use "guid|name".
            String guidKey = "ROOT";
            if (guid != null && name != null) {
                guidKey = String.format("%s|%s", guid, name);
            }
            // The set uses the activity's itemGuid and itemName, which openProperty set before
            // starting this task. Back navigation reads them from here.
            ListItemSet listItemSet = new ListItemSet(itemGuid, itemName, listItems);

            currentItemHierarchy = currentItemHierarchy.child(guidKey, listItemSet);

            ListImagesActivity.this.listItems = listItems;

            navigationSpinner.setEnabled(true);

            progressBar.setVisibility(View.GONE);

            renderListItems(ListImagesActivity.this.listItems);
        }
    }

    /**
     * Class for loading all file paths from database
     */
    class LoadFilePathAsync extends AsyncTask<String, Void, ArrayList<FilePath>> {
        /**
         * Display progress bar and disable navigation spinner
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            navigationSpinner.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Get all filepaths from database
         * @param params no parameters
         * @return list of filepaths from database
         */
        @Override
        protected ArrayList<FilePath> doInBackground(String... params) {
            // Started only in database mode, where dbMain is set.
            return dbMain.getFilePaths();
        }

        /**
         * With the list of file paths, render the listview and enable the loading spinner,
         * hide the progress bar
         * @param filePathsResult list of file paths
         */
        @Override
        protected void onPostExecute(ArrayList<FilePath> filePathsResult) {
            // The whole path list becomes the new root, and the list starts at the top level.
            itemHierarchy = convertFilePaths(filePathsResult);
            currentItemHierarchy = itemHierarchy;
            listItems = convertFileTreeToListItems(itemHierarchy);

            renderListItems(listItems);

            navigationSpinner.setEnabled(true);

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter that connects the array of ListItem objects to the listView.
     * Also a lot of GUI manipulation is done here, as well as checking which item type is currently shown.
     */
    class ListImagesArrayAdapter extends RecyclerView.Adapter<ListImagesArrayAdapter.ListImagesViewHolder> implements SectionTitleProvider {
        private LayoutInflater mInflater;
        private ArrayList<ListItem> mData;
        /**
         * True while a fling or fast-scroller drag is running. Thumbnails are not loaded then.
         */
        private boolean shouldDelay = false;
        /**
         * Row to receive focus when attached. -1 means none.
         */
        private int focusItemPosition = -1;

        /**
         * Constructor.
         * @param context
         * @param data all the listitem objects to be shown in the listview
         * @param view the list view
         */
        ListImagesArrayAdapter(Context context, ArrayList<ListItem> data, RecyclerView view, FastScroller fastScroller) {
            mInflater = LayoutInflater.from(context);
            mData = data;

            // The adapters before this one registered their listeners on the same view.
            view.clearOnScrollListeners();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // After a fling comes to rest, the visible rows are rebound so their skipped
                    // thumbnails load.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && shouldDelay) {
                        // we've finished scrolling
                        shouldDelay = false;
                        notifyVisibleItems();
                    }
                }
            });

            view.setOnFlingListener(new RecyclerView.OnFlingListener() {
                @Override
                public boolean onFling(int velocityX, int velocityY) {
                    shouldDelay = true;
                    // Returning false leaves the fling to the RecyclerView; the listener only
                    // flags it.
                    return false;
                }
            });


            // Dragging the fast scroller suspends thumbnail loading, and lifting the finger loads
            // the visible rows. Returning false keeps the scroller handling the touch itself.
            fastScroller.setFastScrollTouchListener(((scrollerView, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    shouldDelay = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    shouldDelay = false;
                    notifyVisibleItems();
                }

                scrollerView.performClick();
                return false;
            }));
        }

        @Override
        public ListImagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (mode) {
                case 0:
                    view = mInflater.inflate(R.layout.list_images_pictureitem, parent, false);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.list_images_fileitem, parent, false);
                    break;
            }
            // The layout depends on mode. ListImagesViewHolder uses the same mode to pick its
            // views.
            return new ListImagesViewHolder(view, parent);
        }

        /**
         * Fill all child views of the ViewAdapter with data.
         * This method is called every time an item in the data array changes - also when the listview is updated
         * @param holder is the Holder object
         * @param position
         */
        @Override
        public void onBindViewHolder(ListImagesViewHolder holder, final int position) {
            switch (mode) {
                case 0:
                    bindViewImageProperties(holder, position);
                    break;
                case 1:
                    bindViewFileSystem(holder, position);
                    break;
            }
        }

        /**
         * Returns the number of elements
         */
        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public String getSectionTitle(int position) {
            String name = getItem(position).getName();
            // The first character of the name, the same key skipSections uses.
            return name.substring(0, 1);
        }

        @Override
        public void onViewAttachedToWindow(ListImagesViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // A row not yet attached takes the stored focus here, so a position restored before
            // scrolling takes effect once that row appears.
            if (holder.getAdapterPosition() == focusItemPosition) {
                setFocusedView(holder.view);
            }
        }

        public void setFocusItemPosition(int focusItemPosition) {
            this.focusItemPosition = focusItemPosition;
            // A row already attached is focused at once; any other takes the focus when attached.
            if (focusItemPosition > -1) {
                RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(focusItemPosition);
                if (holder != null) {
                    setFocusedView(holder.itemView);
                }
            }
        }

        private void showLoadSubitemsDialog(ListItem listItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ListImagesActivity.this);
            builder.setTitle(R.string.listimages_loadsubitemsdialog_title);
            builder.setMessage(R.string.listimages_loadsubitemsdialog_text);
            builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the image grid including images of the sub items.
                    launchGridImagesActivity(listItem, true);
                }
            });
            builder.setNegativeButton(R.string.button_no_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchGridImagesActivity(listItem, false);
                }
            });
            builder.create().show();
        }

        private void launchGridImagesActivity(ListItem listItem, boolean loadSubItems) {
            Intent i = new Intent(ListImagesActivity.this, GridImagesActivity.class);
            i.putExtra(GridImagesActivity.KEY_LIST_ITEM_GUID, listItem.getGuid());
            i.putExtra(GridImagesActivity.KEY_LIST_ITEM_NAME, listItem.getName());
            // Passes the list mode (0 or 1), not the application mode.
            i.putExtra(GridImagesActivity.KEY_LIST_ITEM_MODE, mode);
            i.putExtra(GridImagesActivity.KEY_INCLUDE_SUBITEMS, loadSubItems);
            startActivity(i);
        }

        /**
         * Gets the item in the position
         * @param position The position inside the adapter
         */
        ListItem getItem(int position) {
            return mData.get(position);
        }

        /**
         * View adapter for showing image properties
         *
         * @param holder an object to hold the view of the item.
         * @param position position of the item inside the menu
         */
        private void bindViewImageProperties(final ListImagesViewHolder holder, final int position) {
            // general variables
            final ListItem listItem = getItem(position);

            // Skips rebinding when the holder already shows this guid and has a drawable. A row
            // bound during a fling has its drawable cleared below, so it fails this check and
            // loads on the next bind.
            if (holder.subPropertyButton.getTag() != null && holder.imageView.getDrawable() != null
                    && ((ListItem) holder.subPropertyButton.getTag()).getGuid().equals(listItem.getGuid())) {
                // same item and its image is already loaded
                return;
            }

            // get the listitem from the container index
            holder.view.setTag(listItem);
            holder.subPropertyButton.setTag(listItem);

            holder.subPropertyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListItem clickedListItem = (ListItem) v.getTag();
                    setFocusedView(holder.view);
                    openProperty(clickedListItem.getGuid(), clickedListItem.getName());
                }
            });

            // need to disable focus to events on button to click the list event
            holder.subPropertyButton.setFocusable(false);

            // aQuery object
            AQuery aqv = new AQuery(holder.view);

            // set the nameTextView
            aqv.id(holder.nameTextView).text(listItem.getName());

            // set imageCountTextView
            aqv.id(holder.imageCountTextView).text(String.valueOf(listItem.getImageCount()));

            // set the visibility of the subpropertyButton
            if (listItem.getSubPropertyCount() > 0) {
                holder.subPropertyButton.setVisibility(View.VISIBLE);
            } else {
                holder.subPropertyButton.setVisibility(View.INVISIBLE);
            }

            // build the url for the thumbnail
            String imgGuid = StaticFunctions.EncodeString(listItem.getGuid());
            String thumbNailUrl = String.format(UrlConsts.GET_IMAGE_PROPERTY_THUMBNAIL_URL,
                    application.getServerUrl(), imgGuid, String.valueOf(itemGuid==null));

            // set image to null - remove previous image if loaded without waiting for finished scroll
            holder.imageView.setImageDrawable(null);

            // load thumbnail
            if (!shouldDelay) {
                if (application.getMode() == Mode.Database) {
                    AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsync async =
                            AsyncLoadThumbnail.getLoadThumbnailFromDatabaseAsync(holder.imageView);
                    // A task returned for this ImageView is cancelled before a new one is bound to
                    // it, so a recycled row ends with the thumbnail of its current item.
                    if (async != null) {
                        async.cancel(true);
                    }

                    async = asyncLoadThumbnail.createLoadThumbnailFromDatabaseAsync(itemGuid, holder.imageView,
                            AsyncLoadThumbnail.ThumbnailType.ImagePropertyThumbnail);

                    // The drawable wraps the task and is put on the view before the task starts.
                    AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsyncDrawable drawable = new AsyncLoadThumbnail.LoadThumbnailFromDatabaseAsyncDrawable(async);
                    aqv.id(holder.imageView).image(drawable);
                    async.execute(listItem.getGuid());
                } else {
                    // A thumbnail already in AQuery's cache is set directly instead of issuing a
                    // request.
                    Bitmap cachedImage = aqv.getCachedImage(thumbNailUrl);

                    if (cachedImage == null) {
                        aqv.id(holder.imageView).image(thumbNailUrl, StaticFunctions.getImageOptions(ListImagesActivity.this));
                    } else {
                        aqv.id(holder.imageView).image(cachedImage, StaticFunctions.aspectRatio);
                    }
                }
            }
        }

        private void bindViewFileSystem(final ListImagesViewHolder holder, int position) {
            // general variables
            final ListItem listItem = getItem(position);

            // Rows with the same guid are not rebound. A stored null guid never matches, so
            // guid-less directory rows always rebind.
            if (holder.subDirButton.getTag() != null) {
                ListItem old = (ListItem) holder.subDirButton.getTag();
                if (old.getGuid() != null && old.getGuid().equals(listItem.getGuid())) {
                    return;
                }
            }

            // get the listitem from the container index
            holder.view.setTag(listItem);
            holder.subDirButton.setTag(listItem);

            holder.subDirButton.setOnClickListener(v -> {
                ListItem clickedListItem = (ListItem) v.getTag();
                setFocusedView(holder.view);
                openProperty(clickedListItem);
            });

            // need to disable focus to events on button to click the list event
            holder.subDirButton.setFocusable(false);

            // we have a subdir button because filesystem mode
            holder.subDirButton.setVisibility(View.VISIBLE);

            // aQuery object
            AQuery aqv = new AQuery(holder.view);

            // set the nameTextView
            aqv.id(holder.nameTextView).text(listItem.getName());

            // set the text of the imageCountTextView if the listItem has a guid
            if (listItem.getGuid() != null) {
                // Only entries with a guid, the last part of a path, carry an image count.
                aqv.id(holder.imageCountTextView).text(String.valueOf(listItem.getImageCount()));
            }

            // set the visibility of the subdirButton
            if (listItem.getSubPropertyCount() > 0) {
                holder.subDirButton.setVisibility(View.VISIBLE);
            } else {
                holder.subDirButton.setVisibility(View.INVISIBLE);
            }
        }

        void notifyVisibleItems() {
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            int len = lastVisiblePosition - firstVisiblePosition;

            // Both ends are inclusive, hence len + 1. For first 3 and last 9, seven rows are
            // rebound.
            notifyItemRangeChanged(firstVisiblePosition, len + 1);
        }

        private void setFocusedView(View view) {
            // this is a hack because the system gives a lot of focus-flickering
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setFocusableInTouchMode(false);
        }

        /**
         * A class for saving all the plain data objects that are shown in the child views.
         */
        public class ListImagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View view;
            ViewGroup parent;

            TextView nameTextView;
            TextView imageCountTextView;
            ImageView imageView;
            ImageButton subPropertyButton;
            ImageButton subDirButton;

            ListImagesViewHolder(View view, ViewGroup parent) {
                super(view);
                this.view = view;
                this.parent = parent;

                // In mode 1, imageView and subPropertyButton stay null. In mode 0, subDirButton
                // stays null.
                switch (mode) {
                    case 0:
                        this.imageView = (ImageView) this.view.findViewById(R.id.list_images_pictureitem_imageview);
                        this.nameTextView = (TextView) this.view.findViewById(R.id.list_images_pictureitem_name);
                        this.imageCountTextView = (TextView) this.view.findViewById(R.id.list_images_pictureitem_imagecount);
                        this.subPropertyButton = (ImageButton) this.view.findViewById(R.id.list_images_pictureitem_subdirbutton);
                        break;
                    case 1:
                        this.nameTextView = (TextView) this.view.findViewById(R.id.list_images_fileitem_name);
                        this.imageCountTextView = (TextView) this.view.findViewById(R.id.list_images_fileitem_imagecount);
                        this.subDirButton = (ImageButton) this.view.findViewById(R.id.list_images_fileitem_subdirbutton);
                        break;
                }

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // when we press an item, stop loading everything else
                AjaxCallback.cancel();

                ListItem listItem = (ListItem) v.getTag();
                // Rows without a guid, such as intermediate directories in path mode, do nothing
                // on click.
                if (listItem.getGuid() == null || listItem.getGuid().isEmpty()) {
                    // no info about item
                    return;
                }

                setFocusedView(v);

                // set the currently focused item
                currentItemHierarchy.setFirstVisiblePosition(linearLayoutManager.findFirstVisibleItemPosition());
                currentItemHierarchy.setSelectedPosition(getCurrentSelectedPosition());

                // The sub-item dialog is shown only in webservice mode for items with sub
                // properties. All other cases open the grid without sub items.
                if (application.getMode() == Mode.Webservice && listItem.getSubPropertyCount() > 0) {
                    showLoadSubitemsDialog(listItem);
                } else {
                    // we have no sub elements so we can open the GridImageSet directly
                    launchGridImagesActivity(listItem, false);
                }
            }
        }
    }

    class ImageListItem {
        String guid;
        String name;
        ViewGroup parent;
    }
}
