/*
 * Lists sixteen state-save slots for the ROM named in the intent, with slot 0 as the resume slot
 * and slots 1 to 15 numbered, and then saves, loads or deletes depending on the TYPE extra.
 * onCreate reads ROM_FILE_PATH and TYPE, sets the title, and calls loadSlots, which builds one
 * GameEntry per slot from StoragePathManager paths and passes them to StateSaveAdapter through
 * showSlots. The public selectSlot returns the chosen index as STATE_SELECTED_SLOT through
 * setResult. The public confirmDelete asks for confirmation, deletes the slot and then rebuilds
 * the list. actionType must be read before initToolbar or selectSlot run, since both branch on it.
 */
package com.multi.emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.multi.emulator.main.GameEntry;
import com.multi.emulator.statesave.StateSaveAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class StateSaveActivity extends AppCompatActivity {
    /**
     * Created in onCreate before loadSlots, which queries it for every slot.
     */
    private StoragePathManager stateStore;

    private String romPath;
    /**
     * Expected values are "delete", "load" and "resume_selected_slot", and any other value is
     * treated as saving.
     */
    private String actionType;

    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog confirmDialog;

    /**
     * Returns the last path segment, so "/roms/Game.nes" gives "Game.nes".
     */
    private static String fileNameOf(String path){
        return new File(path).getName();
    }

    private void loadSlots(){
        List<GameEntry> slots=new ArrayList<GameEntry>();
        // The screenshot lookup takes the ROM file name, while the save-data lookup below takes
        // the full romPath.
        String romName = fileNameOf(this.romPath);

        // Indices 0 to 15, the same bounds that selectSlot and confirmDelete check.
        for(int i=0 ; i<16 ; i++){
            GameEntry state=new GameEntry();
            if(i==0) state.title=getString(R.string.resume_state_data);
            else state.title="Slot"+i;
            // The image path is set whether or not a save exists.
            state.imagePath = stateStore.getStatePath(romName, i);

            Boolean saveExist = false;
            File saveFile = null;
            String saveFilePath = stateStore.getSaveDataPath(romPath,
                    StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, i);
            // A null path is treated like a missing file, and filePath then holds placeholder text
            // instead of a path.
            if(saveFilePath == null) {
                state.filePath= this.getString(R.string.string_save_no_exist);
            } else {
                saveFile=new File(saveFilePath);
                saveExist=saveFile.exists();
                state.filePath=saveExist ? saveFilePath :
                        getString(R.string.string_save_no_exist);
            }
            // Slot 0 never gets a time label, even when its save exists.
            if(i!=0 && saveExist){
                String saveFileTitle=stripExtension(saveFile.getName());
                String lastModifiedTime = "";
                try {
                    // File name ends with "_<date>_<time>", '-' separated
                    String[] fields = saveFileTitle.split("_");
                    // A title with no '_' yields a single field, so the index fields.length - 2 is
                    // -1 and the catch leaves the label empty.
                    String timeField = fields[fields.length - 1];
                    String dateField = fields[fields.length - 2];
                    String time = timeField.replaceAll("-", ":");
                    lastModifiedTime = dateField.replaceAll("-", "/") + " " + time;
                } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                state.label=lastModifiedTime;
            }else{
                state.label="";
            }
            slots.add(state);
        }
        showSlots(slots);
    }

    private void showSlots(List<GameEntry> slots){
        LinearLayoutManager lm = new LinearLayoutManager(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);

        StateSaveAdapter adapter = new StateSaveAdapter(this, slots);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A name with no dot, or with its only dot at the start, comes back unchanged: ".sav" stays
     * ".sav", while "a.b.sav" becomes "a.b".
     */
    private String stripExtension(String str) {
        int pos = str.lastIndexOf('.');
        if (pos == -1)
            return str;
        if (pos == 0)
            return str;
        return str.substring(0, pos);
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;

        String title;
        // Load and resume share the load title, delete gets the removal title, and any other value
        // gets the save title.
        switch (actionType) {
            case "delete":
                title = getString(R.string.context_menu_item_remove_state_save_data);
                break;
            case "load":
            case "resume_selected_slot":
                title = getString(R.string.action_state_save_load_title);
                break;
            default:
                title = getString(R.string.action_state_save_save_title);
                break;
        }
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void selectSlot(int index){
        if(index<0 || index>15) return;
        // In delete mode a tap does nothing, and deletion goes through confirmDelete instead.
        if (actionType.equals("delete")) return;
        // Loading needs an existing save file, while saving may target an empty slot and skips
        // these checks.
        if (actionType.equals("load") || actionType.equals("resume_selected_slot")) {
            // check if slot is valid to load
            String saveFilePath = stateStore.getSaveDataPath(romPath,
                    StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, index);
            if (saveFilePath == null) {
                ToastCompat.makeText(this, getString(R.string.action_state_save_invalid_data_selected),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            File saveFile = new File(saveFilePath);
            if (!saveFile.exists()) {
                ToastCompat.makeText(this, getString(R.string.action_state_save_invalid_data_selected),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent;
        // The target class only labels the result intent, because the result is delivered to
        // whichever activity started this one for a result.
        if (actionType.equals("resume_selected_slot")) intent=new Intent(this, GameStartActivity.class);
        else intent = new Intent(this, SecondActivity.class);

        intent.putExtra("STATE_SELECTED_SLOT", index);
        setResult(RESULT_OK, intent);
        finish();

    }

    public void confirmDelete(final int index){
        if(index<0 || index>15) return;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Uses the same slot naming as loadSlots.
        String title=index==0?getString(R.string.resume_state_data):"Slot"+index;
        builder.setTitle(title);
        builder.setMessage(R.string.string_delete_confirmation);

        builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toast text is deleteSaveData's return value followed by the delete message.
                String msg = stateStore.deleteSaveData(romPath,
                        StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, index) +
                        getString(R.string.string_delete_message);
                ToastCompat.makeText(StateSaveActivity.this, msg, Toast.LENGTH_SHORT).show();
                // Posting the rebuild to this thread's queue lets it run after the click handler
                // returns, not inside it.
                new Handler().post(new Runnable(){

                    @Override
                    public void run() {
                        loadSlots();
                    }

                });
            }

        });

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.string_cancel, null);
        confirmDialog=builder.create();
        confirmDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_save);

        stateStore=new StoragePathManager(this);
        Intent startIntent=getIntent();
        romPath =startIntent.getStringExtra("ROM_FILE_PATH");
        actionType=startIntent.getStringExtra("TYPE");

        // initToolbar switches on actionType, so the extras must be read first.
        initToolbar();

        loadSlots();
    }

    @Override
    public void onDestroy() {
        if(confirmDialog!=null && confirmDialog.isShowing()) confirmDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Up finishes without calling setResult, so the caller gets RESULT_CANCELED.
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
