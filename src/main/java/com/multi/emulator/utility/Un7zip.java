/*
 * Binds the native sevenzip library at class load and records success in libraryLoaded. It
 * declares static native calls that work on one archive, set by setArchiveFile, and address its
 * items by index.
 */
package com.multi.emulator.utility;

class Un7zip {

    public static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("sevenzip");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
        }
    }

    public static native void    setArchiveFile(String filePath);
    public static native int     getNumItems();
    public static native String  getItemName(int index);
    public static native String  getItemExtension(int index);
    public static native boolean extractItem(int index, String extractFileName);

}
