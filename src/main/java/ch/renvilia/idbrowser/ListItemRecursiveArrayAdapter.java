/*
 * Binds cursor rows of recursive property items to a list row that shows a name, a full path and
 * an optional checkbox. newView captures the ListView from the first parent it is given, and
 * bindView reads that ListView's checked state for the cursor position, so newView must run before
 * bindView. setShowCheckbox only changes a flag, and rows pick it up the next time they are bound.
 */
package ch.renvilia.idbrowser;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import ch.renvilia.idbrowser.data.ListItemRecursive;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import com.androidquery.AQuery;

public class ListItemRecursiveArrayAdapter extends CursorAdapter {

    /**
     * Taken from the parent in newView. The cast means the adapter must be attached to a ListView.
     */
    private ListView listView;
    private AQuery aq;
    private boolean showCheckbox;

    public ListItemRecursiveArrayAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        aq = new AQuery(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView name = ((TextView) view.findViewById(R.id.list_image_properties_item_name));
        TextView fullrecursivepath = ((TextView) view.findViewById(R.id.list_image_properties_item_fullrecursivepath));
        CheckBox checkBox = ((CheckBox) view.findViewById(R.id.list_image_properties_item_checkBox));

        if (showCheckbox) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // The check state comes from the ListView by position, not from the row view, so recycled
        // rows show the state of the item they now display.
        checkBox.setChecked(listView.isItemChecked(cursor.getPosition()));

        ListItemRecursive item = StaticFunctions.parseImagePropertyRecursiveFromCursor(cursor);

        aq.id(name).text(item.getName());
        aq.id(fullrecursivepath).text(item.getFullRecursivePath());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (listView == null) {
            listView = ((ListView) parent);
        }
        return LayoutInflater.from(context).inflate(R.layout.list_image_properties_item, parent, false);
    }

    public boolean getShowCheckbox() {
        return showCheckbox;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

}
