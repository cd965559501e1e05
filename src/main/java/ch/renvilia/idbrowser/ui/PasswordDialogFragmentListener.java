/*
 * Callback receiving whether the password loaded, plus the dialog's arguments.
 */
package ch.renvilia.idbrowser.ui;

import android.os.Bundle;

interface PasswordDialogFragmentListener {
    public void PasswordDialogFragmentListenerResult(final Boolean success, final Bundle args);
}
