/*
 * Lets the user pick a replacement PSX disc, either from a numbered list when SWAP_MODE is "index"
 * or by browsing folders starting in the folder of ROM_FILE_PATH, where files are shown only if
 * CoreSettings accepts them. Every exit goes through finish(), which always returns RESULT_OK with
 * SWAP_FILE and SWAP_INDEX extras. A picked file sends its path with index -1, a picked disc
 * number sends the index with a null file, and up navigation sends null and -1.
 */
package com.multi.emulator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.main.GameEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PsxDiskSwapActivity extends AppCompatActivity {
    /**
     * Number of discs shown in index mode, read from SWAP_MAX_INDEX with a default of 1.
     */
    private int swapMaxIndex;
    /**
     * Result values that finish() sends back; at most one of selectedFile and selectedIndex
     * carries a choice.
     */
    private String selectedFile;
    private int selectedIndex;
    private CoreSettings romFilter;
    /**
     * Folder currently listed, used by the parent button to go one level up.
     */
    private String currentFolder;
    private EditText folderPathView;
    private BannerAdManager bannerAd;
    private StoragePathManager slotPrefs;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.item_playing_menu_change_disk);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds two parallel arrays, the entry name as main text and the full path as subtext (empty
     * for folders), and wraps them in maps for a two-line SimpleAdapter. Clicking a folder lists
     * that folder, replacing the adapter and listener; clicking a file records its path and ends
     * the activity.
     */
    private void showFolder(String folderPath) {
        currentFolder = folderPath;
        final List<GameEntry> items = listEntries(folderPath);
        String mainItems[] = new String[items.size()];
        String subItems[] = new String[items.size()];
        for(int i = 0 ; i < items.size() ; i++) {
            mainItems[i] = items.get(i).title;
            if(!items.get(i).isFolder) {
                subItems[i] = items.get(i).filePath;
            } else {
                subItems[i] = "";
            }
        }
        List<Map<String, String>> dataList = new ArrayList<>();

        for(int i = 0 ; i < mainItems.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("main", mainItems[i]);
            item.put("sub", subItems[i]);
            dataList.add(item);
        }
        //指定アダプターを作成
        SimpleAdapter adapter = new SimpleAdapter(this, dataList, android.R.layout.simple_list_item_2, new String[]{"main","sub"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = (ListView)findViewById(R.id.lv_list);
        if(list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * 行がクリックされた時のコールバックメソッドです
                 *
                 * @param parent 親となるAdapterView<?>型の変数です
                 * @param view クリックされたアイテムを表すViewです
                 * @param position 選択アイテムの年配列番号です
                 * @param id 選択アイテムの行IDです
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores positions outside the entry list.
                    if(items.size() <= position) {
                        return;
                    }

                    GameEntry item = items.get(position);
                    if(item.isFolder) {
                        showFolder(item.filePath);
                    } else {
                        selectedFile = item.filePath;
                        selectedIndex = -1;
                        finish();
                    }
                }
            });
        }
    }

    /**
     * In index mode the folder path bar's views are removed; in folder mode the path field is
     * bound and the parent button is wired. At the file system root getParent returns null and the
     * button does nothing.
     */
    private void setFolderMode(boolean folderMode) {
        if(!folderMode) {
            LinearLayout linearLayoutForFolderPath = (LinearLayout)findViewById(R.id.linear_layout_for_folder_path);
            linearLayoutForFolderPath.removeAllViews();
            return;
        }

        folderPathView = (EditText)findViewById(R.id.et_folder_path);
        ImageButton buttonFolderToParent = (ImageButton)findViewById(R.id.button_folder_to_parent);
        buttonFolderToParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File path = new File(currentFolder);
                String parentPath = path.getParent();
                if(parentPath != null) {
                    showFolder(parentPath);
                }
            }
        });
    }

    /**
     * Also writes folderPath into the path field, so setFolderMode(true) must run first to bind
     * folderPathView. An unreadable folder yields an empty list. Directories are always kept,
     * while files are kept only if isSupportedFile accepts the name. Entries stay in the order
     * listFiles returns.
     */
    private List<GameEntry> listEntries(String folderPath) {
        folderPathView.setText(folderPath);
        List<GameEntry> entries = new LinkedList<>();
        File folder = new File(folderPath);
        File childFiles[] = folder.listFiles();
        if(childFiles == null) {
            return entries;
        }
        for(File f : childFiles) {
            GameEntry entry = new GameEntry();
            entry.title = f.getName();
            entry.filePath = f.getAbsolutePath();

            boolean valid;
            if(f.isDirectory()) {
                entry.isFolder = true;
                valid = true;
            } else {
                String fileName = f.getName();
                valid = romFilter.isSupportedFile(fileName, false);
            }
            if(valid) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Labels are the disc string followed by a 1-based number, e.g. with swapMaxIndex 3 the rows
     * end in 1, 2 and 3, while the zero-based position is what is returned.
     */
    private void showIndexList() {
        String items[] = new String[swapMaxIndex];
        for(int i = 0 ; i < swapMaxIndex ; i++) {
            items[i] = getString(R.string.string_disk) + (i + 1);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        ListView list = (ListView)findViewById(R.id.lv_list);
        if(list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * 行がクリックされた時のコールバックメソッドです
                 *
                 * @param parent 親となるAdapterView<?>型の変数です
                 * @param view クリックされたアイテムを表すViewです
                 * @param position 選択アイテムの年配列番号です
                 * @param id 選択アイテムの行IDです
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedFile = null;
                    selectedIndex = position;
                    finish();
                }
            });
        }
    }

    /**
     * Always reports RESULT_OK, including on cancel, so the receiver tells a real choice apart by
     * a non-null SWAP_FILE or a SWAP_INDEX of 0 or more.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), SecondActivity.class);
        intent.putExtra("SWAP_FILE", selectedFile);
        intent.putExtra("SWAP_INDEX", selectedIndex);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * SWAP_MODE must be present, since calling equals on a missing extra throws. Any mode other
     * than "index" browses from the parent folder of ROM_FILE_PATH.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psx_disk_swap);
        setupToolbar();

        romFilter = new CoreSettings(this);
        slotPrefs = new StoragePathManager(this);
        selectedFile = null;
        selectedIndex = -1;
        Intent intent = getIntent();
        final String swapMode = intent.getStringExtra("SWAP_MODE");
        swapMaxIndex = intent.getIntExtra("SWAP_MAX_INDEX", 1);
        String romFilePath = intent.getStringExtra("ROM_FILE_PATH");
        if(swapMode.equals("index")) {
            setFolderMode(false);
            showIndexList();
        } else {
            setFolderMode(true);
            showFolder(new File(romFilePath).getParent());
        }
    }

    @Override
    public void onDestroy() {
        if(bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Clears both choices before closing, so up navigation returns null and -1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            selectedFile = null;
            selectedIndex = -1;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if(bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(bannerAd != null) {
            bannerAd.resume();
        }
    }
}
