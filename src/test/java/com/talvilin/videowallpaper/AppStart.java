/*
 * Launches the app's first two screens in Robolectric and prints what a user would see.
 * ActivityMain's next started intent is captured and used to build ActivityLWPList by hand. The
 * intent's wallpaper list is later read back from it. The test then fires the surface callbacks
 * and waits for every pager page to get its thumbnail. It prints the state of the selected
 * wallpaper and the controls, and draws the window into a PNG. show and iconName rely on the
 * activity field set during start, so they work only after the list activity exists.
 */
package com.talvilin.videowallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.talvilin.videowallpaper.data.model.WallpaperItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start in its host, Robolectric, run by the README's start command with the sample
 * wallpaper server up. It launches ActivityMain as Android would, follows its intent into
 * ActivityLWPList and does the device's part (the preview surface, media that plays), then prints
 * what the screen shows and saves it as target/start.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * ICONS and ICON_NAMES run in parallel: ICON_NAMES[i] names ICONS[i], and iconName returns the
     * first index whose sampled colour matches.
     */
    private static final int[] ICONS = {ResourceIds.APPLY_ICON, ResourceIds.DOWNLOAD_ICON, ResourceIds.DELETE_ICON, ResourceIds.SHARE_ICON};
    private static final String[] ICON_NAMES = {"Apply", "Download", "Delete", "Share"};

    private ActivityLWPList activity;

    @Test
    public void start() throws Exception {
        ActivityLWPListTest.playMedia();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Robolectric records this intent but does not start it, so the list activity is built
        // from it next with the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(ActivityLWPList.class, intent).setup().get();

        SurfaceView surface = activity.findViewById(ResourceIds.SURFACE_VIEW);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder only stores callbacks, so calling surfaceCreated on each does what a
        // device would do when the preview surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ViewPager pager = activity.findViewById(ResourceIds.VIEW_PAGER);
        // Polls at most 200 times 50 ms, about ten seconds. It sleeps so background loading can
        // finish, then idles the main looper to run the results that loading posted. On timeout it
        // carries on, and the next print shows false.
        for (int i = 0; i < 200 && !thumbnailsShown(pager); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        @SuppressWarnings("unchecked")
        List<WallpaperItem> wallpapers = (List<WallpaperItem>) intent.getSerializableExtra(IntentExtras.EXTRA_WALLPAPERS);
        System.out.println("Wallpapers: " + wallpapers.size() + ", selected: " + wallpapers.get(pager.getCurrentItem()).wallpaperUrl);
        System.out.println("Thumbnails shown: " + thumbnailsShown(pager));
        show("Left button", ResourceIds.SECONDARY_BUTTON);
        show("Middle button", ResourceIds.PRIMARY_BUTTON);
        show("Right button", ResourceIds.SHARE_BUTTON);
        show("Spinner", ResourceIds.PROGRESS_BAR);
        show("Offline banner", ResourceIds.OFFLINE_BANNER);

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The thumbnails' cross-fades start at their first draw: let them run, then draw again.
        screen.draw(new Canvas(bitmap));
        // Advancing the main looper clock by one second runs the fades that the first draw
        // started, so the second draw captures the end state.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/start.png");
    }

    /**
     * Returns true only when the pager has at least one page and every page's image has a
     * drawable, so an empty pager gives false. Each page must hold an ImageView with that id, or
     * the cast or the call fails.
     */
    private static boolean thumbnailsShown(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i).findViewById(ResourceIds.PAGER_ITEM_IMAGE)).getDrawable() == null) {
                return false;
            }
        }
        return pager.getChildCount() > 0;
    }

    private void show(String name, int id) {
        View view = activity.findViewById(id);
        // Both INVISIBLE and GONE print as "gone".
        String line = name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "gone");
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            line += ", icon " + iconName(((ImageView) view).getDrawable());
        }
        System.out.println(line);
    }

    /** Names a button's icon by the colour at its centre. */
    private String iconName(Drawable drawable) {
        // A null drawable fails instanceof too, so a cleared image also gives "none".
        if (!(drawable instanceof BitmapDrawable)) {
            return "none";
        }
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        int colour = shown.getPixel(shown.getWidth() / 2, 4);
        for (int i = 0; i < ICONS.length; i++) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), ICONS[i]);
            // The y sample is rescaled to the icon's own resolution with integer division. For
            // example, if the shown bitmap is 48 px high and the icon is 96 px, the icon is
            // sampled at y = 4*96/48 = 8. Colours must match exactly, or the result is "unknown".
            if (icon.getPixel(icon.getWidth() / 2, 4 * icon.getHeight() / shown.getHeight()) == colour) {
                return ICON_NAMES[i];
            }
        }
        return "unknown";
    }
}
