/*
 * Lets the user search the server for image properties by text, shows the JSON results as a
 * checkable list, and on OK passes the checked ones to the host activity. The host must implement
 * ImagePropertyDialogFragmentListener; onCreate checks this with a cast and throws if it doesn't.
 * The result list and its adapter are shared between the AJAX callback that fills them and the OK
 * handler that reads the checked positions.
 */
package ch.renvilia.idbrowser.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ListItemRecursiveArrayAdapter;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.consts.UrlConsts;
import ch.renvilia.idbrowser.data.ListItemRecursive;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ImagePropertyDialogFragment extends DialogFragment {
    private AQuery aq;
    private ArrayList<ListItemRecursive> listItems;
    private ListView listResult;
    /**
     * Replaced on each search result; the OK handler reads checked rows from it by position.
     */
    private ListItemRecursiveArrayAdapter listItemRecursiveArrayAdapter;


    private ImagePropertyDialogFragmentListener mCallback;
    private IDBrowserApplication application;


    /**
     * The given bundle becomes the fragment arguments; ImagePropertiesActivity passes null.
     */
    static ImagePropertyDialogFragment newInstance(final Bundle bundle) {
        final ImagePropertyDialogFragment f = new ImagePropertyDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aq = new AQuery(getActivity());
        application = (IDBrowserApplication) getActivity().getApplication();

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ImagePropertyDialogFragmentListener so we can send events to the
            // host
            mCallback = (ImagePropertyDialogFragmentListener) getActivity();
        } catch (final ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement ImagePropertyDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Inflated without a parent, because the AlertDialog built below takes the view through
        // setView.
        final View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.image_property_dialog, null);

        final EditText txtSearch = (EditText) view
                .findViewById(R.id.image_property_dialog_txtsearch);
        final Button btnSearch = (Button) view.findViewById(R.id.image_property_dialog_btnsearch);
        listResult = (ListView) view.findViewById(R.id.image_property_dialog_resultlist);
        final ProgressBar progressBar = (ProgressBar) view
                .findViewById(R.id.image_property_dialog_progressbar);

        // The ListView tracks the checked rows; the click handler only mirrors that state into the
        // row's visible checkbox.
        listResult.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView,
                                    final int row, final long id) {
                final CheckBox check = (CheckBox) itemView
                        .findViewById(R.id.list_image_properties_item_checkBox);
                // Sets the row's checkbox to match the list's checked state for that row.
                check.setChecked(listResult.isItemChecked(row));
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Example: searching "foo" requests <server>/api/Values/SearchImageProperties/foo.
                // The text is encoded as one path segment.
                final String url = String.format(
                        UrlConsts.SEARCH_IMAGE_PROPERTIES_URL,
                        application.getServerUrl(),
                        StaticFunctions.EncodeString(txtSearch.getText().toString()));
                // The response goes to loadSearchResults on this fragment, which is looked up by
                // that string, so renaming the method breaks the search.
                AjaxCallback<JSONArray> cb = StaticFunctions.getAjaxCallback(JSONArray.class,
                        url, "loadSearchResults", ImagePropertyDialogFragment.this
                );
                // The progress bar shows while the search request is running.
                aq.progress(progressBar).ajax(cb);
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_title_add_image_properties)
                .setView(view)
                .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Collects the rows whose checked value is still true, converting each
                        // adapter cursor back into a ListItemRecursive.
                        SparseBooleanArray checked = listResult.getCheckedItemPositions();
                        int pos;
                        ArrayList<ListItemRecursive> items = new ArrayList<>();
                        for (int i = 0; i < checked.size(); i++) {
                            pos = checked.keyAt(i);

                            if (checked.get(pos)) {
                                MatrixCursor valueList = (MatrixCursor) listItemRecursiveArrayAdapter.getItem(pos);
                                ListItemRecursive item = StaticFunctions
                                        .parseImagePropertyRecursiveFromCursor(valueList);
                                items.add(item);
                            }
                        }
                        // The result is passed even when it is empty; the host's task then sends
                        // no requests, returns true, and reloads its list.
                        mCallback.ImagePropertyDialogFragmentResult(items);
                        ImagePropertyDialogFragment.this.dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        ImagePropertyDialogFragment.this.dismiss();
                    }
                });
        return builder.create();

    }

    public void loadSearchResults(final String url, final JSONArray json, final AjaxStatus status) {
        // The status is checked against the application context. A null JSON body leaves the
        // previous results in place; a valid one replaces the list and installs a new checkbox
        // adapter.
        StaticFunctions.checkAjaxStatus(application, status);

        if (json == null) {
            return;
        }
        try {
            listItems = StaticFunctions.convertImagePropertyRecursive(json);
            listItemRecursiveArrayAdapter = StaticFunctions.getListItemRecursiveArrayAdapter(getActivity(),
                    listItems);
            listItemRecursiveArrayAdapter.setShowCheckbox(true);
            listResult.setAdapter(listItemRecursiveArrayAdapter);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }
}
