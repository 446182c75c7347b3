/*
 * Dialog that browses the file system from a starting path and hands a chosen path to a listener.
 * The list always shows ".." first, then subdirectories prefixed with "/" and the files that pass
 * the extension filter, sorted ignoring case. Tapping ".." goes up, tapping a "/" entry goes down,
 * and tapping a file reports currentPath plus its name and closes. With the filter "/" only
 * directories are listed and the OK button reports the current directory instead.
 */
package com.cyderel.retrobox.e;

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

public class FileChooserDialog extends AlertDialog implements DialogInterface
{
	public static interface FileSelectListener
	{
		void onFileSelected(String filePath);
	}

	private FileSelectListener listener;
	/**
	 * Expected to end with "/", because entry names are appended to it directly.
	 */
	private String currentPath = "";
	/**
	 * Comma-separated list such as "zip,7z"; each entry becomes a regex suffix after a dot, and an
	 * empty string lists every file.
	 */
	String extensions = "";
	boolean directoriesOnly = false;
	Context context;
	ArrayAdapter<String> adapter;

	public FileChooserDialog(Context context, FileSelectListener listener, String path, String extensions)
	{
		super(context);
		this.context = context;
		this.listener = listener;
		this.currentPath = path;
		this.extensions = extensions;
		// "/" as the extension filter selects directories only
		if (this.extensions.equals("/"))
			this.directoriesOnly = true;
		buildUi();
	}

	private void buildUi()
	{
		LinearLayout layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		super.setView(layout);
		ListView listView = new ListView(this.context);
		layout.addView(listView);
		this.adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1);
		loadDirectory(this.currentPath);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String name = ((TextView)view).getText().toString();
				// Position 0 is always the ".." entry that loadDirectory adds first.
				if (position == 0)
				{
					// At the root the path is "/", length 1, so going up stops there.
					if (FileChooserDialog.this.currentPath.length() > 1)
					{
						// Example: "/sdcard/roms/" loses its trailing slash to "/sdcard/roms", is
						// cut at the last "/" to "/sdcard", and gets "/" back as "/sdcard/".
						FileChooserDialog.this.currentPath = FileChooserDialog.this.currentPath.substring(0, FileChooserDialog.this.currentPath.length() - 1);
						FileChooserDialog.this.currentPath = FileChooserDialog.this.currentPath.substring(0, FileChooserDialog.this.currentPath.lastIndexOf("/"))  + "/";
						FileChooserDialog.this.loadDirectory(FileChooserDialog.this.currentPath);
						FileChooserDialog.this.setTitle("[" + FileChooserDialog.this.currentPath + "]");
					}
				}
				else if (name.charAt(0) == '/')
				{
					FileChooserDialog.this.currentPath = FileChooserDialog.this.currentPath + name.substring(1) + "/";
					FileChooserDialog.this.loadDirectory(FileChooserDialog.this.currentPath);
					FileChooserDialog.this.setTitle("[" + FileChooserDialog.this.currentPath + "]");
				}
				else
				{
					String selectedPath = FileChooserDialog.this.currentPath + name;
					FileChooserDialog.this.listener.onFileSelected(selectedPath);
					FileChooserDialog.this.dismiss();
				}	
			}
		});
		setTitle("[" + this.currentPath + "]");
		// In file mode the only button is Cancel, in the positive slot, and it dismisses without
		// calling the listener.
		if (!this.directoriesOnly)
		{
			setButton(DialogInterface.BUTTON_POSITIVE, this.context.getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);
			return;
		}
		setButton(DialogInterface.BUTTON_POSITIVE, this.context.getText(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				FileChooserDialog.this.listener.onFileSelected(FileChooserDialog.this.currentPath);
				FileChooserDialog.this.dismiss();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);
	}

	private void loadDirectory(String path)
	{
	 	 
		// Both names are uppercased, so "b" sorts after "A"; since "/" sorts before digits and
		// letters, directories usually come before files.
		Comparator<? super String> comparator = new Comparator<String>()
		{
			public int compareNames(String lhs, String rhs)
			{
				return lhs.toUpperCase().compareTo(rhs.toUpperCase());
			}

			@Override
			public int compare(String lhs, String rhs)
			{
				return this.compareNames (lhs, rhs);
			}
		};
		File dir = new File(path);
		File[] files = null;
		try
		{
			// listFiles gives null for a path that is unreadable or not a directory, and then only
			// ".." is shown.
			files = dir.listFiles();
		}
		catch (Exception e)
		{
		}

		this.adapter.clear();
		this.adapter.add("..");
		if (files != null)
		{
			List<String> names = new ArrayList<String>();
			for (File file : files)
			{
				if ( file.isDirectory())
				 {
					names.add("/" + file.getName());
				 }
				else if (!this.directoriesOnly)
				{
					if (this.extensions.length() == 0)
						names.add(file.getName());
					else
					{
						boolean matched = false;
						// The match is a case-sensitive regex, so with "zip" a file named
						// "GAME.ZIP" is not listed.
						String[] extensionList = this.extensions.split(",");
						for (int k = 0; k < extensionList.length; k++)
						{
							String pattern = ".*\\." + extensionList[k];
							if (file.getName().matches(pattern))
								matched = true;
						}
						if (matched)
							names.add(file.getName());
					}
				}
			}
			String[] sortedNames = names.toArray(new String[0]);
			Arrays.sort(sortedNames, comparator);
			for (String name : sortedNames)
			{
				this.adapter.add(name);
			}
		}
	}
}
