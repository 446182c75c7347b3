package com.multi.emulator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.utility.EmulatorUtils;

import java.util.ArrayList;

/**
 * Starts the game named by the "ROM_FILE" extra in SecondActivity and returns RESULT_OK when the
 * game ends. The other extras SecondActivity reads are passed on as given. A zip is unpacked into
 * the core's temp folder, which SecondActivity deletes on exit, and its game file goes out as
 * "UNARCHIVED_FILE". The ROM is also stored as the core's last played game.
 */
public class GameStartActivity extends AppCompatActivity {
    private final int gameRequestCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance only waits for the game already running.
        if (savedInstanceState != null) return;

        CoreSettings settings = new CoreSettings(this);
        Intent intent = getIntent();
        String romPath = intent.getStringExtra("ROM_FILE");
        String gamePath = romPath;

        Intent gameIntent = new Intent(this, SecondActivity.class);
        gameIntent.putExtras(intent);

        if (EmulatorUtils.isZipFile(romPath)) {
            ArrayList<String> files = new ArrayList<>();
            EmulatorUtils.unzip(romPath, settings.getTempDirectory(), files);
            for (String file : files) {
                if (settings.isSupportedFile(file, false)) {
                    gamePath = file;
                    gameIntent.putExtra("UNARCHIVED_FILE", file);
                    break;
                }
            }
        }

        String mode = intent.getStringExtra("MODE");
        if (EmulatorUtils.getFileExtension(gamePath).equalsIgnoreCase("fds")) {
            mode = "FDS";
        } else if (mode == null) {
            mode = "GAME";
        }
        gameIntent.putExtra("MODE", mode);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("LAST_PLAY_GAME_" + settings.getCoreName(), romPath).apply();

        startActivityForResult(gameIntent, gameRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        setResult(RESULT_OK);
        finish();
    }
}
