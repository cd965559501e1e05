/*
 * Shows the image properties attached to one catalog item as a checkable list, loaded from the
 * server as a JSON array through an AQuery callback. Checking rows opens a contextual action mode;
 * its delete action and the add dialog's result both pass the chosen items to
 * ProcessMultipleListItemRecursive. That task sends one GET request per item in the background and
 * then reloads the list. The list contents and scroll position survive recreation through the
 * saved-state bundle. In webservice mode a password dialog is shown first if the key store isn't
 * loaded, and a negative answer returns to the login.
 */
package ch.renvilia.idbrowser.ui;

import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ListItemRecursiveArrayAdapter;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.consts.UrlConsts;
import ch.renvilia.idbrowser.data.ListItemRecursive;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.io.InputStream;
import java.util.ArrayList;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives two dialog results: the properties picked in ImagePropertyDialogFragment, and the
 * answer from the password dialog.
 */
public class ImagePropertiesActivity extends AppCompatActivity implements ImagePropertyDialogFragmentListener,
        PasswordDialogFragmentListener {

    /**
     * Intent extra holding the GUID of the catalog item whose properties are listed; without it,
     * getExtras() or the lookup fails inside onCreate's try block and the activity closes with a
     * toast.
     */
    public static final String KEY_CATALOG_ITEM_GUID = "CatalogItemGuid";
    private static final String KEY_FIRST_VISIBLE_POSITION = "FirstVisiblePosition";
    private static final String KEY_LIST_ITEMS = "ListItems";

    private ProgressBar progressBar;
    private ListView listView;
    private String catalogItemGuid;
    private IDBrowserApplication application;

    private AQuery aq;
    private ListItemRecursiveArrayAdapter listItemRecursiveArrayAdapter;
    /**
     * Parsed properties backing the adapter; stays null until the first load completes, and
     * onCreate restores from the bundle only when a non-null list was saved.
     */
    private ArrayList<ListItemRecursive> listItems;
    private ImagePropertyDialogFragment imagePropertyDialogFragment;
    /**
     * The running contextual action mode, or null; onDestroyActionMode resets it so that a later
     * check can start a new mode.
     */
    private ActionMode mMode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is reported through ACRA and shown as a toast, and the
        // activity finishes instead of showing a half-built screen.
        try {
            application = (IDBrowserApplication) getApplication();

            // check if security store key is loaded
            if (application.getMode() == Mode.Webservice)
                if (!StaticFunctions
                        .checkKeyStoreLoaded(application))
                    StaticFunctions.showPasswordDialogFragment(this, null);


            setContentView(R.layout.list_image_properties);

            // Set Toolbar as ActionBar
            final Toolbar toolbar = (Toolbar) findViewById(R.id.list_image_properties_toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            // The Up arrow is enabled only when not running on Android TV.
            if (!StaticFunctions.isAndroidTv(this))
                actionBar.setDisplayHomeAsUpEnabled(true);

            progressBar = (ProgressBar) findViewById(R.id.list_image_properties_progressbar);
            listView = (ListView) findViewById(R.id.list_image_properties_listview);

            aq = new AQuery(this);
            catalogItemGuid = getIntent().getExtras().getString(KEY_CATALOG_ITEM_GUID);

            // In multiple-choice mode the ListView tracks checked positions itself, and the click
            // handler reads them back rather than keeping its own set.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View itemView,
                                        final int row, final long id) {
                    final CheckBox check = (CheckBox) itemView.findViewById(R.id.list_image_properties_item_checkBox);
                    // check if any other item was checked
                    SparseBooleanArray checked = listView.getCheckedItemPositions();

                    boolean ischecked = false;
                    for (int i = 0; i < checked.size() && !ischecked; i++) {
                        ischecked = checked.valueAt(i);
                    }

                    // Counts only true values, because the sparse array can keep a position with a
                    // false value after it is unchecked; e.g. {2:true, 5:false} gives countChecked
                    // 1 and ischecked true.
                    int countChecked = 0;
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            countChecked++;
                            ischecked = true;
                        }
                    }
                    if (ischecked) {
                        listView.isItemChecked(row);
                        // The action mode starts only on the first checked row; later clicks just
                        // update its title with the current count.
                        if (mMode == null) {
                            mMode = startActionMode(new ModeCallback());
                        }
                        if (mMode != null)
                            mMode.setTitle(String.format(
                                    getString(R.string.title_image_properties_contextmenu),
                                    countChecked));
                    } else {
                        // Unchecking the last row ends the mode, and onDestroyActionMode then
                        // clears mMode.
                        if (mMode != null) {
                            mMode.finish();
                        }
                    }
                }
            });

            // Check whether we're recreating a previously destroyed instance
            if (savedInstanceState != null
                    && savedInstanceState.getSerializable(KEY_LIST_ITEMS) != null) {
                // Restore value of members from saved state
                listItems = (ArrayList<ListItemRecursive>) savedInstanceState
                        .getSerializable(KEY_LIST_ITEMS);
                // On recreation the saved list is rendered directly, with no network request.
                listItemRecursiveArrayAdapter = StaticFunctions.getListItemRecursiveArrayAdapter(this, listItems);
                listItemRecursiveArrayAdapter.setShowCheckbox(true);
                listView.setAdapter(listItemRecursiveArrayAdapter);
                // Scrolls back to the first row that was visible when the state was saved.
                listView.setSelection(savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION));
            } else {
                // Only a fresh start, or a saved state without a list, fetches from the server.
                loadListItems();
            }
        } catch (final Exception e) {
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Save the list items and the scroll position
        outState.putSerializable(KEY_LIST_ITEMS, listItems);
        // The scroll position is saved alongside the list so that onCreate can restore both
        // together.
        outState.putInt(KEY_FIRST_VISIBLE_POSITION, listView.getFirstVisiblePosition());

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_properties_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's Up button behaves the same as the back key.
                onBackPressed();
                return true;

            case R.id.btnAddImageProperty:
                // The dialog gets null arguments; its result comes back through
                // ImagePropertyDialogFragmentResult.
                imagePropertyDialogFragment = ImagePropertyDialogFragment.newInstance(null);
                final FragmentManager fm = getSupportFragmentManager();
                imagePropertyDialogFragment.show(fm, getString(R.string.button_add_text));
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Builds the request URL from the server URL and the catalog item GUID and shows the progress
     * bar while the request runs. The response handler is named by the string
     * "renderListItemsAjax", so that method's name and its (String, JSONArray, AjaxStatus)
     * signature must stay as they are.
     */
    private void loadListItems() {
        final String url = String.format(UrlConsts.GET_CATALOG_ITEM_IMAGE_PROPERTIES_URL, application.getServerUrl(), catalogItemGuid);
        AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class, url, "renderListItemsAjax",
                this);
        aq.progress(progressBar).ajax(cb);
    }

    /**
     * The status is checked first. A null JSON body returns early and leaves the current list on
     * screen; a successful response replaces listItems and installs a new adapter.
     */
    public void renderListItemsAjax(final String url, final JSONArray json, final AjaxStatus status) {
        StaticFunctions.checkAjaxStatus(this, status);

        if (json == null) {
            return;
        }
        try {
            listItems = StaticFunctions.convertImagePropertyRecursive(json);
            listItemRecursiveArrayAdapter = StaticFunctions.getListItemRecursiveArrayAdapter(this, listItems);
            listItemRecursiveArrayAdapter.setShowCheckbox(true);
            listView.setAdapter(listItemRecursiveArrayAdapter);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * implements the result from the image search and calls the webservice for adding the entry
     *
     * @param listItems the image properties selected in the dialog
     */
    @Override
    public void ImagePropertyDialogFragmentResult(final ArrayList<ListItemRecursive> listItems) {
        new ProcessMultipleListItemRecursive(UrlConsts.ADD_CATALOG_ITEM_DEFINITION_URL).execute(listItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is reapplied on every resume, since it is not kept after the activity has
        // been in the background.
        StaticFunctions.fullscreen(application, getWindow().getDecorView(), false);
    }

    @Override
    public void PasswordDialogFragmentListenerResult(final Boolean result, final Bundle bundle) {
        // without a valid password go back to the login
        if (!result) {
            // A rejected or missing password sends the user to the login, and this activity
            // finishes.
            StaticFunctions.gotoLogin(application);
            this.finish();
        }
    }

    /**
     * Drives the contextual menu that is shown while rows are checked; its only action deletes the
     * checked properties.
     */
    private final class ModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            MenuInflater i = getMenuInflater();
            i.inflate(R.menu.image_properties_contextmenu, menu);
            return true;
        }

        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Checked positions are indexes into the current adapter, read before mode.finish().
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            switch (item.getItemId()) {
                case R.id.btnDeleteImageProperty:

                    final String methodToCall = UrlConsts.DELETE_CATALOG_ITEM_DEFINITION_URL;
                    ArrayList<ListItemRecursive> items = new ArrayList<>();
                    for (int i = 0; i < checked.size(); i++) {
                        int pos = checked.keyAt(i);

                        // Entries whose value is false are skipped, so only rows still checked are
                        // deleted.
                        if (checked.get(pos)) {
                            // Adapter items are cursors, which are parsed back into
                            // ListItemRecursive so that the task can read each GUID.
                            MatrixCursor valueList = (MatrixCursor) listItemRecursiveArrayAdapter.getItem(pos);
                            ListItemRecursive checkedItem = StaticFunctions.parseImagePropertyRecursiveFromCursor(valueList);
                            items.add(checkedItem);
                        }
                    }
                    new ProcessMultipleListItemRecursive(methodToCall).execute(items);
                    // The task runs on its own; finishing the mode only closes the contextual menu
                    // and clears mMode.
                    mode.finish();
                    return true;
                default:
                    break;
            }
            return false;
        }

        public void onDestroyActionMode(final ActionMode mode) {
            // Clears the field only if the ending mode is the current one, so a newer mode is
            // never dropped.
            if (mode == mMode) {
                mMode = null;
            }
        }

    }

    /**
     * Sends one request for each given property. onPreExecute shows the progress bar,
     * doInBackground issues the requests, and onPostExecute on the UI thread reloads the list and
     * shows the last error, if any.
     */
    class ProcessMultipleListItemRecursive extends
            AsyncTask<ArrayList<ListItemRecursive>, Void, Boolean> {
        /**
         * Path segment placed between the server URL and the GUIDs, choosing whether the request
         * adds or deletes.
         */
        private String methodToCall;
        /** The last failed request's message, shown when the task ends. */
        private String errorText;

        ProcessMultipleListItemRecursive(final String methodToCall) {
            this.methodToCall = methodToCall;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(final ArrayList<ListItemRecursive>... listItemRecursiveCollection) {
            HttpResponse response;
            HttpClient httpclient;
            try {
                // If no client can be created, the task returns false with errorText still null,
                // so onPostExecute neither reloads the list nor shows a toast.
                httpclient = StaticFunctions.getHttpClient(application);
            } catch (final Exception e) {
                e.printStackTrace();
                return false;
            }
            for (final ArrayList<ListItemRecursive> listItemRecursive : listItemRecursiveCollection) {
                for (final ListItemRecursive item : listItemRecursive) {

                    final String url = String.format("%s/%s/%s/%s", application.getServerUrl(),
                            methodToCall, item.getGuid(), catalogItemGuid);
                    final HttpGet httpGet = new HttpGet(url);
                    // Asks the server to answer in XML.
                    httpGet.addHeader("Accept", "application/xml");

                    try {
                        response = httpclient.execute(httpGet);
                        StatusLine statusLine = response.getStatusLine();
                        int statuscode = statusLine.getStatusCode();

                        InputStream is;
                        XmlDom xml;
                        // A 200 response body is parsed as XML. Any other status stores an HTTP
                        // error text with the code and reason phrase, and each later failure
                        // overwrites errorText, so only the last one is shown.
                        if (statuscode == 200) {
                            is = response.getEntity().getContent();
                            xml = new XmlDom(is);
                            boolean result = xml.text().equals("OK");
                        } else {
                            errorText = getString(R.string.toast_error_http, statuscode, statusLine.getReasonPhrase());
                        }
                        // The rest of the body is read, so the connection is free for the next item.
                        EntityUtils.consume(response.getEntity());
                    } catch (final Exception e) {
                        // A failed item is printed and told when the task ends, and the loop
                        // continues with the next item.
                        e.printStackTrace();
                        errorText = getString(R.string.toast_error_network, e.getMessage());
                    }
                }
            }
            // Returns true even when some items failed, so the list is reloaded to show the
            // server's current state.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread, so the reload and the toast may touch views here.
            if (result)
                loadListItems();
            if (errorText != null)
                Toast.makeText(ImagePropertiesActivity.this, errorText, Toast.LENGTH_LONG).show();
        }
    }
}
