/*
 * Maps a wallpaper URL to a local file and downloads it there over HTTP. getFile is the single
 * naming rule: isDownloaded, delete, download and the player's lookup all pass through it, so they
 * agree on where a wallpaper lives. download blocks its thread and must run off the main thread.
 */
package com.talvilin.videowallpaper.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloaded wallpapers live in the app's external files folder under the last path segment of
 * their URL, the same name that Apply stores for them.
 */
public final class WallpaperDownloader {

    private WallpaperDownloader() {
    }

    public static File getFile(Context context, String url) {
        return new File(context.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
    }

    public static boolean isDownloaded(Context context, String url) {
        return getFile(context, url).exists();
    }

    public static void delete(Context context, String url) {
        getFile(context, url).delete();
    }

    /**
     * Blocks until the file is complete; a part file is renamed into place only then, and
     * removed when the download fails.
     */
    public static void download(Context context, String url) throws IOException {
        File file = getFile(context, url);
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 404, fails before the part file is opened, and
            // the outer finally still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot save " + file);
            }
        } finally {
            connection.disconnect();
            partFile.delete();
        }
    }
}
