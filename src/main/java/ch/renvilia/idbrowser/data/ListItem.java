/*
 * Mutable holder for one list entry: an id, name, GUID, image count and sub-property count. It has
 * no constructor of its own, so the numbers start at 0 and the strings at null until set. The
 * fields are package-private and can also be assigned directly from this package. A fixed
 * serialVersionUID keeps its Java-serialized form stable.
 */
package ch.renvilia.idbrowser.data;

import java.io.Serializable;

public class ListItem implements Serializable {

    private static final long serialVersionUID = 1010707645306043535L;

    long id;
    String name;
    String guid;
    int imageCount;
    int subPropertyCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getSubPropertyCount() {
        return subPropertyCount;
    }

    public void setSubPropertyCount(int subPropertyCount) {
        this.subPropertyCount = subPropertyCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
