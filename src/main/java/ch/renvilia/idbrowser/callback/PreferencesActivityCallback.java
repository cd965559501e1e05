/*
 * Callback contract that receives the text result of a file picker dialog.
 */
package ch.renvilia.idbrowser.callback;

public interface PreferencesActivityCallback {
    void FilePickerDialogResult(String result);

}
