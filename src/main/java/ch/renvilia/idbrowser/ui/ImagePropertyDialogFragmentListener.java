package ch.renvilia.idbrowser.ui;

import ch.renvilia.idbrowser.data.ListItemRecursive;

import java.util.ArrayList;

/**
 * Receives the image properties selected in the ImagePropertyDialogFragment
 */
interface ImagePropertyDialogFragmentListener {
    /**
     * Called once from the OK button with the checked properties. The list may be empty.
     */
    void ImagePropertyDialogFragmentResult(ArrayList<ListItemRecursive> listItems);
}
