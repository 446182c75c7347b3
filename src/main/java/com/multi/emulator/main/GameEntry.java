/*
 * Holds one row of the game list, which is a file, a folder or the entry leading up, with its
 * title and image paths.
 */
package com.multi.emulator.main;

import com.multi.emulator.utility.EmulatorUtils;

public class GameEntry {
    public String title = null;
    public String imagePath = null;
    public String filePath = null;
    public String label;
    public boolean isFolder = false;
    public boolean isUpEntry = false;

    public String getSortTitle() {
        return EmulatorUtils.removeExtension(title);
    }
}
