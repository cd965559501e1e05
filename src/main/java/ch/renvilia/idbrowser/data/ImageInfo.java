/*
 * Mutable metadata bundle for one image: name, description, resolution text, type, timestamp,
 * size, rating, GPS coordinates and a list of XMP name/value pairs. It is filled either all at
 * once through the full constructor or field by field through the setters, and read through the
 * getters. The values are only held and never checked against each other.
 */
package ch.renvilia.idbrowser.data;

import java.util.Date;
import java.util.List;

public class ImageInfo {

    String imageName;
    String imageDescription;
    String imageResolution;
    String fileType;
    Date timestamp;
    /**
     * An int, so a size above Integer.MAX_VALUE bytes, roughly 2 GB, cannot be held.
     */
    int fileSize;
    int rating;
    /**
     * Both coordinates are primitive doubles, so they stay 0.0 when the no-argument constructor is
     * used and no setter is called.
     */
    double gpsLat;
    double gpsLon;
    /**
     * Held by reference and not copied. The getter returns this same list, so a caller's changes
     * to it show up here.
     */
    List<XmpProperty> xmpProperties;

    public ImageInfo() { }

    public ImageInfo(String imageName, String imageDescription, String imageResolution, String fileType, Date timestamp,
                     int fileSize, int rating, double gpsLat, double gpsLon, List<XmpProperty> xmpProperties) {
        this.imageName = imageName;
        this.imageDescription = imageDescription;
        this.imageResolution = imageResolution;
        this.fileType = fileType;
        this.timestamp = timestamp;
        this.fileSize = fileSize;
        this.rating = rating;
        this.gpsLat = gpsLat;
        this.gpsLon = gpsLon;
        this.xmpProperties = xmpProperties;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageResolution() {
        return imageResolution;
    }

    public void setImageResolution(String imageResolution) {
        this.imageResolution = imageResolution;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public double getGPSLat() {
        return gpsLat;
    }

    public void setGPSLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public double getGPSLon() {
        return gpsLon;
    }

    public void setGPSLon(double gpsLon) {
        this.gpsLon = gpsLon;
    }

    public List<XmpProperty> getXmpProperties() {
        return xmpProperties;
    }

    public void setXmpProperties(List<XmpProperty> xmpProperties) {
        this.xmpProperties = xmpProperties;
    }

}
