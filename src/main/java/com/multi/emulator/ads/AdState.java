package com.multi.emulator.ads;

/**
 * Ad display states as StoragePathManager.getAdStatus reports them.
 */
public class AdState {
    public enum Status {
        NEED,
        NOT_NEED,
        WARNING
    }
}
