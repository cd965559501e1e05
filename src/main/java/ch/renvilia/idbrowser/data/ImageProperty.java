/*
 * A ListItem whose constructor fills the inherited identifier, name, image count and sub-property
 * count.
 */
package ch.renvilia.idbrowser.data;

public class ImageProperty extends ListItem {

    private static final long serialVersionUID = 1L;

    public ImageProperty() { }

    public ImageProperty(String guid, String name, int imageCount, int subPropertyCount) {
        this.guid = guid;
        this.name = name;
        this.imageCount = imageCount;
        this.subPropertyCount = subPropertyCount;
    }

}
