/*
 * Drives the wallpaper pager screen end to end under Robolectric. Each test launches it with a
 * two-page list, the bundled wallpaper followed by one remote video, and checks what the buttons,
 * banner, surface, dialogs, toasts and started intents do. playMedia fakes the media players
 * before every test, and network traffic goes to a MockWebServer where a test needs it. A file
 * made at WallpaperDownloader.getFile decides whether the remote page counts as downloaded.
 */
package com.talvilin.videowallpaper;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.talvilin.videowallpaper.ActivityMainTest.assertButtons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;
import com.talvilin.videowallpaper.data.model.WallpaperItem;
import com.talvilin.videowallpaper.download.WallpaperDownloader;
import com.talvilin.videowallpaper.engine.VideoWallpaperService;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ActivityLWPListTest {
    /**
     * Its last segment, "ocean.mp4", is the file name getFile uses and the id that Apply stores
     * for this page.
     */
    private static final String REMOTE = "http://localhost/clips/ocean.mp4";
    /**
     * The pair the screen requests before a download; tests grant or deny both together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    /**
     * Static so the shadow's create listener can add to it; it is cleared before each test.
     */
    static final List<MediaPlayer> players = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityLWPList> controller;
    private ActivityLWPList activity;

    @Before
    public void setUp() {
        playMedia();
    }

    /** Stands in for the device's decoder: every source plays; each player is kept for checks. */
    static void playMedia() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source gets a 1000 ms length and no preparation delay, so prepareAsync completes
        // as soon as the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * setup() takes the activity through create, start and resume with the given page selected.
     * The bundled wallpaper is always page 0.
     */
    private void launch(int position, String thumbnail, String url) {
        ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
        wallpapers.add(new WallpaperItem(ResourceIds.BASIC_THUMBNAIL, ResourceIds.BASIC_WALLPAPER));
        wallpapers.add(new WallpaperItem(thumbnail, url));
        Intent intent = new Intent(app, ActivityLWPList.class)
                .putExtra(IntentExtras.EXTRA_WALLPAPERS, wallpapers).putExtra(IntentExtras.EXTRA_POSITION, position);
        controller = Robolectric.buildActivity(ActivityLWPList.class, intent).setup();
        activity = controller.get();
    }

    private void launch(int position) {
        launch(position, ResourceIds.BASIC_THUMBNAIL, REMOTE);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Clicks Watch on the ad prompt shown last. The dialog that becomes the latest after that
     * click is the wait dialog, which is returned for checks.
     */
    private ProgressDialog watchAd() {
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.AD_PROMPT_WATCH).performClick();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main-looper work that is queued, such as broadcasts, posted results and media
     * callbacks.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void offlineBannerFollowsConnectivityOnResumeAndOnBroadcast() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so that connectivity can be restored after it is set to null.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(0);
        assertEquals(VISIBLE, visibility(ResourceIds.OFFLINE_BANNER));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The broadcast only queues delivery, so the looper must idle before the banner is
        // checked.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(GONE, visibility(ResourceIds.OFFLINE_BANNER));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(VISIBLE, visibility(ResourceIds.OFFLINE_BANNER));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // No broadcast here: resuming alone makes the screen check connectivity again.
        controller.pause().resume();
        assertEquals(GONE, visibility(ResourceIds.OFFLINE_BANNER));
    }

    @Test
    public void surfacePlaysTheSelectedWallpaperAndAPageChangeBringsBackTheLoadingState() {
        launch(1);
        SurfaceView surface = activity.findViewById(ResourceIds.SURFACE_VIEW);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never fires its callbacks by itself, so the test tells the screen that
        // its surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(VISIBLE, visibility(ResourceIds.PROGRESS_BAR));
        // Idling runs the prepared callback. With no file on disk, the player was given REMOTE
        // itself as its source.
        idle();
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(GONE, visibility(ResourceIds.PROGRESS_BAR));
        assertEquals(GONE, visibility(ResourceIds.PREVIEW_IMAGE));

        ((ViewPager) activity.findViewById(ResourceIds.VIEW_PAGER)).setCurrentItem(0);
        // Selecting another page returns to the loading state: the spinner and preview image come
        // back and the surface is hidden.
        assertEquals(VISIBLE, visibility(ResourceIds.PROGRESS_BAR));
        assertEquals(VISIBLE, visibility(ResourceIds.PREVIEW_IMAGE));
        assertEquals(GONE, visibility(ResourceIds.SURFACE_VIEW));
    }

    @Test
    public void aWallpaperWithoutAThumbnailStillGetsItsPage() {
        launch(1, null, REMOTE);
        ViewPager pager = activity.findViewById(ResourceIds.VIEW_PAGER);
        assertEquals(1, pager.getCurrentItem());
        // Both pages stay in the pager even with a null thumbnail. With page 1 current, the
        // default offscreen limit of one page keeps page 0 as a child too.
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void applyStoresTheIdThenOpensThePickerOrOnlyToastsWhenAlreadySet() throws Exception {
        ComponentName service = new ComponentName(app, VideoWallpaperService.class);
        launch(0);
        click(ResourceIds.PRIMARY_BUTTON);
        // The bundled page stores BASIC_WALLPAPER unchanged. This service is not current yet, so
        // Apply opens the picker aimed at it.
        assertEquals(ResourceIds.BASIC_WALLPAPER, new WallpaperPreference(app).getLiveWallpaper());
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(service, picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // An empty file is enough for the remote page to count as downloaded, so its primary
        // button becomes Apply.
        assertTrue(WallpaperDownloader.getFile(app, REMOTE).createNewFile());
        // Granting this permission lets the shadow accept setWallpaperComponent, which makes this
        // service the current wallpaper.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(service);
        launch(1);
        click(ResourceIds.PRIMARY_BUTTON);
        // A downloaded page stores only its file name. With the service already current, Apply
        // only toasts and does not open the picker.
        assertEquals("ocean.mp4", new WallpaperPreference(app).getLiveWallpaper());
        assertEquals("New Wallpaper", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAsksForStorageThenWaitsForTheAdThenSavesTheFileOrSaysItFailed() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first download gets a 404 and the second gets a body, in the same order as the two
        // attempts below.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("wallpaper video"));
        String url = server.url("/clips/ocean.mp4").toString();
        File file = WallpaperDownloader.getFile(app, url);
        launch(1, ResourceIds.BASIC_THUMBNAIL, url);
        click(ResourceIds.PRIMARY_BUTTON);
        // Downloading without storage permission asks for it first, with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The permission result is not delivered automatically here, so it is passed in by hand
        // with both permissions granted.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        downloadAfterTheAdWait(server);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The failed attempt left no file, so Delete stays hidden.
        assertFalse(file.exists());
        assertButtons(activity, GONE);

        // Permissions are granted now, so this click goes straight to the ad prompt.
        click(ResourceIds.PRIMARY_BUTTON);
        downloadAfterTheAdWait(server);
        assertEquals("wallpaper video", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertButtons(activity, VISIBLE);
        server.shutdown();
    }

    private void downloadAfterTheAdWait(MockWebServer server) throws Exception {
        ProgressDialog wait = watchAd();
        // Ten seconds of main-looper time must be enough for the wait dialog to close and the
        // download to begin.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(wait.isShowing());
        // Waits up to five seconds for the download request to reach the server.
        server.takeRequest(5, TimeUnit.SECONDS);
        Dialog downloading = ShadowDialog.getLatestDialog();
        // Polls up to 100 times at 50 ms each, five seconds in all, and idles every time so the
        // result posted from the download thread can close the dialog.
        for (int i = 0; i < 100 && downloading.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    @Config(shadows = FilledInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void anInterstitialIsShownOnceTwentyAdPointsAreReached() {
        // The shadowed ad always reports itself loaded, so show is called exactly when the
        // screen's ad count reaches its threshold.
        launch(0);
        ViewPager pager = activity.findViewById(ResourceIds.VIEW_PAGER);
        // Nineteen page changes after launch, alternating between pages 1 and 0, lead to exactly
        // one show.
        for (int i = 1; i < 20; i++) {
            pager.setCurrentItem(i % 2);
        }
        assertEquals(1, FilledInterstitialAd.shown);
        // Another nineteen changes, again alternating, do not reach a second show.
        for (int i = 0; i < 19; i++) {
            pager.setCurrentItem(i % 2);
        }
        assertEquals(1, FilledInterstitialAd.shown);
    }

    /** An interstitial that has filled, as an ad server would fill it. */
    @Implements(InterstitialAd.class)
    public static class FilledInterstitialAd {
        /**
         * Counts the calls to show. It is static because Robolectric creates the shadow instance,
         * not the test.
         */
        static int shown;

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            shown++;
        }
    }

    @Test
    public void deleteRemovesTheFileAndBringsBackDownload() throws Exception {
        File file = WallpaperDownloader.getFile(app, REMOTE);
        // An empty file makes the remote page count as downloaded, so Delete is visible from
        // launch.
        assertTrue(file.createNewFile());
        launch(1);
        assertButtons(activity, VISIBLE);
        // Delete removes the file, and the page falls back to its not-downloaded buttons.
        click(ResourceIds.SECONDARY_BUTTON);
        assertFalse(file.exists());
        assertButtons(activity, GONE);
    }

    @Test
    public void shareSendsTheStoreLinkOfThisPackage() {
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "share.app";
        chooser.activityInfo.name = "Share";
        // Registers a handler for plain-text sends so that the share intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), chooser);
        launch(0);
        click(ResourceIds.SHARE_BUTTON);
        // Share starts its intent for a result, so the intent is read from the for-result queue.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://play.google.com/store/apps/details?id=com.talvilin.videowallpaper",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefusedPermissionOpensThisAppsSettingsAndSaysWhy() {
        launch(1);
        click(ResourceIds.PRIMARY_BUTTON);
        // Denying both permissions opens this app's details settings, with a toast explaining why.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.talvilin.videowallpaper"), settings.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External Storage permission needed."));
    }

    @Test
    public void cancellingTheAdWaitToastsAndLetsTheUserAskAgain() {
        // Permissions are granted up front, so Download goes straight to the ad prompt.
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch(1);
        click(ResourceIds.PRIMARY_BUTTON);
        ProgressDialog wait = watchAd();
        // Cancelling the wait dialog must post the cancel toast and leave Download usable again.
        wait.cancel();
        idle();
        assertEquals("Loading Ad - Canceled", ShadowToast.getTextOfLatestToast());

        click(ResourceIds.PRIMARY_BUTTON);
        ProgressDialog second = watchAd();
        // Asking again builds a fresh wait dialog instead of reusing the cancelled one.
        assertNotSame(wait, second);
        assertTrue(second.isShowing());
    }

    @Test
    public void glideSendsTheAppUserAgent() throws Exception {
        MockWebServer server = new MockWebServer();
        // Four 404 answers are queued, so the image request and any retries each get a response.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        launch(1, server.url("/ocean.png").toString(), REMOTE);
        RecordedRequest request = null;
        // Polls up to 100 times, idling the looper and then waiting 100 ms for the first request,
        // so about ten seconds at most.
        for (int i = 0; i < 100 && request == null; i++) {
            idle();
            request = server.takeRequest(100, TimeUnit.MILLISECONDS);
        }
        // The image loader must send this User-Agent, built from the package name.
        assertEquals("com.talvilin.videowallpaper/ get wallpaper - Glide", request.getHeader("User-Agent"));
        server.shutdown();
    }
}
