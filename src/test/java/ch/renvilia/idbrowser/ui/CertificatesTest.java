/*
 * Makes a throwaway CA, a server key store and a client key store with the JDK's keytool once for
 * the whole class. It then drives the real certificate preference dialogs, the key store that the
 * application loads, the password prompts on the login and list screens, and logins to a local
 * catalog web service over HTTP and over HTTPS. The helpers type into the dialogs' fields and
 * press OK, the way a user would. The certificate folder and the catalog are static and shared by
 * all tests; a test that starts a server keeps it in the server field so that stopServer can stop
 * it.
 */
package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.Screens.clickOk;
import static ch.renvilia.idbrowser.ui.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;
import ch.renvilia.idbrowser.preferences.CertificatePreference;
import ch.renvilia.idbrowser.preferences.PrefStore;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.CatalogWebService;

/**
 * Certificates kept from the preferences screen, and the login to the catalog web
 * service over HTTP and over HTTPS with a client certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {

    /**
     * The password of the application's own local key store, which the preference dialogs write
     * and the login screen opens.
     */
    private static final String STORE_PASSWORD = "store-secret";
    /**
     * The password of client.p12; the preference dialog needs it to read the client key.
     */
    private static final String CLIENT_PASSWORD = "client-secret";
    /**
     * The password of ca.p12, server.p12 and trust.p12.
     */
    private static final String SERVER_PASSWORD = "server-secret";
    /**
     * keytool runs with this folder as its working directory, so its file arguments are relative
     * to it.
     */
    private static File certs;
    private static TestCatalog catalog;

    /**
     * Only the tests that start a web service set this field; it stays null in the others.
     */
    private CatalogWebService server;

    /** A CA, and a server and a client certificate signed by it, made with the JDK's keytool. */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        catalog = TestCatalog.build();
        certs = Files.createTempDirectory("certs").toFile();
        // The bc:c extension makes the certificate a CA certificate, so keytool can sign the two
        // requests below with it.
        keytool(SERVER_PASSWORD, "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12");
        keytool(SERVER_PASSWORD, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.crt");
        // trust.p12 holds only the CA certificate; the HTTPS server gets it as its trust store and
        // so accepts client certificates signed by this CA.
        keytool(SERVER_PASSWORD, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.crt", "-keystore", "trust.p12");
        // For server and then client: a key pair, a signing request, a certificate signed by the
        // CA, and both certificates imported back into the owner's store.
        for (String name : new String[]{"server", "client"}) {
            String password = name.equals("client") ? CLIENT_PASSWORD : SERVER_PASSWORD;
            keytool(password, "-genkeypair", "-alias", name, "-dname", "CN=" + name, "-keystore", name + ".p12");
            keytool(password, "-certreq", "-alias", name, "-keystore", name + ".p12", "-file", name + ".csr");
            keytool(SERVER_PASSWORD, "-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", name + ".csr",
                    "-outfile", name + ".crt", "-ext", "san=ip:127.0.0.1,dns:localhost");
            // The CA certificate must be in the store before the signed reply is imported, or
            // keytool cannot build the chain that replaces the self-signed entry.
            keytool(password, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.crt", "-keystore", name + ".p12");
            keytool(password, "-importcert", "-alias", name, "-file", name + ".crt", "-keystore", name + ".p12");
        }
    }

    /**
     * Runs the JDK's keytool on a PKCS12 store with the given password, inside the certificate
     * folder, and fails the test with keytool's combined output when the exit code is not 0.
     */
    private static void keytool(String password, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-storetype", "PKCS12", "-storepass", password));
        command.addAll(Arrays.asList(args));
        // The extra options are added only when -genkeypair is the first argument, so callers must
        // put the command first.
        if (args[0].equals("-genkeypair")) {
            // The keys are 2048-bit RSA and valid for 2 days, which is enough for one test run.
            command.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-validity", "2"));
        }
        Process process = new ProcessBuilder(command).directory(certs).redirectErrorStream(true).start();
        // The output is read before waitFor, so a full output pipe cannot block keytool.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void storeAndDeleteCertificatesInPreferences() throws Exception {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        String client = new File(certs, "client.p12").getPath();
        String ca = new File(certs, "ca.crt").getPath();

        // Each of the failing cases shows its own toast and leaves the path preference unset:
        // first an empty path, then the client store with a wrong password.
        setCertificate(activity, "client_certificate_path", "", CLIENT_PASSWORD, STORE_PASSWORD);
        assertEquals(activity.getString(R.string.toast_error_setcertificate), ShadowToast.getTextOfLatestToast());
        setCertificate(activity, "client_certificate_path", client, "wrong", STORE_PASSWORD);
        assertEquals(activity.getString(R.string.hint_wrong_client_certificate_password), ShadowToast.getTextOfLatestToast());
        assertNull(PrefStore.getClientCertificatePath(activity));

        // With both passwords right, the dialog keeps the path and writes the client key into the
        // local key store.
        setCertificate(activity, "client_certificate_path", client, CLIENT_PASSWORD, STORE_PASSWORD);
        assertEquals(client, PrefStore.getClientCertificatePath(activity));
        // The CA file has no password of its own; the store password "another" does not open the
        // store the client step made, so this is refused.
        setCertificate(activity, "ca_certificate_path", ca, "", "another");
        assertEquals(activity.getString(R.string.hint_wrong_local_keystore_password), ShadowToast.getTextOfLatestToast());
        assertNull(PrefStore.getCaCertificatePath(activity));
        setCertificate(activity, "ca_certificate_path", ca, "", STORE_PASSWORD);
        assertEquals(ca, PrefStore.getCaCertificatePath(activity));

        IDBrowserApplication application = (IDBrowserApplication) activity.getApplication();
        // Loading with the store password shows what the dialogs wrote: the client as a key entry
        // and the CA as a certificate entry, under the aliases from the string resources.
        application.loadKeyStore(STORE_PASSWORD);
        KeyStore keyStore = application.getKeyStoreContainer().getKeyStore();
        assertTrue(keyStore.isKeyEntry(activity.getString(R.string.client_certificate_alias)));
        assertTrue(keyStore.isCertificateEntry(activity.getString(R.string.ca_certificate_alias)));

        // A stored certificate's dialog confirms the deletion of the store.
        clickOk(openDialog(activity, "client_certificate_path"));
        assertNull(PrefStore.getClientCertificatePath(activity));
        assertNull(PrefStore.getCaCertificatePath(activity));
        application.loadKeyStore(STORE_PASSWORD);
        assertNull(application.getKeyStoreContainer());
    }

    @Test
    public void loginOverHttpWithoutCertificates() throws Exception {
        server = CatalogWebService.start(catalog.mainDb, catalog.thumbsDb, catalog.photos);
        // The store password is empty because no certificates were stored in this test.
        assertPropertiesListed(login(server.url(), ""));
    }

    @Test
    public void loginOverHttpsWithClientCertificate() throws Exception {
        // The server presents server.p12 and checks client certificates against trust.p12.
        server = CatalogWebService.startSecure(catalog.mainDb, catalog.thumbsDb, catalog.photos, new File(certs, "server.p12"),
                SERVER_PASSWORD.toCharArray(), new File(certs, "trust.p12"));
        // The app store then holds the client key to present and the CA to trust the server's
        // certificate.
        storeCertificates();
        assertPropertiesListed(login(server.url(), STORE_PASSWORD));
    }

    @Test
    public void loginWithWrongStorePasswordStaysOnLoginScreen() throws Exception {
        // Certificates are stored, so the login must open the key store, and the wrong password
        // fails that step before any server is needed.
        storeCertificates();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_certstorepassword)).setText("wrong");
        // The failed load is handed to crash reporting, whose toast waits on its own looper for
        // Robolectric's clock: let the clock run while the click is handled.
        AtomicBoolean clicked = new AtomicBoolean();
        // This thread moves the fake clock every 10 ms of real time until the click handler
        // returns, so the crash report's toast wait can end.
        Thread clock = new Thread(() -> {
            while (!clicked.get()) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        // performClick runs the handler, crash report included, on the test thread, so the flag is
        // set only after it has returned.
        login.findViewById(R.id.login_button_login).performClick();
        clicked.set(true);
        // The clock thread is joined before idling, so the clock stops moving before the toast is
        // read.
        clock.join();
        idle();
        assertEquals(login.getString(R.string.hint_login_wrongpassword), ShadowToast.getTextOfLatestToast());
        // Only the crash report dialog opens, not the list.
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(ListImagesActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void listAsksForStorePasswordWhenKeyStoreNotLoaded() throws Exception {
        // The certificates are stored but no login opens them, so the application has no key store
        // loaded while its URL and mode are set directly, as if the list opened without a login.
        storeCertificates();
        server = CatalogWebService.start(catalog.mainDb, catalog.thumbsDb, catalog.photos);
        IDBrowserApplication application = (IDBrowserApplication) RuntimeEnvironment.getApplication();
        application.setServerUrl(server.url());
        application.setMode(Mode.Webservice);

        // Cancel goes back to the login screen.
        ListImagesActivity list = Robolectric.buildActivity(ListImagesActivity.class).setup().get();
        AlertDialog dialog = passwordDialog(list);
        // Cancel on the password dialog starts the login screen and finishes the list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());

        // A wrong password keeps the dialog open, the right one loads the key store.
        list = Robolectric.buildActivity(ListImagesActivity.class).setup().get();
        dialog = passwordDialog(list);
        ((EditText) dialog.findViewById(R.id.login_edittext_certstorepassword)).setText("wrong");
        clickOk(dialog);
        // A wrong password leaves the dialog showing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.login_edittext_certstorepassword)).setText(STORE_PASSWORD);
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        // The right password closes the dialog, loads the key store into the application and keeps
        // the list open.
        assertNotNull(application.getKeyStoreContainer());
        assertFalse(list.isFinishing());
    }

    @Test
    public void storePasswordSavedAndRestoredWithCheckbox() {
        // The controller is kept so the activity can be paused and resumed.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        EditText password = login.findViewById(R.id.login_edittext_certstorepassword);
        CheckBox save = login.findViewById(R.id.login_checkbox_savecertstorepassword);
        password.setText(STORE_PASSWORD);
        save.setChecked(true);
        // The login click stores or clears the saved password according to the checkbox; what the
        // login itself does afterwards is not checked.
        login.findViewById(R.id.login_button_login).performClick();
        // After a pause and resume, the fields show the saved state: the password and the ticked
        // box.
        controller.pause().resume();
        assertEquals(STORE_PASSWORD, password.getText().toString());
        assertTrue(save.isChecked());

        save.setChecked(false);
        login.findViewById(R.id.login_button_login).performClick();
        controller.pause().resume();
        // After unticking the box and clicking again, no password is saved, so the resumed field
        // is empty.
        assertEquals("", password.getText().toString());
        assertFalse(save.isChecked());
    }

    /********************************************************************************************/

    private void storeCertificates() {
        // The client goes first because it creates the store; the CA step then needs the same
        // store password to add to it. Only the CA path is asserted, since it is saved last.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        setCertificate(activity, "client_certificate_path", new File(certs, "client.p12").getPath(), CLIENT_PASSWORD, STORE_PASSWORD);
        setCertificate(activity, "ca_certificate_path", new File(certs, "ca.crt").getPath(), "", STORE_PASSWORD);
        assertNotNull(PrefStore.getCaCertificatePath(activity));
    }

    private static Dialog openDialog(PreferencesActivity activity, String key) {
        // The key must name a CertificatePreference on the screen, or the cast fails.
        CertificatePreference preference = (CertificatePreference) activity.findPreference(key);
        preference.performClick(activity.getPreferenceScreen());
        // Idling lets the click's dialog show before it is returned.
        idle();
        return preference.getDialog();
    }

    /**
     * Opens the certificate dialog for the key, fills in the certificate path, the certificate
     * password and the store password, then presses OK; the outcome is read from toasts and
     * preferences.
     */
    private static void setCertificate(PreferencesActivity activity, String key, String path, String password, String storePassword) {
        Dialog dialog = openDialog(activity, key);
        ((EditText) dialog.findViewById(R.id.certificatepreference_edittext_certpath)).setText(path);
        ((EditText) dialog.findViewById(R.id.certificatepreference_edittext_certpassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.certificatepreference_edittext_certstorepassword)).setText(storePassword);
        clickOk(dialog);
    }

    private static AlertDialog passwordDialog(ListImagesActivity list) {
        // Idling commits the fragment transaction first, so the dialog fragment can be found by
        // its tag.
        idle();
        DialogFragment fragment = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("PasswordDialogFragment");
        return (AlertDialog) fragment.getDialog();
    }

    /** Logs in on the login screen and opens the list it starts. */
    private static ListImagesActivity login(String url, String storePassword) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_serverurl)).setText(url);
        ((EditText) login.findViewById(R.id.login_edittext_certstorepassword)).setText(storePassword);
        login.findViewById(R.id.login_button_login).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(ListImagesActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ListImagesActivity.class, started).setup().get();
    }

    /** The categories of the sample catalog arrive from the web service. */
    private static void assertPropertiesListed(ListImagesActivity list) throws InterruptedException {
        RecyclerView view = list.findViewById(R.id.list_images_listview);
        // The list fills only once the web service has answered.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getItemCount() > 0);
        // No toast may appear during the load; an error toast would mean the service call failed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls every 20 ms, running pending work between checks, and fails with "timed out" after 20
     * seconds of real time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
