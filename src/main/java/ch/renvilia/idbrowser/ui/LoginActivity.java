/*
 * Login screen that lets the user reach images either through a web service or through a pair of
 * local database files. onCreate fills the fields from values held by the application object, and
 * both onCreate and onResume call checkCertStorePassword, which unloads any key store and restores
 * a saved password. The login button loads the key store with the typed password, then sets the
 * server URL and the Webservice mode before opening ListImagesActivity. The database button runs
 * InitDatabaseAsync, which opens the main database off the UI thread and records the database mode
 * and paths only on success. The two picker buttons chain a storage volume list into a file
 * chooser that writes the picked path into a text field.
 */
package ch.renvilia.idbrowser.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class LoginActivity extends AppCompatActivity {

    /**
     * Marker that InitDatabaseAsync.doInBackground returns when an SQLite error message contains
     * this text; onPostExecute compares the result against it to choose the read-only toast over
     * the generic one.
     */
    private final static String DB_READONLY = "read-only";

    private Button btnLogin;
    private Button btnOpenDatabase;
    private ImageButton btnSelectMainDatabase;
    private ImageButton btnSelectThumbsDatabase;
    private EditText txtServerUrl;
    private EditText txtCertStorePassword;
    private CheckBox chkSaveCertStorePassword;
    private EditText txtMainDatabaseLocation;
    private EditText txtThumbsDatabaseLocation;
    private IDBrowserApplication application;
    private ProgressBar progressBar;

    private TextView txtAndroid10Info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.login);
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        this.setSupportActionBar(toolbar);

        this.application = (IDBrowserApplication) this.getApplication();

        this.btnLogin = (Button) this.findViewById(R.id.login_button_login);
        this.btnOpenDatabase = (Button) this.findViewById(R.id.login_button_opendatabase);
        this.btnSelectMainDatabase = (ImageButton) this.findViewById(R.id.login_button_selectmaindatabase);
        this.btnSelectThumbsDatabase = (ImageButton) this.findViewById(R.id.login_button_selectthumbsdatabase);
        this.txtServerUrl = (EditText) this.findViewById(R.id.login_edittext_serverurl);
        this.txtCertStorePassword = (EditText) this.findViewById(R.id.login_edittext_certstorepassword);
        this.chkSaveCertStorePassword = (CheckBox) this.findViewById(R.id.login_checkbox_savecertstorepassword);
        this.txtMainDatabaseLocation = (EditText) this.findViewById(R.id.login_edittext_maindatabase);
        this.txtThumbsDatabaseLocation = (EditText) this.findViewById(R.id.login_edittext_thumbsdatabase);

        this.txtAndroid10Info = (TextView)this.findViewById(R.id.login_android10_info);

        // getServerUrl can be null when no URL is held, and the field is then left empty instead
        // of calling toString on null.
        if (this.application.getServerUrl() != null) {
            this.txtServerUrl.setText(this.application.getServerUrl().toString());
        }
        this.txtMainDatabaseLocation.setText(this.application.getMainDatabaseLocation());
        this.txtThumbsDatabaseLocation.setText(this.application.getThumbsDatabaseLocation());

        this.progressBar = (ProgressBar) this.findViewById(R.id.login_progressbar);

        checkCertStorePassword();

        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String pwd = LoginActivity.this.txtCertStorePassword.getText().toString();

                // The preference is written before the key store is tried, so it follows the
                // checkbox even when loading then fails.
                if (LoginActivity.this.chkSaveCertStorePassword.isChecked()) {
                    PrefStore.setCertStorePassword(LoginActivity.this, pwd);
                } else {
                    PrefStore.setCertStorePassword(LoginActivity.this, null);
                }

                // Any exception from loadKeyStore is reported to ACRA and shown as the
                // wrong-password hint; returning here leaves the server URL and mode unchanged.
                try{
                    LoginActivity.this.application.loadKeyStore(pwd);
                } catch(Exception ex){
                    ACRA.getErrorReporter().handleException(ex);
                    ex.printStackTrace();

                    Toast.makeText(LoginActivity.this, R.string.hint_login_wrongpassword, Toast.LENGTH_LONG).show();
                    return;
                }

                // setServerUrl parses the text, and any exception ends the click with a toast
                // after the key store has already been loaded.
                try {
                    LoginActivity.this.application.setServerUrl(LoginActivity.this.txtServerUrl.getText().toString());
                } catch (Exception ex) {
                    ACRA.getErrorReporter().handleException(ex);

                    Toast.makeText(LoginActivity.this, R.string.toast_error_parsing_url, Toast.LENGTH_LONG).show();
                    return;
                }
                // The mode is set only after both steps have passed, just before
                // ListImagesActivity starts.
                LoginActivity.this.application.setMode(Mode.Webservice);

                Intent myIntent = new Intent(LoginActivity.this, ListImagesActivity.class);
                LoginActivity.this.startActivity(myIntent);

            }
        });

        this.btnOpenDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both paths must be non-empty, but only the main path is handed to the task; the
                // thumbs path is read again from its field in onPostExecute.
                if (LoginActivity.this.txtMainDatabaseLocation.getText().toString().equals("") || LoginActivity.this.txtThumbsDatabaseLocation.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, R.string.hint_please_set_database_path, Toast.LENGTH_LONG).show();
                } else {
                    // An AsyncTask instance can run only once, so each click creates a new one.
                    LoginActivity.InitDatabaseAsync initDatabaseAsync = new LoginActivity.InitDatabaseAsync();
                    initDatabaseAsync.execute(LoginActivity.this.txtMainDatabaseLocation.getText().toString());
                }
            }
        });

        this.btnSelectMainDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exceptions while building the dialogs are reported to ACRA and otherwise
                    // ignored, leaving the field unchanged.
                    setDatabasePath(LoginActivity.this.txtMainDatabaseLocation);
                } catch(Exception ex){
                    ACRA.getErrorReporter().handleException(ex);
                }
            }
        });

        this.btnSelectThumbsDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setDatabasePath(LoginActivity.this.txtThumbsDatabaseLocation);
                } catch(Exception ex){
                    ACRA.getErrorReporter().handleException(ex);
                }
            }
        });
    }

    /**
     * Two-step picker: a storage volume list, then a file chooser opened at the chosen volume;
     * only a picked file writes its path into editText.
     */
    private void setDatabasePath(final EditText editText) {
        final FileChooserDialog.OnFileSelectedListener listener = new FileChooserDialog.OnFileSelectedListener() {
            public void onFileSelected(Dialog source, File file) {
                source.hide();
                source.dismiss();

                editText.setText(file.toString());
            }
            // The folder-and-name variant only closes the chooser, so the field keeps its old
            // text.
            public void onFileSelected(Dialog source, File folder, String name) {
                source.hide();
                source.dismiss();
            }
        };

        // Index i is a position in the list that showStorageSelectorDialog built, which leaves out
        // unavailable volumes, so the path is read from the tapped row.
        this.showStorageSelectorDialog((di, i) -> {
            di.dismiss();
            showFileChooserDialog(((AlertDialog) di).getListView().getItemAtPosition(i).toString(), listener);
        });
    }
    /**
     * Lists the app-specific external files directory of each available volume, for example two
     * rows for internal storage plus a mounted SD card. Row 0 is preselected, and a tap calls
     * clickListener, which both picks the volume and moves on; with no available volume the list
     * is empty and only Cancel remains.
     */
    private void showStorageSelectorDialog(DialogInterface.OnClickListener clickListener){
        // One entry per storage volume, with the primary volume first.
        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(this, null);

        final List<String> list = new ArrayList<>();
        for (File externalFilesDir : externalFilesDirs) {
            // An unmounted or unavailable volume has a null entry.
            if (externalFilesDir != null) {
                list.add(externalFilesDir.getPath());
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(list.toArray(new CharSequence[list.size()]), 0, clickListener);
        builder.setNegativeButton("Cancel", null);
        builder.setTitle("Which one?");
        builder.show();
    }
    /**
     * Opens the chooser at initDirectory and forwards its selections to listener.
     */
    private void showFileChooserDialog(String initDirectory, FileChooserDialog.OnFileSelectedListener listener){
        FileChooserDialog dialog = new FileChooserDialog(this);
        dialog.loadFolder(initDirectory);

        dialog.addListener(listener);
        dialog.show();
    }

    /**
     * Unloads the key store, clears the field and checkbox, then refills both only when a non-null
     * password is stored, so the checkbox reflects whether a password is saved.
     */
    private void checkCertStorePassword() {
        this.application.unloadKeyStore();

        this.txtCertStorePassword.setText("");
        this.chkSaveCertStorePassword.setChecked(false);

        // restore a stored password, if there is one
        if (PrefStore.isCertStorePasswordSet(this)) {
            String pwd = PrefStore.getCertStorePassword(this);

            // A null value read back leaves the field empty and the box unchecked.
            if (pwd != null) {
                this.txtCertStorePassword.setText(pwd);
                this.chkSaveCertStorePassword.setChecked(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the Android key store in use, the password field and checkbox are hidden and focus
        // moves from the server URL straight to the login button; otherwise the password field is
        // linked in between.
        if (StaticFunctions.useAndroidKeyStore(this)) {
            this.txtCertStorePassword.setVisibility(View.GONE);
            this.chkSaveCertStorePassword.setVisibility(View.GONE);

            this.txtServerUrl.setNextFocusDownId(R.id.login_button_login);
            this.btnLogin.setNextFocusUpId(R.id.login_edittext_serverurl);
        } else {
            this.txtCertStorePassword.setVisibility(View.VISIBLE);
            this.chkSaveCertStorePassword.setVisibility(View.VISIBLE);

            this.txtServerUrl.setNextFocusDownId(R.id.login_edittext_certstorepassword);
            this.btnLogin.setNextFocusUpId(R.id.login_edittext_certstorepassword);
        }

        // Runs on each resume as well as in onCreate, so a key store loaded before leaving this
        // screen is unloaded on return.
        checkCertStorePassword();

        StaticFunctions.fullscreen(this.application, getWindow().getDecorView(), false);
    }

    // toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.mainmenu, menu);

        // The new image property action from the shared menu is hidden on this screen.
        MenuItem mi = menu.findItem(R.id.btnNewImageProperty);
        mi.setVisible(false);

        // fullscreen button only for Android 4.4+ and not on an android TV
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || StaticFunctions.isAndroidTv(this)) {
            MenuItem miFullscreen = menu.findItem(R.id.btnFullscreen);
            miFullscreen.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id returns false so default handling applies.
        switch(item.getItemId()){
            case android.R.id.home: {
                this.onBackPressed();
                return true;
            }
            case R.id.btnFullscreen: {
                StaticFunctions.fullscreen(application, getWindow().getDecorView(), true);
                return true;
            }
            case R.id.btnPreferences: {
                Intent intent = new Intent(this.getBaseContext(), PreferencesActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.btnDonate: {
                Intent intent = new Intent(this, DonateActivity.class);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Result contract: null means the database opened, DB_READONLY means an SQLite read-only
     * error, and any other string is the text of another exception.
     */
    class InitDatabaseAsync extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoginActivity.this.progressBar.setVisibility(View.VISIBLE);
            // FLAG_NOT_TOUCHABLE blocks touches on the window while the database opens, so no
            // button can start a second task; onPostExecute clears it.
            LoginActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // getInstance receives the activity and the main database path, and init then
                // reads the app resources.
                DatabaseHandler.getInstance(LoginActivity.this, params[0]).init(LoginActivity.this.getResources());

                return null;
            } catch (SQLiteException e) {
                // Read-only errors are told apart only by their message text, and they skip the
                // ACRA report.
                if (e.getMessage().contains(LoginActivity.DB_READONLY)) {
                    return LoginActivity.DB_READONLY;
                } else {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();

                    return e.toString();
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();

                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Touch input and the progress bar are restored first, whatever the outcome.
            LoginActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            LoginActivity.this.progressBar.setVisibility(View.GONE);

            if (result != null && result.equals(LoginActivity.DB_READONLY)) {
                Toast.makeText(LoginActivity.this, R.string.toast_error_database_read_only, Toast.LENGTH_LONG).show();
            } else if (result != null) {
                Toast.makeText(LoginActivity.this, R.string.toast_error_opening_database, Toast.LENGTH_LONG).show();
            } else {
                try {
                    // An empty server URL is accepted in database mode and leaves the held URL as
                    // it is; a non-empty one that fails to parse stops the switch before the mode
                    // changes.
                    if (!LoginActivity.this.txtServerUrl.getText().toString().equals("")) {
                        LoginActivity.this.application.setServerUrl(LoginActivity.this.txtServerUrl.getText().toString());
                    }
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);

                    Toast.makeText(LoginActivity.this, R.string.toast_error_parsing_url, Toast.LENGTH_LONG).show();
                    return;
                }
                // Mode and both paths are stored only after the database opened and the URL step
                // passed.
                LoginActivity.this.application.setMode(Mode.Database);
                LoginActivity.this.application.setMainDatabaseLocation(LoginActivity.this.txtMainDatabaseLocation.getText().toString());
                LoginActivity.this.application.setThumbsDatabaseLocation(LoginActivity.this.txtThumbsDatabaseLocation.getText().toString());

                Intent myIntent = new Intent(LoginActivity.this, ListImagesActivity.class);
                LoginActivity.this.startActivity(myIntent);
            }
        }
    }
}
