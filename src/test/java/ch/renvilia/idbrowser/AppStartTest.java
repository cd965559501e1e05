/*
 * Checks that the application's start-up ran to its end, with crash reporting initialised, the
 * AQuery cache directory set and the Webservice mode read, and then builds LoginActivity through
 * its whole lifecycle to check the fields and buttons the user sees first.
 */
package ch.renvilia.idbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.ui.LoginActivity;

import com.androidquery.util.AQUtility;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts: the manifest's Application runs its whole onCreate and LoginActivity shows the
 * server URL field and the login and open-database buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void loginActivityOpensThroughTheApplication() {
        IDBrowserApplication application = (IDBrowserApplication) RuntimeEnvironment.getApplication();
        assertTrue(ACRA.isInitialised());
        // set after ACRA.init, then the mode is read last: onCreate ran to its end
        assertEquals(application.getCacheDir(), AQUtility.getCacheDir(application));
        assertSame(Mode.Webservice, application.getMode());

        // setup() runs create, start, resume and makes the window visible, so the views are
        // attached and isShown() can return true.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        EditText serverUrl = activity.findViewById(R.id.login_edittext_serverurl);
        // A fresh Robolectric environment has no saved preferences, so the field shows the store's
        // default URL.
        assertEquals(PrefStore.DEFAULT_PREF_SERVERURL, serverUrl.getText().toString());
        assertEquals(View.VISIBLE, serverUrl.getVisibility());
        Button login = activity.findViewById(R.id.login_button_login);
        // The button labels are compared with literal English texts, so this depends on the
        // default-locale strings.
        assertEquals("Login", login.getText().toString());
        assertTrue(login.isShown());
        Button openDatabase = activity.findViewById(R.id.login_button_opendatabase);
        assertEquals("Open database", openDatabase.getText().toString());
        assertTrue(openDatabase.isShown());
    }
}
