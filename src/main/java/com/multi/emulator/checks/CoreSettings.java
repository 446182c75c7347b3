/*
 * Maps the selected console to everything that differs per console: save, temp and help paths,
 * accepted file extensions, external-controller tables, icon resources, preference names and keys,
 * and display numbers such as aspect ratio and texture size. Most lookups switch on the console's
 * code or name with the same labels, so a new console needs a case in each switch or it silently
 * takes that switch's default. getButtonNames, getButtonId and getButtonCodes must stay aligned
 * column for column, since the controller screens move button values between them by position. The
 * selection lives in the console field and in a private preferences file, and setCoreName updates
 * both together.
 */
package com.multi.emulator.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.R;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;

/**
 * Answers per-console questions for the console currently selected: paths, accepted files, input
 * tables, resources and preference keys. The selection is held in this object and persisted in the
 * prefs_system_console_settings file. Methods that read this.console, apart from getSavePath,
 * dereference it without a null check.
 */
public class CoreSettings{
    /**
     * Private preferences file holding only NOW_SELECTED_CONSOLE; the constructor reads it and
     * setCoreName writes it, so both must use this same name.
     */
    private final String prefsName = "prefs_system_console_settings";
    /**
     * The constructor assigns it in every branch, and setCoreName replaces it only after valueOf
     * succeeds, so a failed change leaves the previous console in place.
     */
    private CoreSettings.Console console;
    /**
     * Used for preferences and for string resources; labels and formats are resolved through it on
     * each call, so they follow the current locale.
     */
    private Context context;

    /**
     * Restores the last selection saved by setCoreName. With nothing saved, or with a code that has
     * no case, the console starts as PSX.
     */
    public CoreSettings(Context context) {
        this.context = context;
        // The default "PSX" applies when the key was never written, for example before setCoreName
        // has been called.
        String systemCode = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("NOW_SELECTED_CONSOLE", "PSX");
        // Unlike setCoreName, which throws for an unknown code, this switch absorbs any stored
        // code without a case into the default.
        switch (systemCode) {
            case "WSC":
                this.console = CoreSettings.Console.WSC;
                break;
            case "NES":
                this.console = CoreSettings.Console.NES;
                break;
            case "SNES":
                this.console = CoreSettings.Console.SNES;
                break;
            case "GBA":
                this.console = CoreSettings.Console.GBA;
                break;
            case "PCE":
                this.console = CoreSettings.Console.PCE;
                break;
            case "MD":
                this.console = CoreSettings.Console.MD;
                break;
            case "PSX":
                this.console = CoreSettings.Console.PSX;
                break;
            case "GBC":
                this.console = CoreSettings.Console.GBC;
                break;
            case "N64":
                this.console = CoreSettings.Console.N64;
                break;
            case "NDS":
                this.console = CoreSettings.Console.NDS;
                break;
            case "PSP":
                this.console = CoreSettings.Console.PSP;
                break;
            default:
            	// A stored code that matches no constant, such as one left by a removed console,
            	// restores PSX rather than failing.
            	this.console = CoreSettings.Console.PSX;
        }

    }

    /**
     * WSC, GBC and PSP keep 9. NES gets 15, SNES 7 and GBA 2. PCE, MD, PSX, N64 and NDS share the
     * default of 3.
     */
    public int getAspectHeight() {
        // The initial 9 is kept by the three consoles that only break, and overwritten by all
        // others.
        int result = 9;
        // systemCode and name() are equal for every constant, so this switch matches the same
        // labels as those that use name().
        switch (this.console.systemCode) {
            case "WSC":
            case "GBC":
            case "PSP":
                break;
            case "NES":
                result = 15;
                break;
            case "SNES":
                result = 7;
                break;
            case "GBA":
                result = 2;
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }

    public int getScreenRatioY() { return this.getAspectHeight(); }

    /**
     * Every Console constant has a case, and the default repeats the PSX path. Each path ends in a
     * slash, so a file name can be appended directly.
     */
    public String getTempDirectory() {
        // Every branch, default included, overwrites this empty start value.
        String result = "";
        switch (this.console.systemCode) {
            case "WSC":
                // The storage root is looked up on each call, so the result follows the current
                // external storage directory.
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/wsc/tmp/";
                break;
            case "NES":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/nes/tmp/";
                break;
            case "SNES":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/snes/tmp/";
                break;
            case "GBA":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/gba/tmp/";
                break;
            case "GBC":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/gbc/tmp/";
                break;
            case "PCE":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/pce/tmp/";
                break;
            case "MD":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/md/tmp/";
                break;
            case "PSX":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/psx/tmp/";
                break;
            case "N64":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/n64/tmp/";
                break;
            case "NDS":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/nds/tmp/";
                break;
            case "PSP":
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/psp/tmp/";
                break;
            default:
            	// Only a constant added without its own case reaches this line.
            	result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/psx/tmp/";
        }

        // Callers such as GameStartActivity pass this folder to unzip, so the trailing slash lets
        // file names follow it directly.
        return result;
    }

    /**
     * The tests run in order and the last branch is the fallback. GBA has no test of its own and
     * gets gba.txt, as does any console not listed.
     */
    public String getHelpFile() {
        // The codes are distinct, so at most one test matches; PSX selected fails six tests and
        // returns psx.txt on the seventh.
        return this.isPlatform("GBC") ? "file:///android_asset/authors/gbc.txt" : (this.isPlatform("WSC") ? "file:///android_asset/authors/wsc.txt" : (this.isPlatform("NES") ? "file:///android_asset/authors/nes.txt"
                : (this.isPlatform("SNES") ? "file:///android_asset/authors/snes.txt" : (this.isPlatform("PCE") ? "file:///android_asset/authors/pce.txt" : (this.isPlatform("MD") ? "file:///android_asset/authors/md.txt"
                : (this.isPlatform("PSX") ? "file:///android_asset/authors/psx.txt"
                : (this.isPlatform("N64") ? "file:///android_asset/authors/n64.txt" : (this.isPlatform("NDS") ? "file:///android_asset/authors/nds.txt" : (this.isPlatform("PSP") ? "file:///android_asset/authors/psp.txt" : "file:///android_asset/authors/gba.txt")))))))));
    }

    public String getSupportedFormats() {
        // Stays empty only for a console without a case, so an empty result means no format string
        // was found.
        String result = "";
        switch (this.console.systemCode) {
            case "WSC":
                // Each format string is fetched through the context, so translations of the
                // resources apply.
                result = this.context.getString(R.string.support_file_extension_wsc);
                break;
            case "NES":
                result = this.context.getString(R.string.support_file_extension_nes);
                break;
            case "SNES":
                result = this.context.getString(R.string.support_file_extension_snes);
                break;
            case "GBA":
                result = this.context.getString(R.string.support_file_extension_gba);
                break;
            case "GBC":
                result = this.context.getString(R.string.support_file_extension_gbc);
                break;
            case "PCE":
                result = this.context.getString(R.string.support_file_extension_pce);
                break;
            case "MD":
                result = this.context.getString(R.string.support_file_extension_md);
                break;
            case "PSX":
                result = this.context.getString(R.string.support_file_extension_psx);
                break;
            case "N64":
                result = this.context.getString(R.string.support_file_extension_n64);
                break;
            case "NDS":
                result = this.context.getString(R.string.support_file_extension_nds);
                break;
            case "PSP":
                result = this.context.getString(R.string.support_file_extension_psp);
                break;
            default:
                // Same empty value as the initial one; listed to mark the fallback explicitly.
                result = "";
        }

        return result;
    }

    /**
     * Converts a column index from the getButtonNames table into a button code. It returns -1
     * when the index falls on a header column. Each per-console table holds one entry for each
     * label after the headers, in the same order. A label added, removed or moved there needs the
     * same change here. For SNES, index 3 (the first button label after ID, name and player)
     * becomes 3 - 2 - 1 = 0 and maps to SNES_MAPPING[0] = 0. For GBC, index 2 becomes 0 and maps
     * to GBC_MAPPING[0] = 0.
     */
    public int getButtonId(int columnIndex) {
        // Stays -1 for the header columns and for any index that falls below the table after the
        // offsets.
        int result = -1;
        // The tables are built on every call and never handed out. Their lengths equal the label
        // count less the header columns: DEFAULT has 15 entries for 18 labels less three, and PSX
        // has 25 for 28 less three.
        int[] DEFAULT_MAPPING = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        // 16 entries, matching the 19 NES labels less ID, name and player.
        int[] NES_MAPPING = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 31, 23, 22, 18, 19, 21, 20, 39};
        int[] GBC_MAPPING = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        // 17 entries, matching the 19 GBA labels less ID and name, since GBA has no player column.
        int[] GBA_MAPPING = new int[]{0, 1, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        // 19 entries, matching the 22 SNES labels less three header columns.
        int[] SNES_MAPPING = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        // 18 entries, matching the 20 WSC labels less ID and name.
        int[] WSC_MAPPING = new int[]{0, 1, 2, 4, 7, 5, 6, 8, 9, 10, 11, 23, 22, 18, 19, 21, 20, 39};
        // 19 entries, matching the 22 MD labels less three header columns.
        int[] MD_MAPPING = new int[]{0, 1, 24, 12, 13, 25, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        int[] PSX_MAPPING = new int[]{0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3, 2, 4, 5, 6, 7, 32, 33, 23, 22, 18, 19, 21, 20, 39};
        // 22 entries, matching the 25 N64 labels less three header columns.
        int[] N64_MAPPING = new int[]{0, 1, 34, 35, 36, 37, 14, 15, 38, 2, 4, 5, 6, 7, 32, 23, 22, 18, 19, 21, 20, 39};
        // 19 entries, matching the 21 NDS labels less ID and name.
        int[] NDS_MAPPING = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        // 20 entries, matching the 22 PSP labels less ID and name.
        int[] PSP_MAPPING = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 32, 23, 22, 18, 19, 21, 20, 39};
        // The first two entries are headers; consoles with a player column skip one more
        columnIndex = columnIndex - 2;

        // SNES, MD, PSX, NES, N64 and the default branch match the consoles whose getButtonNames
        // row has a player column at index 2. That is why only these branches subtract one more.
        // WSC, GBC, GBA, NDS and PSP have no such column. An index below the offset leaves the
        // result at -1.
        switch (this.console.name()) {
            // Only the lower bound is tested; an index past the last label throws
            // ArrayIndexOutOfBoundsException. For WSC, index 2 becomes 0 and gives 0, and the last
            // label at index 19 becomes 17 and gives 39.
            case "WSC":
                if (columnIndex >= 0) {
                    result = WSC_MAPPING[columnIndex];
                }
                break;
            case "GBC":
                if (columnIndex >= 0) {
                    result = GBC_MAPPING[columnIndex];
                }
                break;
            // For GBA, index 4 (the L label) becomes 2 and gives GBA_MAPPING[2] = 14.
            case "GBA":
                if (columnIndex >= 0) {
                    result = GBA_MAPPING[columnIndex];
                }
                break;
            case "SNES":
                --columnIndex;
                if (columnIndex >= 0) {
                    result = SNES_MAPPING[columnIndex];
                }
                break;
            // For MD, index 5 (the C label) becomes 5 - 2 - 1 = 2 and gives MD_MAPPING[2] = 24.
            // Index 2, the player column, becomes -1 and the result stays -1.
            case "MD":
                --columnIndex;
                if (columnIndex >= 0) {
                    result = MD_MAPPING[columnIndex];
                }
                break;
            // For PSX, index 9 (the L2 label) becomes 9 - 3 = 6 and gives PSX_MAPPING[6] = 26.
            case "PSX":
                --columnIndex;
                if (columnIndex >= 0) {
                    result = PSX_MAPPING[columnIndex];
                }
                break;
            // For NES, index 11 (the mic label) becomes 8 and gives NES_MAPPING[8] = 31, the code
            // no other table holds.
            case "NES":
                --columnIndex;
                if (columnIndex >= 0) {
                    result = NES_MAPPING[columnIndex];
                }
                break;
            // For N64, index 10 (the R label) becomes 7 and gives N64_MAPPING[7] = 15.
            case "N64":
                --columnIndex;
                if (columnIndex >= 0) {
                    result = N64_MAPPING[columnIndex];
                }
                break;
            // For NDS, index 2 becomes 0 and gives NDS_MAPPING[0] = 0, with no player offset.
            case "NDS":
                if (columnIndex >= 0) {
                    result = NDS_MAPPING[columnIndex];
                }
                break;
            // For PSP, index 14 (the analog label) becomes 12 and gives PSP_MAPPING[12] = 32.
            case "PSP":
                if (columnIndex >= 0) {
                    result = PSP_MAPPING[columnIndex];
                }
                break;
            // PCE has no case and lands here together with any console added without one; PCE
            // index 3 becomes 0 and gives DEFAULT_MAPPING[0] = 0, which fits because the default
            // label row also has a player column.
            default:
                --columnIndex;
                if (columnIndex >= 0) {
                    result = DEFAULT_MAPPING[columnIndex];
                }
        }

        return result;
    }

    /**
     * Only button keys 0, 1, 12, 13, 14, 15 and 28 have icons of their own; any other key returns
     * input_btn_a. PSX and PSP use the ps icon set, and every other console uses the plain set.
     * Key 28 has one icon whatever outline is.
     */
    public int getButtonDrawable(int buttonKey, boolean outline) {
        // This plain icon is also the fallback for PSX and PSP, not the ps version, when the key
        // has no case.
        int resource = R.drawable.input_btn_a;

        // Only the icon set depends on the console; the keys with icons are the same in both
        // branches.
        switch (this.console.name()) {
            case "PSX":
            case "PSP":
                switch(buttonKey) {
                    case 0:
                        if (outline) {
                            resource = R.drawable.input_btn_a_ps_o;
                        } else {
                            resource = R.drawable.input_btn_a_ps;
                        }
                        break;
                    case 1:
                        if (outline) {
                            resource = R.drawable.input_btn_b_ps_o;
                        } else {
                            resource = R.drawable.input_btn_b_ps;
                        }
                        break;
                    case 12:
                        if (outline) {
                            resource = R.drawable.input_btn_x_ps_o;
                        } else {
                            resource = R.drawable.input_btn_x_ps;
                        }
                        break;
                    case 13:
                        if (outline) {
                            resource = R.drawable.input_btn_y_ps_o;
                        } else {
                            resource = R.drawable.input_btn_y_ps;
                        }
                        break;
                    case 14:
                        if (outline) {
                            resource = R.drawable.input_btn_l_ps_o;
                        } else {
                            resource = R.drawable.input_btn_l_ps;
                        }
                        break;
                    case 15:
                        if (outline) {
                            resource = R.drawable.input_btn_r_ps_o;
                        } else {
                            resource = R.drawable.input_btn_r_ps;
                        }
                        break;
                    // No break is needed after this last inner case; the outer break ends the PSX
                    // and PSP branch.
                    case 28:
                        resource = R.drawable.input_btn_ab_ps;
                        break;
                }
                break;
            // Every console except PSX and PSP, including any without a case, uses the plain set.
            default:
                switch(buttonKey) {
                    case 0:
                        if (outline) {
                            resource = R.drawable.input_btn_a_o;
                        } else {
                            resource = R.drawable.input_btn_a;
                        }
                        break;
                    case 1:
                        if (outline) {
                            resource = R.drawable.input_btn_b_o;
                        } else {
                            resource = R.drawable.input_btn_b;
                        }
                        break;
                    case 12:
                        if (outline) {
                            resource = R.drawable.input_btn_x_o;
                        } else {
                            resource = R.drawable.input_btn_x;
                        }
                        break;
                    case 13:
                        if (outline) {
                            resource = R.drawable.input_btn_y_o;
                        } else {
                            resource = R.drawable.input_btn_y;
                        }
                        break;
                    case 14:
                        if (outline) {
                            resource = R.drawable.input_btn_l_o;
                        } else {
                            resource = R.drawable.input_btn_l;
                        }
                        break;
                    case 15:
                        if (outline) {
                            resource = R.drawable.input_btn_r_o;
                        } else {
                            resource = R.drawable.input_btn_r;
                        }
                        break;
                    case 28:
                        resource = R.drawable.input_btn_ab;
                        break;
                }
        }

        return resource;
    }

    public int getInputDrawable(int buttonKey, boolean outline) { return this.getButtonDrawable(buttonKey, outline); }

    /**
     * This code is what EmulatorCore.init appends to the core class name and what
     * GameStartActivity appends to its last-played key, so changing a systemCode changes both.
     */
    public String getCoreName() {
        return this.console.systemCode;
    }

    public String getPlatform() { return this.getCoreName(); }

    public String getPlatformName() { return this.getCoreName(); }

    public String getSystemType() { return this.getCoreName(); }

    /**
     * The system codes in Console order; setCoreName takes any of them.
     */
    public String[] getCoreNames() {
        // values() returns a new array in declaration order each time, so the result starts with
        // GBC and the caller may modify it freely.
        CoreSettings.Console[] consoles = CoreSettings.Console.values();
        String[] names = new String[consoles.length];
        for (int i = 0; i < consoles.length; i++) {
            names[i] = consoles[i].systemCode;
        }
        return names;
    }

    /**
     * Returns the data folder stored in the default preferences when one is set and exists on
     * disk. Otherwise it returns the MatsuPlayer folder at the root of external storage. With
     * isLegacy false, a per-console folder with a trailing slash is appended: a stored
     * "/storage/x" with SNES selected gives "/storage/x/snes/". With isLegacy true, or with no
     * console, the root comes back without a trailing slash.
     */
    public String getSavePath(boolean isLegacy) {
        // Overwritten at once by the stored value; the empty start only marks the variable as set.
        String savePath = "";
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Same key as setSavePath writes; an empty default means no custom folder is stored.
        savePath = pref.getString("key_settings_save_data_path", "");
        File file = new File(savePath);
        // The empty check covers a path never set or cleared by clearCustomSavePath. The exists check
        // covers a folder removed since it was chosen.
        if (savePath.equals("") || !file.exists()) {
            // The fallback folder is built from the storage root on each call.
            savePath = sdCard + "/MatsuPlayer";
        }

        // This null guard lets the method serve before any console is set; no other method that
        // reads the console has one.
        if (this.console != null && !isLegacy) {
            // Every constant has a case, so any console gets its folder; the appended names are
            // the lowercase codes that getSaveDataList also builds.
            switch (this.console.systemCode) {
                case "WSC":
                    savePath = savePath + "/wsc/";
                    break;
                case "NES":
                    savePath = savePath + "/nes/";
                    break;
                case "SNES":
                    savePath = savePath + "/snes/";
                    break;
                case "GBA":
                    savePath = savePath + "/gba/";
                    break;
                case "PCE":
                    savePath = savePath + "/pce/";
                    break;
                case "MD":
                    savePath = savePath + "/md/";
                    break;
                case "PSX":
                    savePath = savePath + "/psx/";
                    break;
                case "N64":
                    savePath = savePath + "/n64/";
                    break;
                case "NDS":
                    savePath = savePath + "/nds/";
                    break;
                case "PSP":
                    savePath = savePath + "/psp/";
                    break;
                case "GBC":
                    savePath = savePath + "/gbc/";
            }
        }

        // With isLegacy false the path ends in a slash; with true it does not, which
        // getSaveDataList relies on when it adds its own slashes.
        return savePath;
    }

    /**
     * Alias with the same result as getSavePath.
     */
    public String getSaveRoot(boolean isLegacy) { return this.getSavePath(isLegacy); }

    /**
     * One line per console with the folder getSavePath gives for it. With isLegacy true, only the
     * root.
     */
    public String getSaveDataList(boolean isLegacy) {
        // The legacy form is taken so the root has no console folder and no trailing slash before
        // the console parts are added.
        String root = this.getSavePath(true);
        if (isLegacy) {
            return root;
        }
        String list = "";
        for (CoreSettings.Console console : CoreSettings.Console.values()) {
            // For a root "/storage/x" the first two lines are "/storage/x/gbc/" and
            // "/storage/x/wsc/", following Console order; lowercasing the code gives the same
            // folder names getSavePath appends.
            list = list + root + "/" + console.systemCode.toLowerCase() + "/" + System.getProperty("line.separator");
        }
        // trim removes the line separator left after the last folder, so the text ends with the
        // PSP folder.
        return list.trim();
    }

    /**
     * Replaces the in-memory console at once and persists its systemCode under the key the
     * constructor reads. apply() writes to disk in the background, but the preferences object in
     * this process already holds the new value.
     */
    public void setCoreName(String coreName) {
        // valueOf throws IllegalArgumentException for a name with no constant and
        // NullPointerException for null, before the field or the preferences change.
        this.console = CoreSettings.Console.valueOf(coreName);
        SharedPreferences pref = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stores the code the constructor switch reads; since code and name are equal, it also
        // works with valueOf.
        editor.putString("NOW_SELECTED_CONSOLE", this.console.systemCode);
        editor.apply();
    }

    /**
     * Exact, case-sensitive comparison with systemCode, so "snes" does not match SNES.
     */
    public boolean isPlatform(String systemCode) {
        // Called by every alias below and by the ternary chains, so all of them share the
        // case-sensitive rule.
        return this.console.systemCode.equals(systemCode);
    }

    public boolean isSystem(String systemCode) { return this.isPlatform(systemCode); }

    public boolean hasPlatform(String systemCode) { return this.isPlatform(systemCode); }

    public boolean isSystemType(String systemCode) { return this.isPlatform(systemCode); }

    public boolean supportsSystem(String systemCode) { return this.isPlatform(systemCode); }

    public boolean isCoreEnabled(String systemCode) { return this.isPlatform(systemCode); }

    /**
     * Decides by file extension alone, compared without regard to case, except for PSX when
     * hasBios is set. The same extension can belong to several consoles, so the answer depends on
     * the selected console. bin is accepted for MD and PSX, cue for PCE and PSX, and iso for PSP
     * and PSX.
     */
    public boolean isSupportedFile(String fileName, boolean hasBios) {
        boolean result = false;
        // The extension is taken once and then compared against the selected console's list only.
        String ext = EmulatorUtils.getFileExtension(fileName);
        // Each case breaks early when no extension matches, which leaves result at false.
        switch (this.console.systemCode) {
            case "WSC":
                if (!ext.equalsIgnoreCase("ws") && !ext.equalsIgnoreCase("wsc")) {
                    break;
                }

                result = true;
                break;
            case "NES":
                if (!ext.equalsIgnoreCase("nes") && !ext.equalsIgnoreCase("unf") && !ext.equalsIgnoreCase("fds")) {
                    break;
                }
                
                result = true;
                break;
            case "SNES":
                if (!ext.equalsIgnoreCase("smc") && !ext.equalsIgnoreCase("sfc")) {
                    break;
                }
                
                result = true;
                break;
            case "GBA":
                // Single-extension consoles assign the comparison directly instead of using the
                // early-break form.
                result = ext.equalsIgnoreCase("gba");
                break;
            case "PCE":
                if (!ext.equalsIgnoreCase("pce") && !ext.equalsIgnoreCase("cue")) {
                    break;
                }
                
                result = true;
                break;
            case "MD":
                // bin here means an MD game when MD is selected, whatever the file contains.
                if (!ext.equalsIgnoreCase("smd") && !ext.equalsIgnoreCase("gen") && !ext.equalsIgnoreCase("sms") && !ext.equalsIgnoreCase("gg") && !ext.equalsIgnoreCase("md")
                        && !ext.equalsIgnoreCase("bin")) {
                    break;
                }

                result = true;
                break;
            case "N64":
                if (!ext.equalsIgnoreCase("n64") && !ext.equalsIgnoreCase("v64") && !ext.equalsIgnoreCase("z64")) {
                    break;
                }
                
                result = true;
                break;
            case "NDS":
                result = ext.equalsIgnoreCase("nds");
                break;
            case "PSP":
                // Only iso is taken for PSP, so a cue or bin file is refused even though PSX
                // accepts it.
                result = ext.equalsIgnoreCase("iso");
                break;
            case "GBC":
                if (!ext.equalsIgnoreCase("gb") && !ext.equalsIgnoreCase("gbc")) {
                    break;
                }

                result = true;
                break;
            // With hasBios false, the extension alone decides; GameStartActivity calls it that way
            // for files taken from a zip.
            case "PSX":
                if (!ext.equalsIgnoreCase("iso") && !ext.equalsIgnoreCase("cue") && !ext.equalsIgnoreCase("bin")
                        && !ext.equalsIgnoreCase("mdf") && !ext.equalsIgnoreCase("pbp") && !ext.equalsIgnoreCase("toc")
                        && !ext.equalsIgnoreCase("bin") && !ext.equalsIgnoreCase("mdf") && !ext.equalsIgnoreCase("cbn")
                        && !ext.equalsIgnoreCase("m3u") && !ext.equalsIgnoreCase("img")) {
                    break;
                }

                // With the flag set, the file itself is checked as well
                if (hasBios) {
                    // init is given the context before checkRom runs, and this happens again on
                    // every such call.
                    EmulatorCore.init(this.context);
                    // EmulatorCore returns false when the core fails to load or has no checkRom,
                    // so with the flag set a PSX file passes only when the loaded core accepts it.
                    result = EmulatorCore.checkRom(fileName);
                } else {
                    result = true;
                }
                break;
            default:
                // A console without a case accepts no file.
                break;
        }
        return result;
    }

    /**
     * Alias with the same arguments and result as isSupportedFile.
     */
    public boolean isSupportedExtension(String fileName, boolean hasBios) { return this.isSupportedFile(fileName, hasBios); }

    public boolean isRomPath(String fileName, boolean hasBios) { return this.isSupportedFile(fileName, hasBios); }

    /**
     * Appends an underscore and the lowercase code, so "layout" becomes "layout_snes" for SNES.
     */
    public String getPrefKey(String formatStr) {
        // Every constant has a case, each suffix being the lowercase code, so the default leaves
        // the key unchanged only for a console added without one.
        switch (this.console.name()) {
            case "WSC":
                formatStr = formatStr + "_wsc";
                break;
            case "NES":
                formatStr = formatStr + "_nes";
                break;
            case "SNES":
                formatStr = formatStr + "_snes";
                break;
            case "GBA":
                formatStr = formatStr + "_gba";
                break;
            case "PCE":
                formatStr = formatStr + "_pce";
                break;
            case "MD":
                formatStr = formatStr + "_md";
                break;
            case "PSX":
                formatStr = formatStr + "_psx";
                break;
            case "GBC":
                formatStr = formatStr + "_gbc";
                break;
            case "N64":
                formatStr = formatStr + "_n64";
                break;
            case "NDS":
                formatStr = formatStr + "_nds";
                break;
            case "PSP":
                formatStr = formatStr + "_psp";
                break;
            default:
        }

        // An empty argument gives only the suffix, which getDbSuffix uses.
        return formatStr;
    }

    public String getKey(String formatStr) { return this.getPrefKey(formatStr); }

    /**
     * Suffix of the controller database file name, for example "_snes".
     */
    public String getDbSuffix() { return this.getPrefKey(""); }

    /**
     * Written as inclusions: WSC, GBA, GBC, NDS and PSP return false.
     */
    public boolean isMultiPlayer() {
        String consoleName = this.console.name();
        // PCE is included here, although it shares the default tables elsewhere.
        return consoleName.equals("NES") || consoleName.equals("SNES") || consoleName.equals("PCE") || consoleName.equals("MD") || consoleName.equals("PSX") || consoleName.equals("N64");
    }

    public boolean isPlayerSelectable() { return this.isMultiPlayer(); }

    public boolean hasPlayerSetting() { return this.isMultiPlayer(); }

    /**
     * Writes to the default preferences under the same key getSavePath reads. The path is stored
     * as given and is checked for existence only when read.
     */
    public void setSavePath(String path) {
        // Default preferences, not the private console file, so this setting is shared by every
        // console.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("key_settings_save_data_path", path);
        // apply() writes in the background, but getSavePath in this process sees the new value on
        // its next read.
        editor.apply();
    }

    public boolean hasXYButtons() {
        String consoleName = this.console.name();
        // These five consoles are the ones whose label rows include x and y or square and triangle
        // buttons.
        return consoleName.equals("PSX") || consoleName.equals("SNES") || consoleName.equals("MD") || consoleName.equals("NDS") || consoleName.equals("PSP");
    }

    public boolean hasXyButtons() { return this.hasXYButtons(); }

    public boolean hasAnalogStick() {
        String consoleName = this.console.name();
        // The same three consoles whose label rows carry an analog entry.
        return consoleName.equals("PSX") || consoleName.equals("N64") || consoleName.equals("PSP");
    }

    public boolean hasAnalogLeft() { return this.hasAnalogStick(); }

    public boolean hasAnalogRight() {
        // PSX is the only console whose labels include a right analog entry.
        return this.console.name().equals("PSX");
    }

    public boolean hasShoulderButtons() {
        String consoleName = this.console.name();
        // Inclusion list; MD, NES, PCE, WSC and GBC return false.
        return consoleName.equals("PSX") || consoleName.equals("SNES") || consoleName.equals("GBA") || consoleName.equals("N64") || consoleName.equals("NDS") || consoleName.equals("PSP");
    }

    public boolean hasLRButtons() { return this.hasShoulderButtons(); }

    public boolean hasLrButtons() { return this.hasShoulderButtons(); }

    /**
     * Written as exclusions, so every console not named, PSP included, returns true.
     */
    public boolean hasSelectButton() {
        String consoleName = this.console.name();
        return !consoleName.equals("WSC") && !consoleName.equals("N64");
    }

    public boolean hasSelect() { return this.hasSelectButton(); }

    public boolean hasButtonD() { return this.hasSelectButton(); }

    public boolean hasCZButtons() {
        // MD is the only console whose label row has a C and a Z button.
        return this.console.name().equals("MD");
    }

    public boolean hasCzButtons() { return this.hasCZButtons(); }

    public boolean hasThumbButtons() { return this.hasCZButtons(); }

    public boolean hasBiosSettings() {
        String consoleName = this.console.name();
        // Inclusion list; every other console returns false.
        return consoleName.equals("NES") || consoleName.equals("PCE") || consoleName.equals("PSX") || consoleName.equals("GBA") || consoleName.equals("NDS");
    }

    /**
     * Written as exclusions: WSC, NES, GBA, PCE and GBC return true.
     */
    public boolean isRaisedButtonLayout() {
        String consoleName = this.console.name();
        // Every console without a case, as with hasSelectButton, returns true.
        return !consoleName.equals("SNES") && !consoleName.equals("PSX") && !consoleName.equals("MD") && !consoleName.equals("N64") && !consoleName.equals("NDS") && !consoleName.equals("PSP");
    }

    /**
     * Except for WSC, each array here equals the table getButtonId uses for the same
     * console. GBC and any console without a case get the default array, which equals GBC_MAPPING.
     * A code changed in one place needs the same change in the other.
     */
    public int[] getButtonCodes() {
        // Every branch, default included, assigns an array, so callers never see null.
        int[] buttonCodes = null;
        switch (this.console.name()) {
            case "WSC":
                // The order of each array is also the order of the DEVICE_BUTTONS list exchanged
                // with the edit screen, so moving a code changes which stored value pairs with it.
                buttonCodes = new int[]{0, 1, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 8, 9, 10, 11, 39};
                break;
            case "GBA":
                buttonCodes = new int[]{0, 1, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "SNES":
                buttonCodes = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "MD":
                buttonCodes = new int[]{0, 1, 24, 12, 13, 25, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "PSX":
                buttonCodes = new int[]{0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3, 2, 4, 5, 6, 7, 32, 33, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "NES":
                buttonCodes = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 31, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "N64":
                buttonCodes = new int[]{0, 1, 34, 35, 36, 37, 14, 15, 38, 2, 4, 5, 6, 7, 32, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "NDS":
                buttonCodes = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
                break;
            case "PSP":
                buttonCodes = new int[]{0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 32, 23, 22, 18, 19, 21, 20, 39};
                break;
            default:
            	// Taken by GBC and PCE, and by any console added without a case.
            	buttonCodes = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 39};
        }
        // A new array on each call; callers may keep or change it without affecting later calls.
        return buttonCodes;
    }

    /**
     * Column 0 is the literal "ID" and column 1 the controller name. SNES, MD, PSX, NES, N64 and
     * the default also put a player column at index 2, which getButtonId accounts for with
     * its extra decrement. WSC, GBC, GBA, NDS and PSP start their buttons at index 2.
     */
    public String[] getButtonNames() {
        // Every branch, default included, assigns an array, so the result is never null.
        String[] labels = null;
        switch (this.console.name()) {
            case "WSC":
                // 20 labels: two headers and 18 buttons, matching WSC_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_x1), this.context.getString(R.string.settings_ext_controller_button_x2), this.context.getString(R.string.settings_ext_controller_button_x3), this.context.getString(R.string.settings_ext_controller_button_x4), this.context.getString(R.string.settings_ext_controller_button_y1), this.context.getString(R.string.settings_ext_controller_button_y2), this.context.getString(R.string.settings_ext_controller_button_y3), this.context.getString(R.string.settings_ext_controller_button_y4), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "GBC":
                // 17 labels: two headers and 15 buttons, matching GBC_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "GBA":
                // 19 labels: two headers and 17 buttons, matching GBA_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_l), this.context.getString(R.string.settings_ext_controller_button_r), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "SNES":
                // 22 labels: three headers and 19 buttons, matching SNES_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_x), this.context.getString(R.string.settings_ext_controller_button_y), this.context.getString(R.string.settings_ext_controller_button_l), this.context.getString(R.string.settings_ext_controller_button_r), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "MD":
                // 22 labels: three headers and 19 buttons, matching MD_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_c), this.context.getString(R.string.settings_ext_controller_button_x), this.context.getString(R.string.settings_ext_controller_button_y), this.context.getString(R.string.settings_ext_controller_button_z), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "PSX":
                // 28 labels: three headers and 25 buttons, matching PSX_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_circle), this.context.getString(R.string.settings_ext_controller_button_cross), this.context.getString(R.string.settings_ext_controller_button_triangle), this.context.getString(R.string.settings_ext_controller_button_square), this.context.getString(R.string.settings_ext_controller_button_l1), this.context.getString(R.string.settings_ext_controller_button_r1), this.context.getString(R.string.settings_ext_controller_button_l2), this.context.getString(R.string.settings_ext_controller_button_r2), this.context.getString(R.string.settings_ext_controller_button_l3), this.context.getString(R.string.settings_ext_controller_button_r3), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_anlog_l), this.context.getString(R.string.settings_ext_controller_button_anlog_r), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "NES":
                // 19 labels: three headers and 16 buttons, matching NES_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_mic), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "N64":
                // 25 labels: three headers and 22 buttons, matching N64_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_c1), this.context.getString(R.string.settings_ext_controller_button_c2), this.context.getString(R.string.settings_ext_controller_button_c3), this.context.getString(R.string.settings_ext_controller_button_c4), this.context.getString(R.string.settings_ext_controller_button_l), this.context.getString(R.string.settings_ext_controller_button_r), this.context.getString(R.string.settings_ext_controller_button_trigger_z), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_anlog_n64), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "NDS":
                // 21 labels: two headers and 19 buttons, matching NDS_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_x), this.context.getString(R.string.settings_ext_controller_button_y), this.context.getString(R.string.settings_ext_controller_button_l), this.context.getString(R.string.settings_ext_controller_button_r), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            case "PSP":
                // 22 labels: two headers and 20 buttons, matching PSP_MAPPING.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_button_circle), this.context.getString(R.string.settings_ext_controller_button_cross), this.context.getString(R.string.settings_ext_controller_button_triangle), this.context.getString(R.string.settings_ext_controller_button_square), this.context.getString(R.string.settings_ext_controller_button_l), this.context.getString(R.string.settings_ext_controller_button_r), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_anlog_l), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
                break;
            default:
                // 18 labels: three headers and 15 buttons, matching DEFAULT_MAPPING; PCE uses this
                // row.
                labels = new String[]{"ID", this.context.getString(R.string.settings_ext_controller_name), this.context.getString(R.string.settings_ext_controller_player), this.context.getString(R.string.settings_ext_controller_button_a), this.context.getString(R.string.settings_ext_controller_button_b), this.context.getString(R.string.settings_ext_controller_button_select), this.context.getString(R.string.settings_ext_controller_button_start), this.context.getString(R.string.settings_ext_controller_button_up), this.context.getString(R.string.settings_ext_controller_button_down), this.context.getString(R.string.settings_ext_controller_button_left), this.context.getString(R.string.settings_ext_controller_button_right), this.context.getString(R.string.settings_ext_controller_button_menu), this.context.getString(R.string.settings_ext_controller_button_screen_shot), this.context.getString(R.string.settings_ext_controller_button_save), this.context.getString(R.string.settings_ext_controller_button_load), this.context.getString(R.string.settings_ext_controller_button_play_speedy), this.context.getString(R.string.settings_ext_controller_button_play_back), this.context.getString(R.string.settings_ext_controller_button_macro)};
        }

        return labels;
    }

    /**
     * WSC keeps separate virtual-input preferences for portrait and landscape, chosen by the
     * portrait checkbox in the default preferences.
     */
    public String getPrefsName() {
        // Every branch, default included, assigns a name, so the empty start is never returned.
        String inputPrefs = "";
        switch (this.console.name()) {
            case "WSC":
                // Read on each call, so a change to the portrait checkbox takes effect the next
                // time the name is asked for.
                boolean isEnabledPortraitMode = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("key_checkbox_core_enable_portrait_mode_wsc", false);
                if (isEnabledPortraitMode) {
                    inputPrefs = "prefs_virtual_input_settings_portrait_wsc";
                } else {
                    inputPrefs = "prefs_virtual_input_settings_wsc";
                }
                break;
            case "NES":
                inputPrefs = "prefs_virtual_input_settings_nes";
                break;
            case "SNES":
                inputPrefs = "prefs_virtual_input_settings_snes";
                break;
            case "GBA":
                inputPrefs = "prefs_virtual_input_settings_gba";
                break;
            case "PCE":
                inputPrefs = "prefs_virtual_input_settings_pce";
                break;
            case "MD":
                inputPrefs = "prefs_virtual_input_settings_md";
                break;
            case "PSX":
                inputPrefs = "prefs_virtual_input_settings_psx";
                break;
            case "GBC":
                inputPrefs = "prefs_virtual_input_settings_gbc";
                break;
            case "N64":
                inputPrefs = "prefs_virtual_input_settings_n64";
                break;
            case "NDS":
                inputPrefs = "prefs_virtual_input_settings_nds";
                break;
            case "PSP":
                inputPrefs = "prefs_virtual_input_settings_psp";
                break;
            default:
                // Shared name for a console without its own case; all present constants have one.
                inputPrefs = "prefs_virtual_input_settings";
        }

        return inputPrefs;
    }

    /**
     * SNES has no case and relies on the initial value.
     */
    public int getPreferenceXml() {
        // The initial value doubles as the SNES result and as the fallback for a console without a
        // case.
        int resourceXml = R.xml.preference_unit_snes;
        switch (this.console.name()) {
            case "WSC":
                resourceXml = R.xml.preference_unit_wsc;
                break;
            case "NES":
                resourceXml = R.xml.preference_unit_nes;
                break;
            case "GBA":
                resourceXml = R.xml.preference_unit_gba;
                break;
            case "PCE":
                resourceXml = R.xml.preference_unit_pce;
                break;
            case "MD":
                resourceXml = R.xml.preference_unit_md;
                break;
            case "PSX":
                resourceXml = R.xml.preference_unit_psx;
                break;
            case "GBC":
                resourceXml = R.xml.preference_unit_gbc;
                break;
            case "N64":
                resourceXml = R.xml.preference_unit_n64;
                break;
            case "NDS":
                resourceXml = R.xml.preference_unit_nds;
                break;
            case "PSP":
                // This case has no break and falls into the default, which only breaks, so the PSP
                // resource stands.
                resourceXml = R.xml.preference_unit_psp;
            default:
                break;
        }

        return resourceXml;
    }

    /**
     * Every constant has a case, so the generic key is reached only by a console added without
     * one.
     */
    public String getPlatformSettingKey() {
        // Key for the stored game folder; each console gets its own, so changing one console's
        // folder leaves the others alone.
        String value = "USER_ROM_DIRECTORY";
        switch (this.console.name()) {
            case "WSC":
                value = "USER_WSC_ROM_DIRECTORY";
                break;
            case "NES":
                value = "USER_NES_ROM_DIRECTORY";
                break;
            case "SNES":
                value = "USER_SNES_ROM_DIRECTORY";
                break;
            case "GBA":
                value = "USER_GBA_ROM_DIRECTORY";
                break;
            case "PCE":
                value = "USER_PCE_ROM_DIRECTORY";
                break;
            case "MD":
                value = "USER_MD_ROM_DIRECTORY";
                break;
            case "PSX":
                value = "USER_PSX_ROM_DIRECTORY";
                break;
            case "GBC":
                value = "USER_GBC_ROM_DIRECTORY";
                break;
            case "N64":
                value = "USER_N64_ROM_DIRECTORY";
                break;
            case "NDS":
                value = "USER_NDS_ROM_DIRECTORY";
                break;
            case "PSP":
                value = "USER_PSP_ROM_DIRECTORY";
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Every constant has a case, so the generic key is reached only by a console added without
     * one.
     */
    public String getPlatformOptionKey() {
        // Key for the stored list mode, kept per console in the same way as the folder key.
        String value = "GAME_LIST_MODE";
        switch (this.console.name()) {
            case "WSC":
                value = "GAME_LIST_MODE_WSC";
                break;
            case "NES":
                value = "GAME_LIST_MODE_NES";
                break;
            case "SNES":
                value = "GAME_LIST_MODE_SNES";
                break;
            case "GBA":
                value = "GAME_LIST_MODE_GBA";
                break;
            case "PCE":
                value = "GAME_LIST_MODE_PCE";
                break;
            case "MD":
                value = "GAME_LIST_MODE_MD";
                break;
            case "PSX":
                value = "GAME_LIST_MODE_PSX";
                break;
            case "GBC":
                value = "GAME_LIST_MODE_GBC";
                break;
            case "N64":
                value = "GAME_LIST_MODE_N64";
                break;
            case "NDS":
                value = "GAME_LIST_MODE_NDS";
                break;
            case "PSP":
                value = "GAME_LIST_MODE_PSP";
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * GBC has no test of its own and takes the final branch, as does any console not listed.
     */
    public int getHelpText() {
        // Same chain as getCodeHint, so a console's help message and code sample always come from
        // the same branch.
        return this.isPlatform("WSC") ? R.string.action_cheat_help_message_wsc : (this.isPlatform("NES") ? R.string.action_cheat_help_message_nes : (this.isPlatform("SNES") ? R.string.action_cheat_help_message_snes : (this.isPlatform("GBA") ? R.string.action_cheat_help_message_gba : (this.isPlatform("PCE") ? R.string.action_cheat_help_message_pce : (this.isPlatform("MD") ? R.string.action_cheat_help_message_md : (this.isPlatform("PSX") ? R.string.action_cheat_help_message_psx : (this.isPlatform("N64") ? R.string.action_cheat_help_message_n64 : (this.isPlatform("NDS") ? R.string.action_cheat_help_message_nds : (this.isPlatform("PSP") ? R.string.action_cheat_help_message_psp : R.string.action_cheat_help_message_gbc)))))))));
    }

    /**
     * GBC has no test of its own and takes the final branch, as does any console not listed.
     */
    public int getCodeHint() {
        // Order matches getHelpText, and both fall back to the GBC resource.
        return this.isPlatform("WSC") ? R.string.action_cheat_code_sample_wsc : (this.isPlatform("NES") ? R.string.action_cheat_code_sample_nes : (this.isPlatform("SNES") ? R.string.action_cheat_code_sample_snes : (this.isPlatform("GBA") ? R.string.action_cheat_code_sample_gba : (this.isPlatform("PCE") ? R.string.action_cheat_code_sample_pce : (this.isPlatform("MD") ? R.string.action_cheat_code_sample_md : (this.isPlatform("PSX") ? R.string.action_cheat_code_sample_psx : (this.isPlatform("N64") ? R.string.action_cheat_code_sample_n64 : (this.isPlatform("NDS") ? R.string.action_cheat_code_sample_nds : (this.isPlatform("PSP") ? R.string.action_cheat_code_sample_psp : R.string.action_cheat_code_sample_gbc)))))))));
    }

    /**
     * A stored empty path makes getSavePath fall back to the MatsuPlayer folder.
     */
    public void clearCustomSavePath() {
        // Clearing goes through setSavePath, so it uses the same key and background write.
        this.setSavePath("");
    }

    /**
     * Each prefix uses "+" between words and ends in "+", so text appended to it stays separated
     * in the same style. GBA takes the final branch together with any console not listed.
     */
    public String getBoxArtBaseUrl() {
        // For PSX the prefix is "PS1+box+art+", and a title joined with "+" follows it directly.
        return this.isPlatform("GBC") ? "GameBoy+box+art+" : (this.isPlatform("WSC") ? "WonderSwan+box+art+" : (this.isPlatform("NES") ? "NES+box+art+" : (this.isPlatform("SNES") ? "SNES+box+art+" : (this.isPlatform("PCE") ? "PCE+box+art+" : (this.isPlatform("MD") ? "MEGA+DRIVE+box+art+" : (this.isPlatform("PSX") ? "PS1+box+art+" : (this.isPlatform("N64") ? "Nintendo64+box+art+" : (this.isPlatform("NDS") ? "NintendoDS+box+art+" : (this.isPlatform("PSP") ? "PSP+box+art+" : "Game+Boy+Advance+box+art+")))))))));
    }

    /**
     * WSC, NES, GBA and GBC keep 256. SNES, PCE, MD and NDS get 512. PSX, N64, PSP and the default
     * get 1024.
     */
    public int getTextureSize() {
        // The initial 256 is kept by the four consoles that only break.
        int result = 256;
        switch (this.console.systemCode) {
            case "WSC":
            case "NES":
            case "GBA":
            case "GBC":
                break;
            case "SNES":
            case "PCE":
            case "MD":
            case "NDS":
                result = 512;
                break;
            case "PSX":
            case "N64":
            case "PSP":
                result = 1024;
                break;
            default:
                // Same value as the explicit PSX, N64 and PSP cases, so a console without a case
                // gets the largest size.
                result = 1024;
                break;
        }

        return result;
    }

    /**
     * WSC gets 14, NES and PSP keep 16, SNES 8, GBA 3 and GBC 10. PCE, MD, PSX, N64 and NDS share
     * the default of 4.
     */
    public int getAspectWidth() {
        // The initial 16 is kept by NES and PSP, which only break.
        int result = 16;
        switch (this.console.systemCode) {
        case "WSC":
            result = 14;
            break;
        case "NES":
        case "PSP":
            break;
        case "SNES":
            result = 8;
            break;
        case "GBA":
            result = 3;
            break;
        case "GBC":
            result = 10;
            break;
        default:
            result = 4;
            break;
        }

        return result;
    }

    /**
     * Paired with getScreenRatioY this gives SNES 8:7, NES 16:15, GBA 3:2, GBC 10:9, WSC 14:9, PSP
     * 16:9, and 4:3 for PCE, MD, PSX, N64 and NDS.
     */
    public int getScreenRatioX() { return this.getAspectWidth(); }

	/**
	 * Each constant's systemCode equals its name. That is why some methods switch on name() and
	 * others on systemCode with the same case labels. The systemCode is the string saved under
	 * NOW_SELECTED_CONSOLE, so renaming a constant or its code changes what the constructor can
	 * restore.
	 */
	public enum Console {
        /**
         * Declaration order sets the order of getCoreNames and of the getSaveDataList lines, so
         * GBC comes first in both; reordering changes those orders but not what valueOf or the
         * constructor finds.
         */
        GBC("GBC"),
        WSC("WSC"),
        NES("NES"),
        SNES("SNES"),
        MD("MD"),
        PCE("PCE"),
        GBA("GBA"),
        PSX("PSX"),
        N64("N64"),
        NDS("NDS"),
        PSP("PSP");

        /**
         * Set only by the constructor and never changed afterwards.
         */
        private String systemCode;

        /**
         * Enum constructors are private, so the eleven constants above are the only instances.
         */
        private Console(String systemCode) {
            this.systemCode = systemCode;
        }
    }
}
