/*
 * Loads the cpu_features native library at class load, records success in libraryLoaded, and
 * declares its native NEON support probe.
 */
package com.multi.emulator.utility;

public class CpuFeatures {

    public static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("cpu_features");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
        }
    }

    public static native boolean isSupportNeon();
}
