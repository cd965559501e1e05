/*
 * Callback a host activity implements to receive the entered property name.
 */
package ch.renvilia.idbrowser.ui;

interface NewImagePropertyDialogFragmentListener {
    public void NewImagePropertyDialogFragmentResult(final String propertyName);
}
