/*
 * Shared keys let ActivityMain and ActivityLWPList agree on the extra names that both sides read.
 */
package com.talvilin.videowallpaper;

/**
 * Keys of the extras that open ActivityLWPList.
 */
public final class IntentExtras {
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_WALLPAPERS = "wallpapers";

    private IntentExtras() {
    }
}
