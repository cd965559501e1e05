/*
 * Serializable, named group of ListItem entries with an identifier, all set once by the
 * constructor. The getter returns the stored list itself, so edits made through it change the set.
 */
package ch.renvilia.idbrowser.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ListItemSet implements Serializable {

    private static final long serialVersionUID = 1L;

    String guid;
    String name;
    ArrayList<ListItem> listItems;

    public ListItemSet(String guid, String name, ArrayList<ListItem> listItems) {
        this.guid = guid;
        this.name = name;
        this.listItems = listItems;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ListItem> getListItems() {
        return listItems;
    }

}
