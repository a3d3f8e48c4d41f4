/*
 * Runs WallpaperDownloader.download on a new thread while a progress dialog is shown. It then
 * posts back to the main thread through the given view, closes the dialog, and either calls
 * onFinished or shows a failure toast. start shows a dialog, so it is called on the main thread;
 * subclasses override onFinished.
 */
package com.talvilin.videowallpaper.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvilin.videowallpaper.download.WallpaperDownloader;

import java.io.IOException;

/**
 * Downloads a wallpaper off the main thread with a progress dialog up, then reports back on the
 * main thread through the image view it was given.
 */
public class ImageTask {
    private final Context context;
    private final String url;
    private final ImageView imageView;

    public ImageTask(Context context, String url, ImageView imageView) {
        this.context = context;
        this.url = url;
        this.imageView = imageView;
    }

    public void start() {
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
        // thread still runs.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                "Downloading wallpaper...", true, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = false;
                try {
                    WallpaperDownloader.download(context, url);
                    downloaded = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The inner Runnable needs a final copy. Any IOException, including a status other
                // than 200, leaves it false.
                final boolean finished = downloaded;
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (finished) {
                            onFinished();
                        } else {
                            Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread once the file is complete.
     */
    public void onFinished() {
    }
}
