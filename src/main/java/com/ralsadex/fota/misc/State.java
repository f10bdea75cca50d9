package com.ralsadex.fota.misc;

/**
 * Tasks hold these as name strings read back with valueOf, so renaming a constant breaks lookups.
 */
public enum State {
    IDLE,    //init
    CHECKING,    //doing check process
    CHECKED,    //check info ok,can download
    PREPARE,
    DOWNLOADING,    //downloading update package to local
    PAUSED,    //downloading paused
    DOWNLOADED,
    VERIFYING,
    VERIFIED,
    ERROR
}
