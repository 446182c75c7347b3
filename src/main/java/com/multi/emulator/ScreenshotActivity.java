/*
 * Shows a grid of the images that StoragePathManager.listOtherImages returns for the ROM named in
 * the launching intent, and lets the user copy one of them as that ROM's box art. onCreate reads
 * the ROM path and the box-art preference, then hands the image list to ScreenshotAdapter through
 * showGrid. The public showScreenshotDialog opens a preview with a button that copies the image,
 * shows a toast and closes the activity. Every finish, including Up, reports RESULT_OK to the
 * caller.
 */
package com.multi.emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.multi.emulator.screenshot.ScreenshotAdapter;
import com.multi.emulator.utility.EmulatorUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class ScreenshotActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used both to list the images and to copy the chosen one as box art.
     */
    private StoragePathManager storagePathManager;
    /**
     * Read once in onCreate and used only to choose which success message the toast shows.
     */
    private boolean showBoxArt;
    /**
     * Comes from the ROM_FILE_PATH extra, and its file name without extension names the copied box
     * art.
     */
    private String romPath;
    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog dialog;

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.context_menu_item_screenshot_viewer);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showGrid(List<String> images) {
        RecyclerView grid = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns in portrait and six in every other orientation, including an undefined
        // one.
        int spanCount = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? 3 : 6;
        grid.setLayoutManager(new GridLayoutManager(this, spanCount));
        grid.setHasFixedSize(true);

        ScreenshotAdapter adapter = new ScreenshotAdapter(this, images);
        grid.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_save);

        initToolbar();

        storagePathManager = new StoragePathManager(this);
        // Defaults to false when the preference has never been set.
        showBoxArt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "key_settings_display_enable_box_art", false);
        Intent fromMain = getIntent();
        romPath = fromMain.getStringExtra("ROM_FILE_PATH");
        List<String> items = storagePathManager.listOtherImages(romPath);
        showGrid(items);
    }

    public void showScreenshotDialog(final String imagePath) {
        // A null path opens no dialog.
        if(imagePath == null)  return;

        ImageView screenshot = new ImageView(this);
        // Picasso loads asynchronously, so the image may appear after the dialog is already
        // visible.
        Picasso.with(this).load(new File(imagePath)).into(screenshot);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(EmulatorUtils.getFileName(imagePath));
        builder.setPositiveButton(R.string.context_menu_item_screenshot_viewer_set_boxart,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the ROM file name with its extension removed by EmulatorUtils, not
                        // the full path, as the box-art name.
                        String romName = EmulatorUtils.removeExtension(
                                new File(romPath).getName());
                        boolean success = storagePathManager.copyBoxArt(
                                imagePath, romName);

                        // Success with box art enabled gives the plain done message, success with
                        // it disabled gives the "info" variant, and any failure gives the fail
                        // message.
                        String msg = success ? (showBoxArt ?
                                getString(R.string.context_menu_item_screenshot_viewer_set_boxart_done) :
                                getString(R.string.context_menu_item_screenshot_viewer_set_boxart_done_info)) :
                                getString(R.string.context_menu_item_screenshot_viewer_set_boxart_fail);
                        ToastCompat.makeText(ScreenshotActivity.this,
                                msg, Toast.LENGTH_LONG).show();
                        // Closes the viewer after every attempt, whether the copy worked or not.
                        finish();
                    }
                });
        dialog = builder.create();
        // requestFeature has to run before the window receives content, so it comes before setView
        // and show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // ARGB colour with alpha 0x80, about half opacity.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x80FFFFFF));
        dialog.setView(screenshot);
        dialog.show();
    }

    @Override
    public void finish() {
        // Always RESULT_OK, even when the user leaves by Up, and the intent carries no extras.
        setResult(RESULT_OK, new Intent(this, MainActivity.class));
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Dismissing here prevents the dialog's window from outliving the activity.
        if(dialog != null && dialog.isShowing()) dialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
