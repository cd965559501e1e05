/*
 * Dialog that asks for the certificate store password and reports the outcome to the host activity
 * through PasswordDialogFragmentListener, together with the arguments the fragment was created
 * with. onCreate requires the activity to implement that interface. The OK button's default
 * handler is replaced in onStart, so a wrong password keeps the dialog open with a toast, while a
 * successful loadKeyStore reports true and dismisses. Cancel reports false and dismisses.
 */
package ch.renvilia.idbrowser.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.R;

public class PasswordDialogFragment extends DialogFragment {
    private PasswordDialogFragmentListener mCallback;

    private IDBrowserApplication application;

    /**
     * Kept as a field because the OK handler set in onStart reads it after onCreateDialog has
     * returned.
     */
    private EditText txtCertStorePassword;

    public static PasswordDialogFragment newInstance(Bundle args) {
        PasswordDialogFragment f = new PasswordDialogFragment();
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
            this.mCallback = (PasswordDialogFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement PasswordDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater childInflater = LayoutInflater.from(getActivity());
        View view = childInflater.inflate(R.layout.password_dialog, null);

        this.txtCertStorePassword = (EditText) view.findViewById(R.id.login_edittext_certstorepassword);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_login_text)
                .setView(view)
                .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // dont do anything here, as the click handling is replaced in onStart()
                    }
                }
                )
                .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel reports false, passing back the same arguments that were given to
                        // newInstance.
                        PasswordDialogFragment.this.mCallback.PasswordDialogFragmentListenerResult(false, PasswordDialogFragment.this.getArguments());
                        dialog.dismiss();
                    }
                }
                )
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog)getDialog();
        // getDialog is null when the fragment shows no dialog, and then no handler is set.
        if(d != null)
        {
            // A View.OnClickListener set on the button itself bypasses AlertDialog's automatic
            // dismiss, so the dialog stays open until dismiss is called explicitly.
            Button btnPositive = d.getButton(Dialog.BUTTON_POSITIVE);
            btnPositive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String pwd = PasswordDialogFragment.this.txtCertStorePassword.getText().toString();

                    try{
                        // Any exception from loadKeyStore counts as a wrong password; the toast
                        // uses the application context, and returning keeps the dialog open for
                        // another try.
                        PasswordDialogFragment.this.application.loadKeyStore(pwd);
                    } catch(Exception ex){
                        ex.printStackTrace();

                        Toast.makeText(PasswordDialogFragment.this.application, R.string.hint_login_wrongpassword, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Success is reported to the host before the dialog is dismissed.
                    PasswordDialogFragment.this.mCallback.PasswordDialogFragmentListenerResult(true, PasswordDialogFragment.this.getArguments());
                    getDialog().dismiss();
                }
            });
        }
    }
}
