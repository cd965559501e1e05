/*
 * Dialog that asks for a new image property name and passes it to the hosting activity. onCreate
 * casts the activity to NewImagePropertyDialogFragmentListener, so a host that does not implement
 * it fails as soon as the fragment is created. The OK button hands the typed text to the listener
 * and dismisses, while Cancel only dismisses. loadSearchResults takes an AJAX JSON result,
 * converts it into recursive list items and shows them with checkboxes in listResult.
 */
package ch.renvilia.idbrowser.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ListItemRecursiveArrayAdapter;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.data.ListItemRecursive;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NewImagePropertyDialogFragment extends DialogFragment {
    private NewImagePropertyDialogFragmentListener mCallback;

    private IDBrowserApplication application;

    private ArrayList<ListItemRecursive> listItems;
    private ListView listResult;
    private ListItemRecursiveArrayAdapter listItemRecursiveArrayAdapter;

    /**
     * Arguments are stored with setArguments so they are kept when the fragment is recreated.
     */
    static NewImagePropertyDialogFragment newInstance(Bundle args) {
        NewImagePropertyDialogFragment f = new NewImagePropertyDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (IDBrowserApplication) getActivity().getApplication();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (NewImagePropertyDialogFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement NewImagePropertyDialogFragmentListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater childInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because AlertDialog supplies the container for the view.
        View view = childInflater.inflate(R.layout.new_image_property_dialog, null);

        final EditText txtPropertyName = (EditText) view.findViewById(R.id.new_image_property_dialog_txtpropertyname);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_new_image_property)
                .setView(view)
                .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed as typed, with no trimming and no check for an empty
                        // name.
                        String value = txtPropertyName.getText().toString();
                        NewImagePropertyDialogFragment.this.mCallback.NewImagePropertyDialogFragmentResult(value);
                        NewImagePropertyDialogFragment.this.dismiss();
                    }
                }
                )
                .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NewImagePropertyDialogFragment.this.dismiss();
                    }
                }
                )
                .create();
    }

    /**
     * checkAjaxStatus runs first on every call, and a null json, as after an AJAX error, then
     * leaves the list unchanged. A JSONException during conversion is printed, and both listItems
     * and the adapter keep their earlier values.
     */
    public void loadSearchResults(String query, JSONArray json, AjaxStatus status)
    {
        StaticFunctions.checkAjaxStatus(this.application, status);
        // in case of an ajax error, exit here
        if(json == null){
            return;
        }

        try {
            this.listItems = StaticFunctions.convertImagePropertyRecursive(json);

            this.listItemRecursiveArrayAdapter = StaticFunctions.getListItemRecursiveArrayAdapter(getActivity(), this.listItems);
            // Checkboxes are switched on before the adapter is attached to the list.
            this.listItemRecursiveArrayAdapter.setShowCheckbox(true);

            this.listResult.setAdapter(this.listItemRecursiveArrayAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
