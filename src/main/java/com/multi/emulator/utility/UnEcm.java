/*
 * Loads the NEON or plain ECM decoder library, as the CPU probe decides, and declares its native
 * decode call. Link errors, including one from the probe, are caught.
 */
package com.multi.emulator.utility;

class UnEcm {

    private static boolean libraryLoaded;

    static {
        try {
            if (CpuFeatures.isSupportNeon()) {
                System.loadLibrary("ecm_dec_neon");
            } else {
                System.loadLibrary("ecm_dec");
            }
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
        }
    }

    public static native int dec(String inPathName, String outPathName);
}
