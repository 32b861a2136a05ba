/*
 * Shows a full-screen dialog that lists readable subdirectories, starting at external storage, and
 * lets the user walk up and down the tree. A list click resolves the entry against currentPath
 * through getChosenFile and, for a directory, calls refresh, which sets currentPath and rebuilds
 * the list. The OK button passes the last clicked entry to the listener and closes the dialog, so
 * setFileListener must be called before OK is pressed.
 */
package ru.allaro.rlrpg.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import ru.allaro.rlrpg.app.R;

public class DirectoryChooser {


    private final Activity activity;
    private ListView list;
    private Dialog dialog;
    private File currentPath;
    private DirectorySelectedListener fileListener;

    /**
     * Last entry the user clicked, resolved to a File; it stays null until a click and is what OK
     * reports.
     */
    private File chosenFile;

    private static final String PARENT_DIR = "..";

    public DirectoryChooser(Activity context) {

        this.activity = context;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.directory_chooser);

        list = dialog.findViewById(R.id.directoryListView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                chosenFile = getChosenFile(fileChosen);
                // A directory click both records the choice and opens it, so after such a click OK
                // reports the folder whose contents are shown.
                if (chosenFile.isDirectory())
                    refresh(chosenFile);

            }

        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileListener.fileSelected(chosenFile);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list is filled once here, so the dialog opens at external storage while chosenFile
        // is still null.
        refresh(Environment.getExternalStorageDirectory());
    }

    public interface DirectorySelectedListener {
        void fileSelected(File file);
    }

    private String extension = null;

    public void setExtension(String extension) {
        this.extension= (extension == null) ? null :
                extension.toLowerCase();
    }

    public DirectoryChooser setFileListener(
            DirectorySelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    public void cancel() {
        dialog.dismiss();
    }


    /**
     * Sort, filter and display the readable directories for the
     * given path.
     */
    private void refresh(File path) {
        this.currentPath= path;
        if (path.exists()) {
            File[] dirs= path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return (file.isDirectory() && file.canRead());
                }
            });

            // listFiles returns null when the path is not a directory or cannot be listed; an
            // empty array keeps the loop below valid.
            if(dirs == null) {
                dirs = new File[0];
            }

            int i= 0;
            String[] fileList;
            File parent= path.getParentFile();
            // A root has no parent, so no ".." entry is added and the array holds only the
            // directories. Example: a folder holding Music and DCIM gives "..", "DCIM", "Music".
            if(parent == null) {
                fileList= new String[dirs.length];
            } else {
                fileList = new String[dirs.length +1];
                fileList[i++] = PARENT_DIR;
            }
            // File ordering compares path names case-sensitively on Android, so "Zed" sorts before
            // "apps".
            Arrays.sort(dirs);
            for (File dir : dirs) {
                fileList[i++] = dir.getName();
            }

            // refresh the user interface
            dialog.setTitle(currentPath.getPath());
            list.setAdapter(new ArrayAdapter(activity,
                    android.R.layout.simple_list_item_1, fileList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // creates view
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    // Long directory names stay on one line instead of wrapping.
                    textView.setSingleLine(true);
                    return view;
                }
            });


        }
    }

    private File getChosenFile(String fileChosen) {
        // The parent marker maps to the parent of currentPath; any other name is taken as a child
        // of currentPath.
        if (fileChosen.equals(PARENT_DIR)) {
            return currentPath.getParentFile();
        } else {
            return new File(currentPath, fileChosen);
        }
    }

}
