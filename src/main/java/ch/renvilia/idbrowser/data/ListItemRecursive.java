/*
 * A ListItem that also carries the full recursive path text. It is filled from JSON objects and
 * cursor rows in StaticFunctions.
 */
package ch.renvilia.idbrowser.data;

public class ListItemRecursive extends ListItem {

    private static final long serialVersionUID = 1L;

    String fullRecursivePath;

    public String getFullRecursivePath() {
        return fullRecursivePath;
    }

    public void setFullRecursivePath(String fullRecursivePath) {
        this.fullRecursivePath = fullRecursivePath;
    }

}
