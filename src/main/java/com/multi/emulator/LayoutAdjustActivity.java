/*
 * Hosts a LayoutView for editing an on-screen layout, locked to portrait when the intent data is
 * "portrait" and to landscape otherwise. The back key opens and closes a five-entry menu that can
 * change the screen size, reset, leave without saving, save and leave, or close the menu. Reset
 * calls releaseResources and restarts the activity with its original intent. The banner ad's
 * pause, resume and destroy calls run only when one is set.
 */
package com.multi.emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.layout.LayoutView;
import com.multi.emulator.utility.EmulatorUtils;

import java.util.ArrayList;
import java.util.List;

public class LayoutAdjustActivity extends AppCompatActivity {

  private StoragePathManager settingsHelper;
  private BannerAdManager bannerAd;
  private LayoutView layoutView;
  private MaterialDialog menuDialog;
  private AlertDialog screenSizeDialog;

  /**
   * Only builds the menu; the back key in onKeyDown shows it. FLAG_NOT_FOCUSABLE keeps key events,
   * back included, going to the activity, so the same key closes it again.
   */
  private void showMenuDialog() {
    com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter adapter = new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter.Callback() {
      @Override
      public void onMaterialListItemSelected(MaterialDialog dialog, int position, MaterialSimpleListItem itemView) {
        // Positions follow the order the items are added below: 0 screen size, 1 reset, 2 leave
        // without saving, 3 save and leave, 4 close the menu.
        switch (position) {
          case 0:
            showScreenSizeDialog();
            menuDialog.dismiss();
            break;
          case 1:
            // The menu is not dismissed here; the restart finishes this activity, and onDestroy
            // dismisses it.
            resetAndRestart();
            break;
          case 2:
            finish();
            break;
          case 3:
            saveLayout();
            finish();
            break;
          case 4:
            menuDialog.dismiss();
            break;
          default:
            break;
        }
      }
    });

    MaterialSimpleListItem.Builder item = new MaterialSimpleListItem.Builder(this)
        .content(R.string.settings_layout_screen_size_title)
        .icon(R.drawable.ic_personal_video)
        .backgroundColor(0);
    adapter.add(item.build());

    item = new MaterialSimpleListItem.Builder(this)
        .content(R.string.settings_layout_reset_to_default)
        .icon(R.drawable.ic_settings_backup_restore)
        .backgroundColor(0);
    adapter.add(item.build());

    item = new MaterialSimpleListItem.Builder(this)
        .content(R.string.settings_layout_finish_without_save)
        .icon(R.drawable.ic_delete_forever)
        .backgroundColor(0);
    adapter.add(item.build());

    item = new MaterialSimpleListItem.Builder(this)
        .content(R.string.settings_layout_finish_with_save)
        .icon(R.drawable.ic_save)
        .backgroundColor(0);
    adapter.add(item.build());

    item = new MaterialSimpleListItem.Builder(this)
        .content(R.string.settings_layout_dismiss_dialog)
        .icon(R.drawable.ic_cancel)
        .backgroundColor(0);
    adapter.add(item.build());

    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.adapter(adapter, null);
    menuDialog = builder.build();
    Window window = menuDialog.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  /**
   * Preselects the entry whose value equals the current screen size, or the first if none does.
   * The two arrays must pair by index. Example: current equals values[2] and the user taps entry
   * 0, then the choice button, so setScreenSize(values[0]) runs. Choosing with no tap, or the same
   * value, changes nothing.
   */
  private void showScreenSizeDialog() {
    Resources res = getResources();
    final String[] strings = res.getStringArray(R.array.list_entries_settings_layout_screen_size);
    final String[] values = res.getStringArray(R.array.list_values_settings_layout_screen_size);
    final List<Integer> selected = new ArrayList<Integer>();
    final String currentValue = layoutView.getScreenSize();
    int selectedPos = 0;
    for (int i = 0; i < values.length; i++) {
      if (currentValue.equals(values[i])) {
        selectedPos = i;
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.settings_layout_screen_size_title);
    builder.setSingleChoiceItems(strings, selectedPos, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selected.clear();
        selected.add(which);
      }
    });
    builder.setPositiveButton(R.string.string_choice, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (selected.isEmpty()) {
          return;
        }

        int choice = selected.get(0);
        if (currentValue.equals(values[choice])) {
          return;
        }

        if (layoutView != null) {
          layoutView.setScreenSize(values[choice]);
        }
      }
    });
    builder.setNegativeButton(R.string.string_cancel, null);

    screenSizeDialog = builder.create();
    Window window = screenSizeDialog.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    screenSizeDialog.show();
  }

  private void saveLayout() {
    if (layoutView != null) {
      layoutView.saveLayout();
    }
  }

  private void resetAndRestart() {
    settingsHelper.releaseResources();
    restartActivity();
  }

  /**
   * The same intent is reused, so the orientation in its data carries over; the zero transitions
   * and NO_ANIMATION hide the finish-and-start swap.
   */
  private void restartActivity() {
    Intent intent = getIntent();
    overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    finish();
    overridePendingTransition(0, 0);
    startActivity(intent);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_layout_adjust);

    Intent parent = getIntent();
    String srcOrientation = parent.getDataString();
    // Any data other than exactly "portrait" gives landscape.
    if (srcOrientation.equals("portrait")) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    settingsHelper = new StoragePathManager(this);
    layoutView = (LayoutView) findViewById(R.id.layout_adjust_canvas);

    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    // A zero or negative density is replaced by 1, so LayoutView always gets a positive scale.
    if (displayMetrics.density < 0.0f || displayMetrics.density == 0.0f) {
      displayMetrics.density = 1.0f;
    }

    layoutView.setDisplayMetrics(displayMetrics);

    EmulatorUtils.applySystemUiFlags(this);

    // Create menu dialog
    showMenuDialog();
  }

  @Override
  public void onDestroy() {
    if (bannerAd != null) {
      bannerAd.destroy();
    }

    if (menuDialog != null && menuDialog.isShowing()) {
      menuDialog.dismiss();
    }

    if (screenSizeDialog != null && screenSizeDialog.isShowing()) {
      screenSizeDialog.dismiss();
    }

    if (layoutView != null) {
      layoutView.recycle();
    }

    super.onDestroy();
  }

  /**
   * The back key never reaches super, so it cannot finish the activity; it toggles the menu, and
   * leaving goes through the menu entries. Other keys are handled as usual.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (menuDialog != null) {
        if (menuDialog.isShowing()) {
          menuDialog.dismiss();
        }
        else {
          menuDialog.show();
        }
      }

      return false;
    }

    return super.onKeyDown(keyCode, keyEvent);
  }

  /**
   * Forwards the pause to the banner only when one is set.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    if (bannerAd != null) {
      bannerAd.pause();
    }

    super.onPause();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();

    if (bannerAd != null) {
      bannerAd.resume();
    }
  }
}
