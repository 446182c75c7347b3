/*
 * Lets the user browse to a folder and make it the save-data path kept in CoreSettings. The
 * EditText is both the browsing location and the value to apply: list taps rewrite it and rebuild
 * the list from it. The select button checks that path for writability before storing it. Reset
 * clears the custom path, shows the default that settings then returns, and rebuilds the list.
 */
package com.multi.emulator;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.multi.emulator.checks.CoreSettings;

import java.io.File;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

/**
 * Activity for selecting save folder.
 */

public class SaveFolderSelectActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText pathInput;
    private CoreSettings settings;
    private AlertDialog readmeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Init.
        setContentView(R.layout.activity_save_folder_select);

        setupToolbar();
        settings = new CoreSettings(this);

        pathInput = (EditText) findViewById(R.id.et_save_folder_path);

        // populateFolderList reads its starting folder from this field, so browsing begins at the
        // currently stored save path.
        String currentSavePath = settings.getSavePath(true);
        pathInput.setText(currentSavePath);

        bindButtons();

        populateFolderList();
    }

    private void bindButtons()
    {
        Button selectButton = (Button) findViewById(R.id.button_user_select);
        if (selectButton != null)
        {
            selectButton.setOnClickListener(this);
        }

        Button resetButton = (Button) findViewById(R.id.button_reset_default);
        if (resetButton != null)
        {
            resetButton.setOnClickListener(this);
        }

        Button readmeButton = (Button) findViewById(R.id.button_user_readme);
        if (readmeButton != null)
        {
            readmeButton.setOnClickListener(this);
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(R.string.settings_other_save_data_path);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showReadmeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_readme));
        builder.setMessage(getString(R.string.string_select_folder_message));

        builder.setPositiveButton(getString(R.string.string_ok), null);
        readmeDialog = builder.create();
        if (!this.isFinishing())
        {
            readmeDialog.show();
        }
    }

    /**
     * A missing folder is accepted only if mkdirs creates it. An existing folder is probed by
     * creating and deleting a "permission_test" subfolder. Because mkdirs returns false when that
     * subfolder already exists, a leftover one makes the folder count as not writable. The path is
     * stored only on success; for example, an existing read-only folder fails the probe, shows the
     * not-writable toast and leaves the setting unchanged.
     */
    private void applySavePath()
    {
        String path = pathInput.getText().toString();

        boolean mkdirResult = false;
        try
        {
            File dir = new File(path);
            if (dir.exists() != true)
            {
                mkdirResult = dir.mkdirs();
            }
            else
            {
                // Check that the existing folder is writable.
                File testFile = new File(path + "/permission_test");
                mkdirResult = testFile.mkdirs();
                if (true == mkdirResult)
                {
                    testFile.delete();
                }
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            // A SecurityException from the file calls is treated the same as an unwritable folder.
            mkdirResult = false;
        }

        int message;
        if (true == mkdirResult)
        {
            settings.setSavePath(path);
            pathInput.setText(path);
            message = R.string.action_settings_done;
        }
        else
        {
            message = R.string.string_select_save_folder_no_writeable;
        }

        ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows whatever the settings report after the custom path is cleared; onClick then rebuilds
     * the list from that field.
     */
    private void resetSavePath()
    {
        settings.clearCustomSavePath();
        String currentSavePath = settings.getSavePath(true);
        pathInput.setText(currentSavePath);
        ToastCompat.makeText(this, R.string.action_settings_reset, Toast.LENGTH_LONG).show();
    }

    /**
     * Row 0 is always the up entry, followed by subfolder names in listFiles order, with plain
     * files left out. When listFiles returns null, for a missing or unreadable path, only the up
     * row appears. Each call installs a new adapter and a listener bound to this call's dir and
     * names.
     */
    private void populateFolderList()
    {
        final String currentPath = pathInput.getText().toString();
        final File dir = new File(currentPath);

        final ArrayList<String> names = new ArrayList<>();
        final File[] files = dir.listFiles();

        final String parentString = getString(R.string.action_rom_directory_upon);
        names.add(parentString);
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory() == false)
                {
                    continue;
                }
                String name = file.getName();
                names.add(name);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView listView = (ListView) findViewById(R.id.lv_list);
        if (listView != null)
        {
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position == 0)
                    {
                        // Go to UP directory
                        String parentDir = dir.getParent();
                        // At the filesystem root getParent returns null, so the up row does
                        // nothing there.
                        if (parentDir == null)
                        {
                            return;
                        }

                        File parentFile = new File(parentDir);
                        // Moves up only when the parent exists, and then rebuilds the list from
                        // it.
                        if (parentFile.exists())
                        {
                            pathInput.setText(parentDir);
                            populateFolderList();
                        }
                    }
                    else
                    {
                        String subDirName = names.get(position);
                        // The child path appends "/" and the name to the field text read when this
                        // list was built, e.g. "/sdcard" and "Saves" give "/sdcard/Saves".
                        String newPath = currentPath + "/" + subDirName;
                        pathInput.setText(newPath);
                        populateFolderList();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_user_select:
                applySavePath();
                break;

            case R.id.button_reset_default:
                // The list is rebuilt after a reset so it matches the restored path; applying a
                // path does not rebuild it.
                resetSavePath();
                populateFolderList();
                break;

            case R.id.button_user_readme:
                showReadmeDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the readme dialog if it is still showing, so it does not outlive the activity's
     * window.
     */
    @Override
    public void onDestroy()
    {
        if ((readmeDialog != null) && (readmeDialog.isShowing()))
        {
            readmeDialog.dismiss();
        }

        super.onDestroy();
    }

}
