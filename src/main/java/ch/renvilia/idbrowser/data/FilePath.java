/*
 * Holds one catalog folder row from cv_idFilePath: its GUID, medium name, path, root name and
 * image count. The constructor takes the values in the column order DatabaseHandler.getFilePaths
 * reads. The no-argument constructor and setters let the fields be filled one at a time. Java
 * serialization is supported, and the fixed serialVersionUID keeps serialized forms compatible
 * while the fields stay the same.
 */
package ch.renvilia.idbrowser.data;

import java.io.Serializable;

public class FilePath implements Serializable {

    private static final long serialVersionUID = 4069855576373468758L;

    String guid;
    String mediumName;
    String path;
    String rootName;
    int imageCount;

    public FilePath() { }

    public FilePath(String guid, String mediumName, String path, String rootName, int imageCount) {
        this.guid = guid;
        this.mediumName = mediumName;
        this.path = path;
        this.rootName = rootName;
        this.imageCount = imageCount;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getMediumName() {
        return mediumName;
    }

    public void setMediumName(String mediumName) {
        this.mediumName = mediumName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

}
