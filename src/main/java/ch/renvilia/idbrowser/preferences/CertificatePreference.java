/*
 * A dialog preference that either imports a certificate into a key store or deletes it, depending
 * on whether a path is already saved under its preference key. The constructor reads the
 * certificate alias from XML and links the preference to its hosting PreferencesActivity. When the
 * dialog opens, onBindDialogView runs the saved-path check to show either entry fields or a delete
 * notice. When the user confirms, onDialogClosed runs the same check to decide between import and
 * delete. The file picker button hands off to the activity, which later calls
 * FilePickerDialogResult to fill in the path field. Whether a separate key store password is
 * requested depends on StaticFunctions.useAndroidKeyStore.
 */
package ch.renvilia.idbrowser.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.callback.PreferencesActivityCallback;
import ch.renvilia.idbrowser.exceptions.WrongClientCertificatePasswordException;
import ch.renvilia.idbrowser.exceptions.WrongLocalKeystorePasswordException;
import ch.renvilia.idbrowser.ui.PreferencesActivity;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.acra.ACRA;

/**
 * The CertificatePreference class represents a custom preference class for
 * storing certificates.
 * 
 */
public class CertificatePreference extends DialogPreference implements
		PreferencesActivityCallback {

	/**
	 * Alias under which the certificate is saved to and deleted from the key store, read from the
	 * certname XML attribute.
	 */
	private String certname;
	private Context context;
	private EditText certPathEditText;
	private EditText certPasswordEditText;
	private EditText certStorePasswordEditText;
	private ImageButton btnSelectCertPath;
	private TextView infoTextView;
	private PreferencesActivity preferencesActivity;
	private View viewLine1;
	private CheckBox saveCertStorePasswordCheckBox;

	public CertificatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.CertificatePreference);
		// The result is later compared with the client certificate alias string.
		certname = arr.getString(R.styleable.CertificatePreference_certname);
		arr.recycle();

		// This cast requires that the preference is inflated inside a PreferencesActivity; any
		// other host context throws ClassCastException here.
		this.preferencesActivity = ((PreferencesActivity) context);

		this.setDialogLayoutResource(R.layout.certificatepreference);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		certPathEditText = (EditText) view.findViewById(R.id.certificatepreference_edittext_certpath);
		certPasswordEditText = (EditText) view.findViewById(R.id.certificatepreference_edittext_certpassword);
		certStorePasswordEditText = (EditText) view.findViewById(R.id.certificatepreference_edittext_certstorepassword);
		btnSelectCertPath = (ImageButton) view.findViewById(R.id.certificatepreference_button_selectcertpath);
		infoTextView = (TextView) view.findViewById(R.id.certificatepreference_textview_info);
		saveCertStorePasswordCheckBox = (CheckBox) view.findViewById(R.id.certificatepreference_checkbox_savecertstorepassword);
		viewLine1 = view.findViewById(R.id.certificatepreference_view_line1);

		// The chosen path comes back later through FilePickerDialogResult, not through this
		// listener.
		btnSelectCertPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				preferencesActivity.showFilePickerDialog(CertificatePreference.this);
			}
		});

		// A null saved path means nothing has been imported yet, so the import fields are shown;
		// otherwise only the info text is shown, and confirming the dialog deletes.
		if (PrefStore.getStringPref(preferencesActivity, getKey()) == null) {
			certPathEditText.setVisibility(View.VISIBLE);
			certPasswordEditText.setVisibility(View.VISIBLE);
			certStorePasswordEditText.setVisibility(View.VISIBLE);
			saveCertStorePasswordCheckBox.setVisibility(View.VISIBLE);
			viewLine1.setVisibility(View.VISIBLE);
			btnSelectCertPath.setVisibility(View.VISIBLE);
			infoTextView.setVisibility(View.GONE);
		} else {
			certPathEditText.setVisibility(View.GONE);
			certPasswordEditText.setVisibility(View.GONE);
			certStorePasswordEditText.setVisibility(View.GONE);
			saveCertStorePasswordCheckBox.setVisibility(View.GONE);
			viewLine1.setVisibility(View.GONE);
			btnSelectCertPath.setVisibility(View.GONE);
			infoTextView.setVisibility(View.VISIBLE);
		}

		// With the Android key store there is no own store password, so its field, the save
		// checkbox and the divider stay hidden even in import mode.
		if (StaticFunctions.useAndroidKeyStore(context)) {
	
			viewLine1.setVisibility(View.GONE);
			certStorePasswordEditText.setVisibility(View.GONE);
			saveCertStorePasswordCheckBox.setVisibility(View.GONE);
		} else {
			infoTextView.setText(R.string.dialog_title_deletecertificates);
		}

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			String certPath;

			try {
				String certStorePassword = certStorePasswordEditText.getText().toString();
				certPath = certPathEditText.getText().toString();

				if (PrefStore.getStringPref(preferencesActivity, getKey()) == null) {

					// A path is always required, while a store password is required only without
					// the Android key store; for example, an empty store password with the Android
					// key store passes on to the import.
					if (certPath.equals("") || 
							!StaticFunctions.useAndroidKeyStore(context))
					{
						if (certPath.equals("")) {
							Toast.makeText(preferencesActivity, R.string.toast_error_setcertificate, Toast.LENGTH_LONG).show();
							return;
						}
						
						if (certStorePasswordEditText.getText().toString().equals("")) {
							Toast.makeText(preferencesActivity, R.string.toast_error_setcertificate, Toast.LENGTH_LONG).show();
							return;
						}
					}

					InputStream inputStream;

					// Content URIs are opened through the ContentResolver, and anything else is
					// treated as a file path; a missing file ends the import silently, without a
					// toast.
					if (certPath.startsWith("content:/")) {
						inputStream = context.getContentResolver().openInputStream(Uri.parse(certPath));
					} else {
						
						File file = new File(certPath);

						if (!file.exists()) {
							return;
						}

						inputStream = new FileInputStream(file);
					}

					String certificatePassword = certPasswordEditText.getText().toString();
					boolean saveCertificatePassword = saveCertStorePasswordCheckBox.isChecked();
					// Only the client certificate alias gets a private key password set; for any
					// other alias this is false.
					boolean setPrivateKeyPassword = certname.equals(getContext().getString(R.string.client_certificate_alias));

					StaticFunctions.saveCertificateToKeyStore(certname, context, certPath, inputStream, certificatePassword, certStorePassword, setPrivateKeyPassword);
					
					// The store password is kept in preferences only when the user ticked the
					// checkbox.
					if (saveCertificatePassword) {
						PrefStore.setCertStorePassword(preferencesActivity, certStorePassword);	
					}

					// The path is saved last, so an exception during the import leaves the key
					// unset and the dialog reopens in import mode.
					PrefStore.setStringPref(preferencesActivity, getKey(), certPath);

				} else {

					// With the Android key store, only this alias is removed, and the whole store
					// is deleted once neither the client nor the CA path remains. Otherwise the
					// whole store is deleted and both paths are cleared, so deleting one
					// certificate drops both.
					if (StaticFunctions.useAndroidKeyStore(context)) {
						StaticFunctions.deleteCertificateFromKeyStore(certname, context);

						PrefStore.setStringPref(preferencesActivity, getKey(), null);

						if (PrefStore.getClientCertificatePath(context) == null && PrefStore.getCaCertificatePath(context) == null) {
							StaticFunctions.deleteCertificateStore(context);
						}

					} else {
						StaticFunctions.deleteCertificateStore(context);

						PrefStore.setClientCertificatePath(context, null);
						PrefStore.setCaCertificatePath(context, null);
					}
				}
			} catch (WrongClientCertificatePasswordException e) {
				Toast.makeText(preferencesActivity, R.string.hint_wrong_client_certificate_password, Toast.LENGTH_LONG).show();
			
			} catch (WrongLocalKeystorePasswordException e) {
				Toast.makeText(preferencesActivity, R.string.hint_wrong_local_keystore_password, Toast.LENGTH_LONG).show();
			
			} catch (Exception e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleException(e);
			}
		}
	}	

	/**
	 * The activity calls this after showFilePickerDialog; it relies on onBindDialogView having
	 * already set the path field.
	 */
	@Override
	public void FilePickerDialogResult(String path) {
		certPathEditText.setText(path);
	}

}
