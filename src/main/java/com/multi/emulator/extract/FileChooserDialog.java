/*
 * Shows a directory listing in an AlertDialog for picking a file, or a folder when the filter is
 * "/". loadDirectory refills the shared adapter with ".." first, then directory names prefixed
 * with "/" and, outside folder mode, files whose names match the comma-separated extension filter,
 * sorted case-insensitively. Taps on the list move up or down by editing currentPath, which is
 * kept ending in "/", or report a chosen file; in folder mode the OK button reports currentPath
 * instead.
 */
package com.multi.emulator.extract;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog extends AlertDialog implements
    DialogInterface {
  Context context;
  private OnFileChosenListener listener;
  /**
   * Expected to end with "/", since child names are appended to it directly.
   */
  private String currentPath = "";
  String filter = "";
  boolean folderMode = false;

  public interface OnFileChosenListener {
    public void onFileChosen(String filePath);
  }

  ArrayAdapter<String> adapter;

  public FileChooserDialog(Context context, OnFileChosenListener listener,
                           String path, String filter) {
    super(context);

    this.context = context;
    this.listener = listener;

    currentPath = path;
    this.filter = filter;

    // In folder mode only directories are listed, and the choice is made with OK.
    if (filter.equals("/")) folderMode = true;

    buildUi();
  }

  private void buildUi() {
    LinearLayout mainLayout = new LinearLayout(context);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    setView(mainLayout);

    ListView pathListView = new ListView(context);
    mainLayout.addView(pathListView);

    adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

    loadDirectory(currentPath);

    pathListView.setAdapter(adapter);
    pathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {

        String item = ((TextView) view).getText().toString();
        if (position == 0) {

          // Removes the trailing "/" and then the last segment, e.g. "/sdcard/roms/" becomes
          // "/sdcard/roms", then "/sdcard/"; at "/" nothing happens.
          if (currentPath.length() > 1) {
            currentPath = currentPath.substring(0, currentPath.length() - 1);
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/")) + "/";
            loadDirectory(currentPath);
            FileChooserDialog.this.setTitle("[" + currentPath + "]");
          }

        } else {
          // The "/" prefix added by loadDirectory marks a directory, so it is stripped before
          // descending into it.
          if (item.charAt(0) == '/') {
            currentPath += item.substring(1) + "/";
            loadDirectory(currentPath);
            FileChooserDialog.this.setTitle("[" + currentPath + "]");
          } else {
            // Reports the full path of the tapped file and closes the dialog.
            final String file = currentPath + item;
            listener.onFileChosen(file);
            FileChooserDialog.this.dismiss();
          }
        }
      }
    });

    setTitle("[" + currentPath + "]");

    if (!folderMode) {
      // Outside folder mode the only button closes the dialog without a choice.
      setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.cancel), (OnClickListener)
          null);
    } else {
      setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          listener.onFileChosen(FileChooserDialog.this.currentPath);
          FileChooserDialog.this.dismiss();
        }
      });
      setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener)
          null);

    }

  }

  private void loadDirectory(String path) {

    Comparator comparator = new Comparator() {

      public int compareNames(String firstName, String secondName) {
        return firstName.toUpperCase().compareTo(
            secondName.toUpperCase());
      }

      @Override
      public int compare(Object object1, Object object2) {
        return compareNames((String) object1, (String) object2);
      }
    };

    File sdPathDirs = new File(path);
    File[] sdPathFiles = null;

    try {
      // listFiles returns null for a path that is not a readable directory, and the list then
      // shows only "..".
      sdPathFiles = sdPathDirs.listFiles();
    } catch (Exception e) {
      // an unreadable directory is shown as empty
    }

    adapter.clear();
    // ".." is added before the sorted names, so it always sits at position 0, which the click
    // handler treats as going up.
    adapter.add("..");

    if (sdPathFiles != null) {

      List<String> names = new ArrayList<String>();

      for (File file : sdPathFiles) {
        if (file.isDirectory()) {
          names.add("/" + file.getName());
        } else if (!folderMode) {
          if (filter.length() == 0) {
            names.add(file.getName());
          } else {
            // Each extension is used as a regular-expression suffix that must match the whole name
            // case-sensitively: filter "zip,7z" accepts "game.zip" but not "game.ZIP".
            String[] extensions = filter.split(",");

            boolean matched = false;

            for (int i = 0; i < extensions.length; i++) {

              String pattern = ".*\\." + extensions[i];

              if (file.getName().matches(pattern)) {
                matched = true;
              }

            }

            if (matched) {
              names.add(file.getName());
            }
          }
        }
      }

      String[] sortedNames = names.toArray(new String[0]);

      // Sorting compares upper-cased names including the "/" prefix, so directories are mixed in
      // by name; because "/" sorts before digits and letters, they come before files whose names
      // begin with one.
      Arrays.sort(sortedNames, comparator);

      for (String name : sortedNames) {
        adapter.add(name);
      }

    }
  }
}
