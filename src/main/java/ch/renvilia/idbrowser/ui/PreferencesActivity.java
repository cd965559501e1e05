/*
 * Builds the settings screen from the XML preference resource and offers a file picker that opens
 * in the app's external files folder. When a file is chosen, the dialog closes first and then its
 * absolute path goes to the caller's callback.
 */
package ch.renvilia.idbrowser.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.callback.PreferencesActivityCallback;

import java.io.File;

/**
 * The settings screen: every setting that the login screen does not set, and the certificates.
 */
public class PreferencesActivity extends PreferenceActivity {

    /**
     * Silences the warning for addPreferencesFromResource, which is deprecated on
     * PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Lets the user pick a file in the app's storage and hands its path to the callback.
     */
    public void showFilePickerDialog(final PreferencesActivityCallback callback) {
        FileChooserDialog dialog = new FileChooserDialog(this);
        dialog.loadFolder(getExternalFilesDir(null).getAbsolutePath());
        dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
            public void onFileSelected(Dialog source, File file) {
                source.dismiss();
                callback.FilePickerDialogResult(file.getAbsolutePath());
            }

            // The folder-and-name overload only closes the dialog, so the callback is never called
            // for it.
            public void onFileSelected(Dialog source, File folder, String name) {
                source.dismiss();
            }
        });
        dialog.show();
    }
}
