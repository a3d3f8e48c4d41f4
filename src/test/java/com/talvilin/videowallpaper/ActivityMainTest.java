/*
 * Checks the launcher end to end. The intent it starts must carry position 0 and a list with the
 * bundled wallpaper first, followed by remote entries built from the server string. Opening that
 * intent must show one page per entry, with buttons that match each page's type. assertButtons is
 * shared with ActivityLWPListTest.
 */
package com.talvilin.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talvilin.videowallpaper.data.model.WallpaperItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startOpensTheListAndEachPageShowsTheButtonsOfItsType() {
        // setup() runs onCreate, which starts the list activity and finishes; the started intent
        // is then read back from the shadow.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLWPList.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra(IntentExtras.EXTRA_POSITION, -1));
        @SuppressWarnings("unchecked")
        List<WallpaperItem> wallpapers = (List<WallpaperItem>) intent.getSerializableExtra(IntentExtras.EXTRA_WALLPAPERS);
        assertEquals(ResourceIds.BASIC_WALLPAPER, wallpapers.get(0).wallpaperUrl);
        String server = main.getString(ResourceIds.WALLPAPER_SERVER);
        // Entries follow the order of the string array: index 1 is ocean and index 2 is forest.
        assertEquals(server + "ocean.png", wallpapers.get(1).thumbnailUrl);
        assertEquals(server + "forest.mp4", wallpapers.get(2).wallpaperUrl);

        ActivityLWPList activity = Robolectric.buildActivity(ActivityLWPList.class, intent).setup().get();
        ViewPager pager = activity.findViewById(ResourceIds.VIEW_PAGER);
        // Three pages: the bundled one plus the two remote names.
        assertEquals(3, pager.getAdapter().getCount());

        // Basic: Apply + Share
        assertButtons(activity, View.GONE);
        // Apply on the bundled page opens the picker, because this service is not the current
        // wallpaper here.
        activity.findViewById(ResourceIds.PRIMARY_BUTTON).performClick();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());

        // Remote, not on disk: Download + Share
        pager.setCurrentItem(2);
        assertButtons(activity, View.GONE);
        // Download on a page with no file asks for storage permission before anything else.
        activity.findViewById(ResourceIds.PRIMARY_BUTTON).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Primary and Share are always visible; only Delete's visibility depends on whether the page's
     * file exists.
     */
    static void assertButtons(ActivityLWPList activity, int deleteVisibility) {
        assertEquals(deleteVisibility, activity.findViewById(ResourceIds.SECONDARY_BUTTON).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.PRIMARY_BUTTON).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.SHARE_BUTTON).getVisibility());
    }
}
