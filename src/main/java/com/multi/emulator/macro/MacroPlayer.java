package com.multi.emulator.macro;

import android.content.Context;

import com.multi.emulator.StoragePathManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the key macro from StoragePathManager.getMacroFilePath(), a text file. The first line is
 * the interval between steps in ms, and each later line is the button mask of one step, decimal or
 * 0x-hex. Blank lines are skipped. For example "100", "0x1", "0x3" gives two steps 100 ms apart.
 * A missing or unreadable file gives no steps.
 */
public class MacroPlayer {

    private Context context;
    private int interval;
    private List<Integer> actions = new ArrayList<>();

    public MacroPlayer(Context context) {
        this.context = context;
    }

    private static int parseValue(String text) {
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return (int) Long.parseLong(text.substring(2), 16);
        }
        return Integer.parseInt(text);
    }

    public void load() {
        actions.clear();
        String path = new StoragePathManager(context).getMacroFilePath();
        if (path == null) return;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            boolean first = true;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (first) {
                    interval = parseValue(line);
                    first = false;
                } else {
                    actions.add(parseValue(line));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A missing file lands here too; a broken file plays nothing rather than part of it.
            actions.clear();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getActionCount() {
        return actions.size();
    }

    public int getInterval() {
        return interval;
    }

    public int getAction(int index) {
        return actions.get(index);
    }
}
