/*
 * Shows a swipeable pager of wallpaper thumbnails over a live video preview, and lets the user
 * apply, download, delete or share the selected wallpaper. Selecting a page through
 * selectWallpaper sets wallpaperUrl and wallpaperType, which the preview engine, the button setup
 * and the download flow all read. A download first passes the runtime permission check and then an
 * AdController, which offers a rewarded ad and starts a PreviewTask once the reward is earned or
 * the ad cannot be shown. adCounter collects points from page selections and preview starts, loses
 * points after rewarded ads, and shows an interstitial once it reaches 20. A connectivity receiver
 * toggles an offline banner for as long as the activity exists.
 */
package com.talvilin.videowallpaper;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.talvilin.videowallpaper.data.model.WallpaperItem;
import com.talvilin.videowallpaper.download.WallpaperDownloader;
import com.talvilin.videowallpaper.engine.WallpaperEngineBase;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.task.ImageTask;
import com.talvilin.videowallpaper.util.LiveWallpaperChooser;
import com.talvilin.videowallpaper.util.NetworkUtil;
import com.talvilin.videowallpaper.util.ScreenUtil;

import java.util.List;

/**
 * The activity is also the SurfaceHolder callback for the preview surface, so a preview engine is
 * built in surfaceCreated and released in surfaceDestroyed.
 */
public class ActivityLWPList extends AppCompatActivity implements SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback {
    private ImageView shareButton;
    private RequestManager imageLoader;
    private ImageView primaryButton;
    private ImageView secondaryButton;
    private ImageView previewImage;
    private ProgressBar progressBar;
    /**
     * Set in onPause and cleared in onResume. The delayed reveal in PreviewEngine.showLoadingState
     * checks it so that a paused activity does not make the surface visible again.
     */
    private boolean paused;
    private SurfaceView surfaceView;
    private ViewPager viewPager;
    /**
     * Null until the first surface is created, so callers check it before use.
     */
    private PreviewEngine previewEngine;
    /**
     * URL of the selected wallpaper, set by selectWallpaper. For the basic wallpaper it equals
     * ResourceIds.BASIC_WALLPAPER.
     */
    private String wallpaperUrl;
    private WallpaperType wallpaperType;
    private RelativeLayout rootLayout;

    /**
     * Interstitial points: +1 per selected page, +2 per created preview surface, -8 after a
     * rewarded ad that paid out, -5 after one that did not, and -20 when an interstitial is shown.
     * It can go negative: for example, 3 points minus 8 gives -5.
     */
    private int adCounter;

    private LinearLayout offlineBanner;

    private InterstitialAd interstitialAd;
    /**
     * Replaced with a freshly loading instance whenever the current one opens or fails to show.
     */
    private RewardedAd rewardedAd;

    /**
     * Holds the reward state for the current wallpaper. It is replaced on every selection and
     * after a delete, so each download needs its own reward.
     */
    private AdController adController;
    /**
     * Shared by successive showLoadingState calls so that a new call can cancel the reveal still
     * pending from the previous one.
     */
    private Handler handler;

    /**
     * Request code 1 ties this request to the matching case in onRequestPermissionsResult, which
     * calls this method again after a grant so that the second pass reaches runAdFlow. Below API
     * 23 permissions are granted at install, so the ad flow starts directly.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat
                    .checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET},
                        1);

            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat
                    .checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "You dont give us Permission to Save Image", Toast.LENGTH_LONG).show();

            } else {
                runAdFlow();
            }
        } else {
            runAdFlow();
        }
    }

    /**
     * The controller is created lazily. A controller created by selectWallpaper or deleteWallpaper
     * is reused here and keeps its reward state.
     */
    private void runAdFlow() {
        if (adController == null)
            adController = new AdController();

        adController.handleAction();
    }

    /**
     * Removes the stored file, then rebuilds the buttons, which switch to the Download state if
     * isDownloaded no longer finds the file.
     */
    private void deleteWallpaper() {
        WallpaperDownloader.delete(this, wallpaperUrl);
        // reset ad for next usage
        adController = new AdController();

        setupDownloadedButtons();
    }

    /**
     * The preference key is the file name for a downloaded wallpaper (for example, a URL ending in
     * /clips/sea.mp4 gives sea.mp4) and the URL itself otherwise. If the live wallpaper is already
     * set, only a toast appears; otherwise LiveWallpaperChooser is shown so the user can set it.
     */
    private void applyWallpaper() {
        WallpaperPreference wallpaperPreference;
        String id;

        if (wallpaperType == WallpaperType.DOWNLOADED) {
            wallpaperPreference = new WallpaperPreference(getApplicationContext());
            id = wallpaperUrl.substring(wallpaperUrl.lastIndexOf('/') + 1);
        } else {
            wallpaperPreference = new WallpaperPreference(getApplicationContext());
            id = wallpaperUrl;
        }

        wallpaperPreference.setLiveWallpaper(id);

        if (NetworkUtil.isLiveWallpaperSet(this)) {
            Toast.makeText(this, "New Wallpaper", Toast.LENGTH_LONG).show();
        } else {
            new LiveWallpaperChooser(this, false).show();
        }
    }

    /**
     * Shares the app's store link as plain text. Request code 3 brings the user back through
     * onActivityResult, which restarts the preview loading state. The resolveActivity check makes
     * sharing do nothing when no app can handle the intent.
     */
    private void shareApp() {
        try {
            ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(this);
            shareBuilder.setType("text/plain");
            shareBuilder.setSubject("Check this");
            shareBuilder.setText("http://play.google.com/store/apps/details?id=" + getPackageName());
            Intent shareIntent = shareBuilder.getIntent();
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(shareIntent, 3);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Share Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the button layout for the current wallpaperType. A null type leaves the buttons
     * unchanged.
     */
    private void refreshButtons() {
        if (wallpaperType == WallpaperType.BASIC) {
            setupBasicButtons();
        } else if (wallpaperType == WallpaperType.DOWNLOADED) {
            setupDownloadedButtons();
        }
    }

    /**
     * Runs for the initial page and on every page change. A fresh AdController drops any reward
     * earned for the previous wallpaper. The old Glide request on previewImage is cleared before
     * the new thumbnail loads with a 1000 ms cross-fade, so a slow earlier load cannot replace it;
     * when thumbnailUrl is null the image is left cleared.
     */
    private void selectWallpaper(final List<WallpaperItem> wallpapers, int position) {
        adCounter++;
        adController = new AdController();

        final String thumbnail = wallpapers.get(position).thumbnailUrl;
        wallpaperUrl = wallpapers.get(position).wallpaperUrl;
        wallpaperType = ResourceIds.BASIC_WALLPAPER.equals(wallpaperUrl) ? WallpaperType
                .BASIC : WallpaperType.DOWNLOADED;
        imageLoader.clear(previewImage);

        if (thumbnail != null)
            imageLoader.load(thumbnail).transition(DrawableTransitionOptions.withCrossFade(1000)).into
                    (previewImage);

        if (previewEngine != null)
            previewEngine.showLoadingState();

        previewImage.setVisibility(View.VISIBLE);
        refreshButtons();

        // Show an interstitial once enough points have been collected
        if (adCounter >= 20) {
            // Points are spent only when an interstitial is ready. With 23 points and a loaded ad
            // the counter drops to 3; with no loaded ad the points carry over to the next
            // selection.
            if (interstitialAd.isLoaded()) {
                adCounter -= 20;
                interstitialAd.show();
            }
        }
    }

    /**
     * The basic wallpaper has no download step: the secondary button is hidden and the primary
     * button applies it directly.
     */
    private void setupBasicButtons() {
        // Configure Set Live Wallpaper button
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                applyWallpaper();
            }
        });
        imageLoader.load(ResourceIds.APPLY_ICON).into(primaryButton);

        // Configure Share button
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        imageLoader.load(ResourceIds.SHARE_ICON).into(shareButton);
    }

    /**
     * The buttons depend on whether the file for wallpaperUrl is stored. If it is, they show
     * Delete, Apply and Share; if not, they show Download (routed through permissions and the ad
     * flow) and Share. PreviewTask.onFinished calls this again, so the buttons switch once the
     * task completes.
     */
    private void setupDownloadedButtons() {
        if (WallpaperDownloader.isDownloaded(this, wallpaperUrl)) {
            // Configure Delete button
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteWallpaper();
                }
            });
            imageLoader.load(ResourceIds.DELETE_ICON).into(secondaryButton);

            // Configure Set Live Wallpaper button
            primaryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    applyWallpaper();
                }
            });
            imageLoader.load(ResourceIds.APPLY_ICON).into(primaryButton);

            // Configure Share button
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });
            imageLoader.load(ResourceIds.SHARE_ICON).into(shareButton);

        } else {
            // Configure Delete button
            secondaryButton.setVisibility(View.GONE);

            // Configure Download button
            primaryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On success, runAdFlow decides between the ad prompt and an immediate
                    // download.
                    requestPermissions();
                }
            });
            imageLoader.load(ResourceIds.DOWNLOAD_ICON).into(primaryButton);

            // Configure Share button
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });
            imageLoader.load(ResourceIds.SHARE_ICON).into(shareButton);


        }
    }

    /**
     * Must run before setupViewPager, because its first selectWallpaper call uses previewImage,
     * the buttons and progressBar.
     */
    private void bindViews() {
        rootLayout = findViewById(ResourceIds.ROOT_LAYOUT);
        primaryButton = findViewById(ResourceIds.PRIMARY_BUTTON);
        secondaryButton = findViewById(ResourceIds.SECONDARY_BUTTON);
        shareButton = findViewById(ResourceIds.SHARE_BUTTON);
        previewImage = findViewById(ResourceIds.PREVIEW_IMAGE);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        progressBar = findViewById(ResourceIds.PROGRESS_BAR);

        offlineBanner = findViewById(ResourceIds.OFFLINE_BANNER);
    }

    private void setupViewPager(final List<WallpaperItem> wallpapers, int
            currentPosition) {
        // The padding is 0.15 of the shorter screen edge, truncated. For example, 1080 x 1920
        // gives 161 px on each side, and the adapter receives 322 to size each item narrower than
        // the screen.
        int width = ScreenUtil.getScreenWidth(this);
        int height = ScreenUtil.getScreenHeight(this);
        // Side padding based on the shorter screen edge, so neighbouring pages stay visible
        int padding = (int) ((width > height ? height : width) * 0.14999998F);

        viewPager = findViewById(ResourceIds.VIEW_PAGER);
        viewPager.setPadding(padding, 0, padding, 0);
        // Without this the pages would be clipped at the padding and the side areas would stay
        // empty.
        viewPager.setClipToPadding(false);

        WallpaperPagerAdapter adapter = new WallpaperPagerAdapter(wallpapers, padding * 2);
        viewPager.setAdapter(adapter);
        // Keeps one page alive on each side, so up to three thumbnails are loaded at once.
        viewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no implementation needed
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no implementation needed
            }

            @Override
            public void onPageSelected(int position) {
                selectWallpaper(wallpapers, position);
            }

        });

        // Each page is scaled and faded by its own distance from the centred slot. The distance is
        // computed from layout positions rather than from the position argument, so the padding is
        // taken into account.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                int scrollXOffset = viewPager.getScrollX() + viewPager.getPaddingLeft(); // must include padding
                // offset is that distance in page widths: 0 for the centred page, and -1 or 1 for
                // a direct neighbour.
                float offset = (float) (page.getLeft() - scrollXOffset) /
                        (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight());
                // Pages a full width or more away are drawn at 80% size and opaque; the centred
                // page is full size and fully transparent. In between, the scale falls from 1
                // toward 0.8 and alpha equals |offset|: for example, offset 0.5 gives scale 0.9
                // and alpha 0.5.
                if(offset <= -1 || offset >= 1){
                    page.setScaleY(0.8f);
                    page.setScaleX(0.8f);
                    page.setAlpha(1);
                }else if(offset == 0){
                    page.setScaleY(1);
                    page.setScaleX(1);
                    page.setAlpha(0);
                }else{
                    // Between -1 and 1
                    float scaleFactor = Math.min(Math.max(0.80f, 0.8f+(1-Math.abs(offset))/5), 1);
                    page.setScaleY(scaleFactor);
                    page.setScaleX(scaleFactor);
                    float alpha = (1-(1-Math.abs(offset)));
                    page.setAlpha(Math.min(Math.max(0, alpha), 1));
                }
            }
        });

        // ViewPager sends no page-selected callback when the item is already 0, so selectWallpaper
        // is called directly to initialise the selection.
        viewPager.setCurrentItem(currentPosition);

        selectWallpaper(wallpapers, currentPosition);
    }

    /**
     * Shared by the connectivity receiver and onResume. The null check covers calls made before
     * bindViews.
     */
    public void updateOfflineBanner(boolean isOnline) {
        if (offlineBanner == null) {
            return;
        }

        if (isOnline) {
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast re-reads the online
     * state through NetworkUtil instead of reading the intent extras.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateOfflineBanner(NetworkUtil.isOnline(context));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (previewEngine != null && wallpaperUrl != null)
            previewEngine.showLoadingState();


    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.ACTIVITY_LAYOUT);

        // The first rewarded ad starts loading at once, so it may be ready by the time the user
        // taps Download.
        rewardedAd = loadRewardedAd();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(ResourceIds.INTERSTITIAL_AD_UNIT_ID));
        // A load is requested again from onAdClosed() and after every failure, so loading retries without a
        // limit.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Lays out the content behind the status bar. On Lollipop and later the status bar is made
        // transparent and the navigation bar black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        Intent callingIntent = getIntent();
        // The caller passes the wallpaper list as a Serializable extra together with the page to
        // open, which defaults to the first.
        int startingPosition = callingIntent.getIntExtra(IntentExtras.EXTRA_POSITION, 0);
        @SuppressWarnings("unchecked")
        List<WallpaperItem> wallpapers = (List<WallpaperItem>)
                callingIntent.getSerializableExtra(IntentExtras.EXTRA_WALLPAPERS);

        imageLoader = GlideApp.with(this);

        bindViews();

        setupViewPager(wallpapers, startingPosition);

        surfaceView = findViewById(ResourceIds.SURFACE_VIEW);
        surfaceView.getHolder().addCallback(this);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }



    @Override
    protected void onDestroy() {
        // An IllegalArgumentException, thrown when the receiver is not registered, is logged so
        // that it does not abort the destroy.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        previewImage.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();

                    if (previewEngine != null && wallpaperUrl != null)
                        previewEngine.showLoadingState();

                } else {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    i.setData(uri);
                    startActivity(i);
                    Toast.makeText(ActivityLWPList.this, "External Storage permission needed." +
                            " Please allow in App Settings for additional functionality.", Toast
                            .LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (NetworkUtil.isOnline(this)) {
            updateOfflineBanner(true);
        } else {
            updateOfflineBanner(false);
        }

        // The spinner stays up until the new engine reports playback. With no selection there is
        // nothing to load.
        if (wallpaperUrl != null)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

        paused = false;


        previewImage.setVisibility(View.VISIBLE);
        // Showing the surface again recreates it, so surfaceCreated builds a new engine for the
        // current wallpaperUrl.
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // no implementation needed
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface gets a new engine. Each creation also adds 2 points, so resuming the
        // activity counts toward the interstitial.
        previewEngine = new PreviewEngine(this, holder);
        previewEngine.play(wallpaperUrl);
        adCounter += 2;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the engine tied to this surface; a new one is built on the next surfaceCreated.
        previewEngine.release();
    }

    /**
     * Starts loading a new rewarded ad and returns it at once, so callers check isLoaded before
     * showing it. Load results are ignored: a failed load leaves isLoaded false, and requestAd
     * then falls back to waiting and downloading.
     */
    public RewardedAd loadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, getString(ResourceIds.REWARDED_AD_UNIT_ID));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onRewardedAdLoaded() {
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

        return rewardedAd;
    }

    /**
     * BASIC is chosen when wallpaperUrl equals ResourceIds.BASIC_WALLPAPER and gets only the Apply
     * and Share buttons. Any other URL is DOWNLOADED and goes through the stored-file check.
     */
    private enum WallpaperType {
        BASIC, DOWNLOADED
    }

    /**
     * Plays the selected wallpaper on the activity's surface and drives the activity's progress
     * bar, preview image and surface visibility.
     */
    private class PreviewEngine extends WallpaperEngineBase {
        public PreviewEngine(Context context, SurfaceHolder surfaceHolder) {
            super(context, surfaceHolder);
        }

        @Override
        public void onPlaybackStarted() {
            super.onPlaybackStarted();
            previewImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Hides the surface and shows the spinner, then reveals the surface after 1000 ms unless
         * the activity is paused by then. A reveal still pending from an earlier call is cancelled
         * first, so only the latest one fires.
         */
        public void showLoadingState() {
            progressBar.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * One instance per selected wallpaper. rewardEarned records that a reward was earned, after which
     * actions start the download directly; loading blocks overlapping ad requests.
     */
    private class AdController {
        /**
         * Set when the progress dialog is closed by the timeout or because the ad became ready, so
         * the dismiss listener can tell those cases apart from a user cancel.
         */
        boolean timedOut;
        private boolean rewardEarned = false;
        private boolean loading = false;

        /**
         * Entry point from runAdFlow. If a reward was already earned for this wallpaper, the
         * download starts at once; otherwise the user is asked to watch an ad.
         */
        public void handleAction() {
            if (rewardEarned) {
                downloadWallpaper();
            } else {
                showPromptDialog();
            }
        }

        /**
         * Closing the dialog does nothing further; only the watch option starts requestAd.
         */
        private void showPromptDialog() {
            final LinearLayout layout = (LinearLayout) View.inflate(ActivityLWPList.this,
                    ResourceIds.AD_PROMPT_LAYOUT, null);

            final Dialog dialog = new Dialog(ActivityLWPList.this);
            dialog.setContentView(layout);

            ImageView cancel = layout.findViewById(ResourceIds.AD_PROMPT_CLOSE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView advertise = layout.findViewById(ResourceIds.AD_PROMPT_WATCH);
            advertise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    requestAd();
                }
            });

            dialog.show();
        }

        /**
         * PreviewTask refreshes the buttons when it finishes.
         */
        private void downloadWallpaper() {
            (new PreviewTask(ActivityLWPList.this, wallpaperUrl)).start();
        }

        /**
         * Shows the current rewarded ad. The callbacks end the flow by downloading, by re-allowing
         * requests, or by downloading anyway when the ad cannot be shown.
         */
        private void showRewardedAd() {
            RewardedAdCallback adCallback =
                    new RewardedAdCallback () {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Set here; the close callback onRewardedAdClosed() reads this flag to decide between
                            // downloading and resetting.
                            rewardEarned = true;
                        }

                        // Loads the next ad as soon as this one is on screen, so a later request
                        // may find one ready.
                        @Override
                        public void onRewardedAdOpened() {
                            rewardedAd = loadRewardedAd();
                        }

                        // A paid-out reward costs 8 points and starts the download. An early close
                        // costs 5 points and clears loading so that the user can ask again.
                        @Override
                        public void onRewardedAdClosed() {
                            if (rewardEarned) {
                                adCounter -= 8;
                                downloadWallpaper();
                            } else {
                                adCounter -= 5;
                                AdController.this.loading = false;
                            }
                        }

                        // If the ad cannot be shown, the user is not blocked: the reward is
                        // granted, the download starts, and a new ad begins loading.
                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            rewardedAd = loadRewardedAd();
                            rewardEarned = true;
                            downloadWallpaper();
                        }
                    };

            rewardedAd.show(ActivityLWPList.this, adCallback);
        }

        /**
         * The loading flag ignores repeated taps while a request is in progress. If no ad is
         * ready, a cancelable progress dialog waits up to 10 s and checks every 250 ms. For
         * example, if the ad loads at 1.3 s, the check at 1.5 s shows it; if it never loads, the
         * download starts at 10 s.
         */
        private void requestAd() {
            if (loading)
                return;

            loading = true;
            timedOut = false;

            if (rewardEarned) {
                downloadWallpaper();
            } else if (rewardedAd.isLoaded()) {
                showRewardedAd();
            } else {
                final ProgressDialog progressDialog = ProgressDialog.show(ActivityLWPList.this,
                        "", "Loading Ad. Please wait...", true, true);
                // One handler holds both the timeout and the poll, so
                // removeCallbacksAndMessages(null) in either of them stops both.
                final Handler handler = new Handler();

                // 10 s timeout: clears the poll as well, then shows the ad if it became ready,
                // otherwise downloads anyway.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // prevent loop
                        handler.removeCallbacksAndMessages(null);
                        // timeout
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // Set before dismissing so the dismiss listener skips the cancel
                            // toast. The dialog is not dismissed while the activity is finishing.
                            timedOut = true;
                            if (!getActivity().isFinishing()) {
                                try {
                                    progressDialog.dismiss();
                                } catch (IllegalArgumentException ignored) {
                                }
                            }
                        }

                        // show ad
                        if (rewardedAd.isLoaded()) {
                            showRewardedAd();
                        } else {
                            downloadWallpaper();
                        }
                    }
                }, 10000L);

                // Reposts itself before checking. Once the ad is loaded it removes every callback,
                // which also cancels the pending timeout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // repeat
                        handler.postDelayed(this, 250L);

                        // check if ad is ready
                        if (rewardedAd.isLoaded()) {
                            // prevent loop
                            handler.removeCallbacksAndMessages(null);

                            if (progressDialog != null && progressDialog.isShowing()) {
                                timedOut = true;
                                if (!getActivity().isFinishing()) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            }
                            showRewardedAd();
                        }
                    }
                }, 250L);

                // Runs on every dismissal, including the user backing out of the cancelable
                // dialog. It stops the poll and the timeout, shows the toast only for a user
                // cancel (timedOut false), and clears loading so that another request is possible.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacksAndMessages(null);
                        if (!timedOut) {
                            Toast.makeText(getActivity(), "Loading Ad - Canceled", Toast.LENGTH_SHORT).show();
                        }
                        loading = false;
                    }
                });
            }
        }

        /**
         * Gives the anonymous runnables and listeners access to the enclosing activity.
         */
        final ActivityLWPList getActivity() {
            return ActivityLWPList.this;
        }
    }

    /**
     * Runs ImageTask for the given URL with previewImage. onFinished rebuilds the buttons, so they
     * switch to Delete and Apply once the file is stored.
     */
    private class PreviewTask extends ImageTask {
        public PreviewTask(Context context, String url) {
            super(context, url, previewImage);
        }

        @Override
        public void onFinished() {
            super.onFinished();
            setupDownloadedButtons();
        }
    }

    /**
     * Supplies one rounded, centre-cropped thumbnail per wallpaper. The item size is fixed once,
     * from the screen size and the padding.
     */
    private class WallpaperPagerAdapter extends PagerAdapter {
        private int itemWidth;
        private int itemHeight;
        private final List<WallpaperItem> wallpapers;
        private RequestOptions glideOptions;

        /**
         * padding is the total horizontal padding for both sides. The shorter edge minus padding
         * sets one side of the item, and the screen aspect ratio sets the other. For example,
         * portrait 1080 x 1920 with padding 322 gives 758 x 1347 px and a corner radius of 21 px
         * (1080 / 50). RGB_565 decoding uses 2 bytes per pixel instead of 4.
         */
        public WallpaperPagerAdapter(List<WallpaperItem> wallpapers, int padding) {
            this.wallpapers = wallpapers;

            float screenWidth = ScreenUtil.getScreenWidth(ActivityLWPList.this);
            float screenHeight = ScreenUtil.getScreenHeight(ActivityLWPList.this);

            int itemRadius;

            if (screenWidth > screenHeight) {
                itemRadius = (int) (screenHeight / 50f);
                itemHeight = (int) (screenHeight - padding) ;
                itemWidth = (int) (itemHeight * (screenWidth / screenHeight));
            } else {
                itemRadius = (int) (screenWidth / 50f);
                itemWidth = (int) (screenWidth - padding);
                itemHeight = (int) (itemWidth * (screenHeight / screenWidth));
            }

            glideOptions = new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                    .transform(new CenterCrop(), new RoundedCorners(itemRadius));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels the Glide request on the thumbnail before the view is removed, so a load
            // still in flight cannot finish into a detached view and its bitmap can be released.
            if (object instanceof View) {
                View thumbnailContainer = (View) object;
                ImageView thumbnail = thumbnailContainer.findViewById(ResourceIds.PAGER_ITEM_IMAGE);

                if (thumbnail != null) {
                    imageLoader.clear(thumbnail);
                }
            }

            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated without a parent, so the thumbnail's size is set explicitly below. A null
            // thumbnailUrl leaves the image empty.
            View item = LayoutInflater.from(ActivityLWPList.this).inflate(ResourceIds.PAGER_ITEM_LAYOUT, null);
            ImageView thumbnail = item.findViewById(ResourceIds.PAGER_ITEM_IMAGE);

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            thumbnail.setLayoutParams(imageLayoutParams);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (wallpapers.get(position).thumbnailUrl != null)
                imageLoader.load(Uri.parse(wallpapers.get(position).thumbnailUrl)).apply(glideOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(500)).into(thumbnail);

            container.addView(item);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }
}
