/*
 * Checks that the wallpaper engine plays the stored wallpaper named in preferences, switches to a
 * newly chosen one when it becomes visible again, and releases its player when the surface goes.
 * The players come from ActivityLWPListTest's shared list and are indexed in creation order: index
 * 0 is the first player, index 1 the second.
 */
package com.talvilin.videowallpaper;

import static com.talvilin.videowallpaper.ActivityLWPListTest.players;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.talvilin.videowallpaper.download.WallpaperDownloader;
import com.talvilin.videowallpaper.engine.VideoWallpaperService;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperServiceTest {

    @Test
    public void enginePlaysTheStoredWallpaperAndPicksUpANewOneWhenSeenAgain() throws Exception {
        ActivityLWPListTest.playMedia();
        Application app = RuntimeEnvironment.getApplication();
        File file = WallpaperDownloader.getFile(app, "ocean.mp4");
        // An empty file is enough, since only the data source path and the player state are
        // checked. assertTrue fails if the file is left over from an earlier run.
        assertTrue(file.createNewFile());
        new WallpaperPreference(app).setLiveWallpaper("ocean.mp4");

        WallpaperService.Engine engine = Robolectric.setupService(VideoWallpaperService.class).onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Runs any work the engine posted to the main looper before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        new WallpaperPreference(app).setLiveWallpaper(ResourceIds.BASIC_WALLPAPER);
        // The new preference is followed by becoming visible. The asserts expect the first player
        // to end up in END and a second player to be created on the resource.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(ResourceIds.BASIC_WALLPAPER), shadowOf(players.get(1)).getDataSource());

        // There is no idle here, so the release must happen within the call itself.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
