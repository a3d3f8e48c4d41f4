/*
 * Owns at most one MediaPlayer at a time for one surface. play releases any previous player before
 * creating the next, and after release the object is ready for another play. Subclasses learn that
 * video is showing through onPlaybackStarted.
 */
package com.talvilin.videowallpaper.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.talvilin.videowallpaper.download.WallpaperDownloader;

import java.io.File;
import java.io.IOException;

/**
 * Plays a wallpaper's video on a surface, looping and muted: the downloaded file where there is
 * one, else the value itself as a URI (the bundled video, or a remote one streamed).
 */
public class WallpaperEngineBase {
    private final Context context;
    private final SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;

    public WallpaperEngineBase(Context context, SurfaceHolder surfaceHolder) {
        this.context = context;
        this.surfaceHolder = surfaceHolder;
    }

    public void play(String url) {
        release();
        mediaPlayer = new MediaPlayer();
        try {
            // An id such as "ocean.mp4" maps to a downloaded file and plays from disk. The bundled
            // resource URI, or a remote URL with no matching file, is handed over as a URI
            // instead, so a remote video streams.
            File file = WallpaperDownloader.getFile(context, url);
            if (file.exists()) {
                mediaPlayer.setDataSource(file.getPath());
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(url));
            }
            mediaPlayer.setSurface(surfaceHolder.getSurface());
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    onPlaybackStarted();
                }
            });
            // Preparation is asynchronous, so play returns at once and playback starts in the
            // listener. If setDataSource throws, the error is only logged and the new player stays
            // unprepared until the next play or release.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the main thread once the video has started.
     */
    public void onPlaybackStarted() {
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
