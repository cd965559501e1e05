/*
 * One XMP metadata name/value pair of plain strings, as collected in ImageInfo's property list.
 * Both parts stay changeable through the setters, and nothing rejects null.
 */
package ch.renvilia.idbrowser.data;

public class XmpProperty {

    String name;
    String value;

    public XmpProperty() { }

    public XmpProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
