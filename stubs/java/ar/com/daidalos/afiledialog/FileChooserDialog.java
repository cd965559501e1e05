// Replaces ar.com.daidalos.afiledialog.FileChooserDialog (library not served by any registry):
// a dialog listing a folder (sub-folders first), entering sub-folders and going up with "..",
// and calling each listener when a file is tapped.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        /**
         * For a new file name typed in a folder; this dialog offers no file creation.
         */
        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final List<File> entries = new ArrayList<>();
    private final ArrayAdapter<String> adapter;

    public FileChooserDialog(Context context) {
        super(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                loadFolder(file.getAbsolutePath());
            } else {
                for (OnFileSelectedListener listener : new ArrayList<>(listeners)) {
                    listener.onFileSelected(this, file);
                }
            }
        });
        setContentView(list);
    }

    /**
     * Unlike the library dialog, this stub has no file filter, no folder-only mode and no new-file
     * option. Every entry of the folder is listed, and only a tapped file reaches the listeners.
     */
    public void loadFolder(String folderPath) {
        File folder = new File(folderPath);
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            // Folders first, each group by name.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }
}
