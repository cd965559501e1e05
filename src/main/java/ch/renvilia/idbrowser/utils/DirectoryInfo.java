/*
 * Serializable description of one folder: its path text, an identifier and how many images it
 * holds. It has only the default constructor, so every value is filled through the setters.
 */
package ch.renvilia.idbrowser.utils;

import java.io.Serializable;

public class DirectoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    String directory;
    String guid;
    int imageCount;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

}
