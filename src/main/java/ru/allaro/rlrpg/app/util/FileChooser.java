package ru.allaro.rlrpg.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog that browses the readable folders and files, starting at external storage: ".." goes up,
 * a folder opens, and a file is handed to the listener and closes the dialog.
 */
public class FileChooser {

    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final ListView list;
    private final AlertDialog dialog;
    private File currentPath;
    private FileSelectedListener fileListener;

    /**
     * The entries shown, in list order; null stands for "..".
     */
    private final List<File> entries = new ArrayList<File>();

    public FileChooser(Activity context) {
        this.activity = context;
        list = new ListView(context);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                File chosenFile = entries.get(which);
                if (chosenFile == null) {
                    chosenFile = currentPath.getParentFile();
                }
                if (chosenFile == null) {
                    return;
                }
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    if (fileListener != null) {
                        fileListener.fileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });

        File start = Environment.getExternalStorageDirectory();
        // A title is given from the start, so the dialog keeps a title bar for the later paths.
        dialog = new AlertDialog.Builder(context)
                .setTitle(start.getPath())
                .setView(list)
                .create();
        refresh(start);
    }

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Lists the readable folders, then the readable files, each group in name order.
     */
    private void refresh(File path) {
        if (path == null || !path.exists()) {
            return;
        }
        this.currentPath = path;

        File[] dirs = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.canRead();
            }
        });
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && file.canRead();
            }
        });
        // listFiles gives null for an unreadable folder; it is then shown empty.
        if (dirs == null) {
            dirs = new File[0];
        }
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(dirs);
        Arrays.sort(files);

        entries.clear();
        List<String> names = new ArrayList<String>();
        // The root has no parent, so it gets no ".." entry.
        if (path.getParentFile() != null) {
            entries.add(null);
            names.add(PARENT_DIR);
        }
        for (File dir : dirs) {
            entries.add(dir);
            names.add(dir.getName() + "/");
        }
        for (File file : files) {
            entries.add(file);
            names.add(file.getName());
        }

        dialog.setTitle(currentPath.getPath());
        list.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Keeps long names on one line.
                ((TextView) view).setSingleLine(true);
                return view;
            }
        });
    }
}
