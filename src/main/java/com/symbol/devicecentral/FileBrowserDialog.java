/*
 * Shows a full-screen dialog, built in code, that browses the file system one directory at a time
 * and hands back the file the user taps. showDirectory fills the list with readable
 * subdirectories, then readable files, each sorted, with a ".." row first when a parent exists.
 * The click handler turns a row label back into a File through resolveFile, which relies on the
 * currentDir that showDirectory last set. Tapping a directory runs showDirectory again, and
 * tapping a file calls the listener and closes the dialog. Set the listener before show so a
 * selection is not dropped.
 */
package com.symbol.devicecentral;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileBrowserDialog {

    private final Activity activity;
    private Dialog dialog;
    private TextView pathView;
    private LinearLayout container;
    private ListView listView;

    /**
     * Null until the first showDirectory call, which never happens when the app directory is
     * unavailable; the list is empty then, so resolveFile is never reached.
     */
    private File currentDir;

    private OnFileSelectedListener listener;

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    public FileBrowserDialog(Activity activity) {
        this.activity = activity;

        this.dialog = new Dialog(activity);

        this.pathView = new TextView(activity);
        this.pathView.setBackgroundColor(activity.getResources().getColor(R.color.zebraBlue));
        this.pathView.setTextColor(activity.getResources().getColor(R.color.zebraLightBlue));
        this.pathView.setText("PATH:");
        this.container = new LinearLayout(activity);
        this.container.setPadding(4, 2, 4, 2);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.listView = new ListView(activity);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label for a parent whose access is denied is not the plain ".." marker, so
                // it resolves to a child of that name and normally fails canRead below, leaving
                // the row inert.
                File selected = resolveFile((String) listView.getItemAtPosition(position));
                // Unreadable entries are ignored without feedback and the dialog stays open.
                if (selected.canRead()) {
                    if (selected.isDirectory()) {
                        showDirectory(selected);
                    } else {
                        if (listener != null) {
                            listener.onFileSelected(selected);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        this.container.addView(this.pathView);
        this.container.addView(this.listView);
        this.dialog.setContentView(this.container);
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Null while shared storage is unavailable; the dialog then opens with an empty list.
        File appDir = activity.getExternalFilesDir(null);
        if (appDir != null) {
            showDirectory(appDir);
        }

        // Request read access to external storage
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                0);

    }

    /**
     * The ".." marker has two trailing spaces and must match exactly. Any other label is a child
     * of currentDir, so "a.txt" while in /sdcard/x gives /sdcard/x/a.txt.
     */
    private File resolveFile(String name) {
        if (name.equals("..  ")) {
            return currentDir.getParentFile();
        } else {
            return new File(currentDir, name);
        }
    }

    private void showDirectory(File directory) {
        currentDir = directory;

        pathView.setText(currentDir.toString());

        // For a missing directory only the path text changes, and the list keeps its previous
        // entries.
        if (directory.exists()) {
                File[] dirs = directory.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory() && file.canRead();
                }
            });
            File[] files = directory.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (file.isDirectory()) return false;
                    if (!file.canRead()) return false;
                    // With no filter every readable file is listed. Otherwise the lowercased file
                    // name must end with nameFilter, so only a lowercase filter such as ".txt" can
                    // match.
                    if (nameFilter == null) return true;
                    else {
                        return file.getName().toLowerCase().endsWith(nameFilter);
                    }
                }
            });

            String[] names;
            int i = 0;

            // A root gets no ".." row. Otherwise slot 0 is reserved and filling starts at 1: with
            // 2 folders and 3 files the array has 6 entries, with ".." at 0, folders at 1–2 and
            // files at 3–5.
            if (directory.getParentFile() == null) {
                names = new String[dirs.length + files.length];
            } else {
                names = new String[1 + dirs.length + files.length];
                i=1;
                if(new File(currentDir.getParent()).canRead()==true) {
                    names[0] = "..  ";
                }else {
                    names[0] = "..  " + activity.getString(R.string.directory_access_denied);
                }
            }

            // Files compare by whole path, and all of these share one parent, so this is name
            // order; on Android the comparison is case-sensitive, putting "B" before "a".
            Arrays.sort(dirs);
            Arrays.sort(files);

            for (File file : dirs) {
                names[i++] = file.getName();
            }
            for (File file : files) {
                names[i++] = file.getName();
            }

            dialog.setTitle(currentDir.getPath());
            listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    // Lets long names wrap instead of being cut to one line.
                    textView.setSingleLine(false);
                    return view;
                }
            });
        }
    }

    private String nameFilter = null;

    /**
     * Returns this so the call can be chained between the constructor and show.
     */
    public FileBrowserDialog setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }
}
