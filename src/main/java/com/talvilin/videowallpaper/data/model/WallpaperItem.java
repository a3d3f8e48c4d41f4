/*
 * Holds one page's pair of locations in final fields. It is Serializable so that an ArrayList of
 * these can be put into an Intent extra.
 */
package com.talvilin.videowallpaper.data.model;

import java.io.Serializable;

/**
 * One wallpaper of the list: its thumbnail and its video.
 */
public class WallpaperItem implements Serializable {
    public final String thumbnailUrl;
    public final String wallpaperUrl;

    public WallpaperItem(String thumbnailUrl, String wallpaperUrl) {
        this.thumbnailUrl = thumbnailUrl;
        this.wallpaperUrl = wallpaperUrl;
    }
}
