/*
 * Shows the cheats stored for the ROM path passed in the launching intent, and lets the user add,
 * edit, copy, enable, disable and delete them. A CheatManager holds the data as parallel name,
 * code and enabled lists indexed by position. The ListView adapter mirrors those lists as
 * CheatItem rows. Single-row changes update both the manager and the adapter in place, while bulk
 * operations change the manager and then rebuild the adapter through loadCheats. Tapping a row
 * starts a contextual action mode whose menu works on the checked positions. The pendingChange
 * field tells the shared edit dialog whether saving adds or updates.
 */
package com.multi.emulator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.cheat.CheatManager;

import java.util.ArrayList;
import java.util.List;

public class CheatActivity extends AppCompatActivity {
  /**
   * Row model for the adapter; selected mirrors the ListView's checked state so getView can colour
   * the row, separately from the cheat's enabled flag.
   */
  private class CheatItem {
    String name;
    String code;
    boolean enabled = true;
    boolean selected = false;
  }

  private class CheatAdapter extends ArrayAdapter<CheatItem> {
    private LayoutInflater inflater;

    public CheatAdapter(Context context, int resource, List<CheatItem> objects) {
      super(context, resource, objects);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both the checkbox and the row body forward their clicks to ListView.performItemClick,
     * passing the clicked view's id, so the list's item listener can tell a checkbox toggle from a
     * row selection by that id.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      CheatItem cheat = getItem(position);
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.activity_cheat_list_item, null);
      }
      final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ListView list = (ListView) parent;
          list.performItemClick(view, position, view.getId());
        }
      };
      CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_cheat_active);
      TextView tvCheatName = (TextView) convertView.findViewById(R.id.tv_cheat_name);
      TextView tvCheatCode = (TextView) convertView.findViewById(R.id.tv_cheat_code);
      LinearLayout layout =
          (LinearLayout) convertView.findViewById(R.id.linear_layout_main);
      cb.setOnClickListener(listener);
      layout.setOnClickListener(listener);
      tvCheatName.setText(cheat.name);
      tvCheatCode.setText(cheat.code);
      cb.setChecked(cheat.enabled);
      // Recycled views keep the last row's colour, so white is set first. Selection is checked
      // before enabled, so a selected disabled row shows the selection colour and not the grey.
      convertView.setBackgroundColor(Color.WHITE);
      if (cheat.selected) {
        convertView.setBackgroundColor(Color.rgb(0, 188, 212));
      } else if (!cheat.enabled) {
        convertView.setBackgroundColor(Color.argb(64, 0x88, 0x88, 0x88));
      }
      return convertView;
    }
  }

  private CheatManager cheats;
  /**
   * Holds the most recently created dialog so onDestroy can dismiss it if it is still showing;
   * each new dialog overwrites it.
   */
  private AlertDialog dialog;
  private ListView listView;
  private BannerAdManager bannerAd;
  /**
   * Supplies the code hint and help text used by the edit and help dialogs.
   */
  private CoreSettings textProvider;
  private ActionMode actionMode;
  /**
   * Set by every entry point just before showCheatDialog and read when the save button is pressed:
   * USER_ADD appends through addCheat, anything else rewrites through updateCheat.
   */
  private CheatManager.ChangeType pendingChange;
  private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
      // The positions are copied into a list here because actionMode.finish() at the end clears
      // the ListView's choices before any dialog button is pressed; the dialog listeners use this
      // captured list.
      final ArrayList<Integer> selected = getCheckedPositions(listView);
      if (selected.size() == 0) {
        return true;
      }
      // Edit and copy act only on the first checked position; onPrepareActionMode hides those
      // items when more than one row is checked.
      final int position = selected.get(0);
      switch (item.getItemId()) {
        case R.id.action_cheat_checkbox:
          CharSequence[] onoff = new CharSequence[]{getString(R.string.action_all_operation_on),
              getString(R.string.action_all_operation_off)};
          AlertDialog.Builder onOffBuilder = new AlertDialog.Builder(CheatActivity.this);
          onOffBuilder.setTitle(R.string.action_all_operation_onoff);
          onOffBuilder.setItems(onoff, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              if ((i >= 0) && (i <= 1)) {
                // Choice 0 turns the cheats on and choice 1 turns them off. The manager is then
                // reloaded into a fresh adapter.
                for (int j = selected.size() - 1; j >= 0; j--) {
                  cheats.setCheatEnabled(selected.get(j), (i == 0));
                }
                loadCheats();
              }
            }
          });
          onOffBuilder.setNegativeButton(android.R.string.cancel, null);
          dialog = onOffBuilder.create();
          dialog.show();
          break;
        case R.id.action_cheat_delete:
          AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
          builder.setTitle(R.string.string_delete);
          builder.setMessage(R.string.action_delete_confirm);
          builder.setPositiveButton(
              android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // Checked positions come back in ascending order, so the loop removes from the
                  // highest index down. For example, with positions 1 and 3 checked, index 3 goes
                  // first, so removing index 1 afterwards cannot shift the other target.
                  for (int j = selected.size() - 1; j >= 0; j--) {
                    cheats.removeCheat(selected.get(j));
                  }
                  loadCheats();
                }
              });
          builder.setNegativeButton(android.R.string.cancel, null);
          dialog = builder.create();
          dialog.show();
          break;
        case R.id.action_cheat_edit:
          String name = cheats.names.get(position);
          String code = cheats.codes.get(position);
          pendingChange = CheatManager.ChangeType.USER_UPDATE;
          showCheatDialog(position, name, code);
          break;
        case R.id.action_cheat_copy:
          // The copy is appended at the end, e.g. with 4 rows it lands at index 4 as "name -
          // Copy". The dialog then opens in update mode, so saving edits that new entry in place
          // and does not add another one.
          int copyPosition = listView.getCount();
          String copyName = cheats.names.get(position) + " - Copy";
          String copyCode = cheats.codes.get(position);
          addCheat(copyPosition, copyName, copyCode);
          pendingChange = CheatManager.ChangeType.USER_UPDATE;
          showCheatDialog(copyPosition, copyName, copyCode);
          break;
      }
      actionMode.finish();
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      actionMode.getMenuInflater().inflate(R.menu.menu_cheat_selected_item, menu);
      return true;
    }

    // Runs when the action mode ends, from finish() or from the user. It clears the field so the
    // next row tap starts a new mode, and resets every row's selected flag so the highlight goes
    // away.
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      CheatActivity.this.actionMode = null;
      listView.clearChoices();
      @SuppressWarnings("unchecked")
      CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
      // Each item is removed and reinserted at the same index, so the adapter count and order stay
      // unchanged through the loop.
      for (int j = 0; j < adapter.getCount(); ++j) {
        CheatItem cheat = adapter.getItem(j);
        adapter.remove(cheat);
        cheat.selected = false;
        adapter.insert(cheat, j);
      }
      adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      if (listView == null) {
        return false;
      }
      // Counts zero or one keep edit and copy visible; only more than one hides them.
      int itemsCount = listView.getCheckedItemCount();
      if (itemsCount > 1) {
        menu.findItem(R.id.action_cheat_edit).setVisible(false);
        menu.findItem(R.id.action_cheat_copy).setVisible(false);
      } else if (itemsCount == 1) {
        menu.findItem(R.id.action_cheat_edit).setVisible(true);
        menu.findItem(R.id.action_cheat_copy).setVisible(true);
      }
      return false;
    }
  };

  /**
   * Adds to the manager first and mirrors the row in the adapter only when the manager accepts it.
   * The boolean result tells the edit dialog whether to close or to stay open.
   */
  private Boolean addCheat(int position, String name, String code) {
    if (cheats.addCheat(name, code, true, position, CheatManager.ChangeType.USER_ADD)) {
      @SuppressWarnings("unchecked")
      CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
      CheatItem cheat = new CheatItem();
      cheat.enabled = true;
      cheat.code = code;
      cheat.name = name;
      adapter.add(cheat);
      adapter.notifyDataSetChanged();
      return true;
    } else {
      return false;
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.action_cheat);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void setCheatActive(int position, Boolean enabled) {
    cheats.setCheatEnabled(position, enabled);
  }

  /**
   * Reads the stored enabled flag so the rewrite through addCheat with USER_UPDATE keeps it. The
   * adapter row at the same position is then replaced.
   */
  private Boolean updateCheat(int position, String name, String code) {
    Boolean enabled = cheats.enabled.get(position);
    if (cheats.addCheat(name, code, enabled, position, CheatManager.ChangeType.USER_UPDATE)) {
      @SuppressWarnings("unchecked")
      CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
      adapter.remove(adapter.getItem(position));
      CheatItem cheat = new CheatItem();
      cheat.enabled = enabled;
      cheat.code = code;
      cheat.name = name;
      adapter.insert(cheat, position);
      adapter.notifyDataSetChanged();
      return true;
    } else {
      return false;
    }
  }

  private void setupAddButton() {
    FloatingActionButton add = (FloatingActionButton) findViewById(R.id.fab_new_add);
    if (add == null) {
      return;
    }
    add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // New cheats are appended at the current row count, e.g. index 3 when three cheats exist,
        // with a default name and an empty code.
        pendingChange = CheatManager.ChangeType.USER_ADD;
        showCheatDialog(
            listView.getCount(), getString(R.string.action_cheat_name_new), null);
      }
    });
  }

  /**
   * Rebuilds the whole adapter from the manager's parallel lists. It also re-finds the list view
   * and re-registers the click listener, so it is safe to call after any bulk change.
   */
  private void loadCheats() {
    List<CheatItem> items = new ArrayList<CheatItem>();
    for (int i = 0; i < cheats.names.size(); ++i) {
      CheatItem item = new CheatItem();
      item.name = cheats.names.get(i);
      item.code = cheats.codes.get(i);
      item.enabled = cheats.enabled.get(i);
      items.add(item);
    }
    CheatAdapter adapter = new CheatAdapter(this, R.layout.activity_cheat_list_item, items);
    listView = (ListView) findViewById(R.id.lv_cheat);
    if (listView == null) {
      return;
    }
    listView.setFastScrollEnabled(true);
    listView.setItemsCanFocus(true);
    listView.setAdapter(adapter);
    // With multiple choice mode, performItemClick toggles the position's checked state before
    // onItemClick runs, which the selection branch below reads back.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
          AdapterView<?> parent, final View view, final int position, long id) {
        final ListView list = (ListView) parent;
        final CheatItem item = (CheatItem) list.getItemAtPosition(position);
        @SuppressWarnings("unchecked")
        CheatAdapter adapter = (CheatAdapter) list.getAdapter();
        switch (view.getId()) {
          // Checkbox click: flips the cheat's enabled flag and saves it in the manager. The
          // list's own check toggle is undone, so the row's selection stays as it was.
          // Reinserting the item makes the adapter redraw the row with its new colour.
          case R.id.cb_cheat_active:
            list.setItemChecked(position, item.selected);
            item.enabled = !item.enabled;
            setCheatActive(position, item.enabled);
            adapter.remove(item);
            adapter.insert(item, position);
            adapter.notifyDataSetChanged();
            break;
          default:
            if (actionMode == null) {
              actionMode = startSupportActionMode(actionModeCallback);
            }
            // Selection click: copies the list's current checked state into item.selected. The
            // title then shows checked/total, e.g. "2/5", and invalidate() reruns
            // onPrepareActionMode so edit and copy hide or show.
            ArrayList<Integer> posArray = getCheckedPositions(listView);
            adapter.remove(item);
            item.selected = posArray.contains(position);
            adapter.insert(item, position);
            adapter.notifyDataSetChanged();
            int count = listView.getCheckedItemCount();
            actionMode.setTitle(count + "/" + listView.getCount());
            actionMode.invalidate();
            break;
        }
      }
    });
  }

  /**
   * position is the index to add at or to update. name prefills the name field, and a null code
   * leaves the code field empty so its hint shows.
   */
  private void showCheatDialog(final int position, String name, String code) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final EditText editName = new EditText(this);
    final EditText editCode = new EditText(this);
    TextView textViewName = new TextView(this);
    TextView textViewCode = new TextView(this);
    editName.setText(name);
    editName.setInputType(InputType.TYPE_CLASS_TEXT);
    if (code != null) {
      editCode.setText(code);
    }
    editCode.setHint(textProvider.getCodeHint());
    textViewName.setText(R.string.action_cheat_name);
    textViewCode.setText(R.string.action_cheat_code);
    layout.addView(textViewName);
    layout.addView(editName);
    layout.addView(textViewCode);
    layout.addView(editCode);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.string_edit);
    builder.setView(layout);
    builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showHelpDialog();
      }
    });
    builder.setNegativeButton(R.string.string_cancel, null);
    builder.setPositiveButton(R.string.dialog_decision, null);
    dialog = builder.create();
    dialog.show();
    // Replace the default handler so the dialog stays open when saving fails
    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String newName = editName.getText().toString();
        String newCode = editCode.getText().toString();
        boolean ret;
        if (pendingChange == CheatManager.ChangeType.USER_ADD) {
          ret = addCheat(position, newName, newCode);
        } else {
          ret = updateCheat(position, newName, newCode);
        }
        if (!ret) {
          // The dialog is dismissed only when the add or update succeeded.
          me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), R.string.action_cheat_add_error, Toast.LENGTH_LONG).show();
        } else {
          dialog.dismiss();
        }
      }
    });
  }

  private void showHelpDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.action_help);
    builder.setMessage(textProvider.getHelpText());
    builder.setPositiveButton(android.R.string.ok, null);
    dialog = builder.create();
    dialog.show();
    // The message view exists only once the dialog is shown; its text is made smaller so long help
    // text fits.
    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
    if (textView != null) {
      textView.setTextSize(10);
    }
  }

  private void showToggleAllDialog() {
    // Returns without a dialog when there are no cheats. The same checks are repeated inside the
    // listener because the dialog can outlive changes to the manager.
    if ((cheats == null) || (cheats.names == null)) {
      return;
    }
    if (cheats.names.size() == 0) {
      return;
    }
    CharSequence[] onoff = new CharSequence[]{
        getString(R.string.action_cheat_all_operation_on),
        getString(R.string.action_cheat_all_operation_off)};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.action_cheat_all_operation_on_off);
    builder.setItems(onoff, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        if ((i >= 0) && (i <= 1)) {
          if ((cheats == null) || (cheats.names == null)) {
            return;
          }
          // Choice 0 enables every cheat and choice 1 disables every cheat; the list is then
          // rebuilt from the manager.
          for (int j = 0; j < cheats.names.size(); j++) {
            cheats.setCheatEnabled(j, (i == 0));
          }
          loadCheats();
        }
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    dialog = builder.create();
    dialog.show();
  }

  private void showDeleteAllDialog() {
    if ((cheats == null) || (cheats.names == null)) {
      return;
    }
    if (cheats.names.size() == 0) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.action_all_operation_delete);
    builder.setMessage(R.string.action_all_delete_confirm);
    builder.setPositiveButton(
        android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            if ((cheats == null) || (cheats.names == null)) {
              return;
            }
            // Removes from the last index down to 0, so each index is still valid when it is
            // reached.
            for (int j = cheats.names.size() - 1; j >= 0; j--) {
              cheats.removeCheat(j);
            }
            loadCheats();
          }
        });
    builder.setNegativeButton(android.R.string.cancel, null);
    dialog = builder.create();
    dialog.show();
  }

  /**
   * Returns the checked positions in ascending key order. Entries whose value is false, such as
   * rows that were checked and then unchecked, are skipped. With no choice state the list is
   * empty.
   */
  public ArrayList<Integer> getCheckedPositions(ListView listView) {
    SparseBooleanArray checked = listView.getCheckedItemPositions();
    ArrayList<Integer> positions = new ArrayList<Integer>();
    if (checked == null) {
      return positions;
    }
    int size = checked.size();
    for (int i = 0; i < size; i++) {
      if (checked.valueAt(i)) {
        positions.add(checked.keyAt(i));
      }
    }
    return positions;
  }

  /**
   * Every exit, including the toolbar home button, reports RESULT_OK with an empty intent.
   */
  @Override
  public void finish() {
    Intent data = new Intent();
    setResult(Activity.RESULT_OK, data);
    super.finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cheat);
    actionMode = null;
    setupToolbar();
    // Created before any dialog can be opened, because the edit and help dialogs read the hint and
    // help text from it.
    textProvider = new CoreSettings(this);
    // acquire cheats
    Intent intent = getIntent();
    String romFilePath = intent.getStringExtra("ROM_FILE_PATH");
    // The manager must be loaded before loadCheats, which reads its names, codes and enabled lists
    // to build the rows.
    cheats = new CheatManager(this, romFilePath);
    // load cheats
    cheats.load(true);
    // setup and load views
    setupAddButton();
    loadCheats();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_cheat, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    if (dialog != null) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    }
    // The banner ad is destroyed only if one is set; pause and resume below forward to it
    // under the same check.
    if (bannerAd != null) {
      bannerAd.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_cheat_all_operation_on_off:
        showToggleAllDialog();
        return true;
      case R.id.action_cheat_all_operation_delete:
        showDeleteAllDialog();
        return true;
      case R.id.action_add:
        // Same add path as the floating button: append at the current row count with a default
        // name.
        pendingChange = CheatManager.ChangeType.USER_ADD;
        showCheatDialog(
            listView.getCount(), getString(R.string.action_cheat_name_new), null);
        return true;
      case R.id.action_help:
        showHelpDialog();
        return true;
      case android.R.id.home:
        finish();
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    if (bannerAd != null) {
      bannerAd.pause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bannerAd != null) {
      bannerAd.resume();
    }
  }
}
