/*
 * Gathers the generated resource ids used by the screens and the tests, so a renamed layout, view,
 * drawable or string needs changing in one place only. It also builds the two android.resource
 * URIs of the bundled wallpaper. These are plain strings, so they travel through the list, the
 * preferences and the player like any other URL.
 */
package com.talvilin.videowallpaper;

/**
 * The resources that the screens read, in one place.
 */
public final class ResourceIds {
    public static final int ACTIVITY_LAYOUT = R.layout.activity_lwp_list;
    public static final int PAGER_ITEM_LAYOUT = R.layout.pager_item;
    public static final int AD_PROMPT_LAYOUT = R.layout.ad_prompt;

    public static final int ROOT_LAYOUT = R.id.root_layout;
    public static final int SURFACE_VIEW = R.id.surface_view;
    public static final int PREVIEW_IMAGE = R.id.preview_image;
    public static final int VIEW_PAGER = R.id.view_pager;
    public static final int PROGRESS_BAR = R.id.progress_bar;
    public static final int PRIMARY_BUTTON = R.id.primary_button;
    public static final int SECONDARY_BUTTON = R.id.secondary_button;
    public static final int SHARE_BUTTON = R.id.share_button;
    public static final int OFFLINE_BANNER = R.id.offline_banner;
    public static final int PAGER_ITEM_IMAGE = R.id.pager_item_image;
    public static final int AD_PROMPT_CLOSE = R.id.ad_prompt_close;
    public static final int AD_PROMPT_WATCH = R.id.ad_prompt_watch;

    public static final int APPLY_ICON = R.drawable.ic_apply;
    public static final int DOWNLOAD_ICON = R.drawable.ic_download;
    public static final int DELETE_ICON = R.drawable.ic_delete;
    public static final int SHARE_ICON = R.drawable.ic_share;

    public static final int INTERSTITIAL_AD_UNIT_ID = R.string.interstitial_ad_unit_id;
    public static final int REWARDED_AD_UNIT_ID = R.string.rewarded_ad_unit_id;
    public static final int WALLPAPER_SERVER = R.string.wallpaper_server;
    public static final int REMOTE_WALLPAPERS = R.array.remote_wallpapers;

    /**
     * The package name here must match the one the resources are installed under. Appending a
     * numeric resource id gives a URI the player can open, and BASIC_WALLPAPER is also what
     * WallpaperPreference returns when nothing is stored.
     */
    private static final String RESOURCE_URI = "android.resource://com.talvilin.videowallpaper/";

    /** The bundled wallpaper: its video and its thumbnail. */
    public static final String BASIC_WALLPAPER = RESOURCE_URI + R.raw.basic_wallpaper;
    public static final String BASIC_THUMBNAIL = RESOURCE_URI + R.drawable.basic_thumbnail;

    private ResourceIds() {
    }
}
