/*
 * Serializable record of one catalog entry: an identifier, the file name, type and folder path,
 * and an int recipe flag. It can be filled field by field through the no-argument constructor and
 * the setters. isVideo checks the type against the shared video list.
 */
package ch.renvilia.idbrowser.data;

import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.io.Serializable;

public class CatalogItem implements Serializable {

    /**
     * Changing this value makes saved catalog lists fail to deserialize, and
     * loadCatalogItemsFromFile then returns an empty list.
     */
    private static final long serialVersionUID = 1L;

    String guid;
    String fileName;
    String fileType;
    String filePath;
    int hasRecipe;

    public CatalogItem() { }

    public CatalogItem(String guid, String fileName, String fileType, String filePath, int hasRecipe) {
        this.guid = guid;
        this.fileName = fileName;
        this.fileType = fileType;
        this.filePath = filePath;
        this.hasRecipe = hasRecipe;
    }

    public boolean isVideo() {
        // The match is exact and case-sensitive, so "MP4" counts as a video but "mp4" does not; a
        // null type never does.
        return fileType != null && StaticFunctions.videoFileTypes.contains(fileType);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getHasRecipe() {
        return hasRecipe;
    }

    public void setHasRecipe(int hasRecipe) {
        this.hasRecipe = hasRecipe;
    }

}
