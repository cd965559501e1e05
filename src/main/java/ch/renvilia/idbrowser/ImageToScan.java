/*
 * Immutable value that pairs one file with the text and id of a notification and a flag saying
 * whether the file is a video. All four values are fixed when it is built and are only read back
 * through the getters.
 */
package ch.renvilia.idbrowser;

import java.io.File;

public class ImageToScan {

    private final File file;
    private final String contentText;
    private final int notificationId;
    private final boolean isVideo;

    public ImageToScan(File file, String contentText, int notificationId, boolean isVideo) {
        this.file = file;
        this.contentText = contentText;
        this.notificationId = notificationId;
        this.isVideo = isVideo;
    }

    public File getFile() {
        return file;
    }

    public String getContentText() {
        return contentText;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isVideo() {
        return isVideo;
    }

}
