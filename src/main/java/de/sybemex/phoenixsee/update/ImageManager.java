/*
 * Keeps a local image cache in step with URLs stored in the app database, working on a background
 * thread. doInBackground first builds File-to-URL maps from five table queries. For each group,
 * checkImage deletes files whose URL is listed in imagesToUpdate, and missing files are then
 * fetched, with a progress update before each download. Page icons are copied from bundled assets
 * when possible, project headers are fetched only on Wi-Fi, and slideshow images are only deleted
 * here, never downloaded. All paths come from a static root that every constructor overwrites.
 */
package de.sybemex.phoenixsee.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.database.DatabaseOpenHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageManager extends AsyncTask<Void, Progress, Void> {

    /**
     * Shared by all instances. Until setRoot runs, getAbsolutePath resolves against the process
     * working directory.
     */
    private static File root = new File("");

    private final AssetManager assetManager;

    private final ConnectivityManager connectivityManager;

    private final DatabaseOpenHelper helper;

    private final ImageManagerObserver observer;

    private final String updateMessage;

    private final Set<String> imagesToUpdate;


    public static void setRoot(File root) {
        ImageManager.root = root;
    }

    public static String getImagePath(String tableName, String url) {
        if (url.equals("")) {
            throw new NullPointerException();
        }
        String filename = url.substring(url.lastIndexOf("/") + 1);
        return ImageManager.root.getAbsolutePath() + "/" + "images" + "/" + tableName + "/" + filename;
    }

    /**
     * Creates parent folders before writing. An I/O failure returns without any report to the
     * caller and leaves no file behind, so that the next run fetches it again.
     */
    public static void downloadImage(URL source, File destination) {
        HttpURLConnection c = null;
        FileOutputStream out = null;
        try {
            c = (HttpURLConnection) source.openConnection();
            InputStream in = new BufferedInputStream(c.getInputStream());

            destination.getParentFile().mkdirs();
            destination.createNewFile();
            out = new FileOutputStream(destination);

            // Copies in 1 KiB chunks until the end of the stream.
            byte[] buffer = new byte[1024];
            int n = in.read(buffer);

            while (n != -1) {
                out.write(buffer, 0, n);
                n = in.read(buffer);
            }
            out.close();
        } catch (IOException e) {
            // A partial or empty file would count as downloaded.
            destination.delete();
            return;
        } finally {
            // Closing twice does no harm; disconnecting also closes the input stream.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do here
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Opens its own database helper, which doInBackground closes when it finishes. Passing root
     * here replaces the static root for every caller of getImagePath.
     */
    public ImageManager(AssetManager assetManager, File root, ImageManagerObserver observer, Context context, Set<String> imagesToUpdate) {
        this.assetManager = assetManager;
        this.observer = observer;
        this.helper = new DatabaseOpenHelper(context);
        this.updateMessage = context.getResources().getString(R.string.update_images);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        ImageManager.setRoot(root);

        this.imagesToUpdate = imagesToUpdate;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Map<File, URL> pageHeaders = this.getPageHeaderImageMap();
        Map<File, URL> pageIcons = this.getPageIconImageMap();
        Map<File, URL> projectImages = this.getProjectImageDestinations();
        Map<File, URL> projectHeaders = this.getProjectHeaderDestinations();
        Map<File, URL> diashowImages = this.getDiashowImageDestinationMap();

        int progress = 0;
        // The total leaves out slideshow images because they are never downloaded. The counter
        // only grows when a download is attempted, so it usually stays below the total. For
        // example, with 3 page headers, 2 icons, 4 project images and 1 project header, the total
        // is 10; if only 2 files are missing, the final update reports 2 of 10.
        int maximumProgress = pageHeaders.size() + pageIcons.size() + projectImages.size() + projectHeaders.size();

        for (Map.Entry<File, URL> m : pageHeaders.entrySet()) {

            // The stale file is deleted first, so the exists() check below sees it as missing and
            // fetches it again in the same pass.
            this.checkImage(m.getKey(), m.getValue());

            if (!m.getKey().exists()) {
                publishProgress(new Progress(progress++, maximumProgress, this.updateMessage));
                ImageManager.downloadImage(m.getValue(), m.getKey());
            }
        }

        for (Map.Entry<File, URL> m : pageIcons.entrySet()) {
            this.checkImage(m.getKey(), m.getValue());

            // Bundled assets are checked before the network. An icon with no source URL that is
            // also absent from the assets stays missing.
            if (!m.getKey().exists() && !this.tryGetImageFromAssets(m.getKey())) {
                if (m.getValue() != null) {
                    publishProgress(new Progress(progress++, maximumProgress, this.updateMessage));
                    ImageManager.downloadImage(m.getValue(), m.getKey());
                }
            }
        }

        for (Map.Entry<File, URL> m : projectImages.entrySet()) {
            this.checkImage(m.getKey(), m.getValue());

            if (!m.getKey().exists()) {
                publishProgress(new Progress(progress++, maximumProgress, this.updateMessage));
                ImageManager.downloadImage(m.getValue(), m.getKey());
            }
        }

        // This is null when no network is active, and in that case the header loop is skipped
        // entirely.
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();

        // project header images are only downloaded over wifi
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            for (Map.Entry<File, URL> m : projectHeaders.entrySet()) {
                this.checkImage(m.getKey(), m.getValue());

                if (!m.getKey().exists()) {
                    publishProgress(new Progress(progress++, maximumProgress, this.updateMessage));
                    ImageManager.downloadImage(m.getValue(), m.getKey());
                }
            }
        }

        // Slideshow images are only invalidated here; nothing in this class downloads them again.
        for (Map.Entry<File, URL> m : diashowImages.entrySet()) {
            this.checkImage(m.getKey(), m.getValue());
        }

        // A final update after all downloads, reporting the count of attempted downloads against
        // the total.
        publishProgress(new Progress(progress++, maximumProgress, this.updateMessage));

        // The helper is closed here, so the database maps cannot be built again with this
        // instance.
        helper.close();

        return null;
    }

    /**
     * Matches on the exact string form of the URL. Entries without a source URL are never deleted.
     */
    private void checkImage(File file, URL url) {
        if (url != null && this.imagesToUpdate.contains(url.toString())) {
            file.delete();
        }
    }

    /**
     * Runs on the UI thread and forwards each queued Progress to the observer in order.
     */
    @Override
    protected void onProgressUpdate(Progress... values) {
        for (Progress p : values) {
            this.observer.onDownloadProgress(p.getCurrentProgress(), p.getMaximumProgress(), p.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        this.observer.onDownloadEnd();
    }

    /**
     * Looks for an asset under "icons" whose name equals the target file's name, and copies it to
     * the target path. Returns true only if the copy loop ran to completion. If the asset listing
     * fails, it returns false.
     */
    private boolean tryGetImageFromAssets(File image) {
        boolean result = false;
        String filename = image.getName();

        try {
            String[] icons = this.assetManager.list("icons");
            for (String icon : icons) {
                if (filename.equals(icon)) {
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = this.assetManager.open("icons/" + icon);

                        image.getParentFile().mkdirs();
                        image.createNewFile();

                        out = new FileOutputStream(image);
                        byte[] buffer = new byte[1024];
                        int n = in.read(buffer);

                        while (n != -1) {
                            out.write(buffer, 0, n);
                            n = in.read(buffer);
                        }
                        result = true;

                    } catch (IOException e) {

                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // nothing to do here
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // nothing to do here
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Maps each page header_url to its file path under images/page.
     */
    private Map<File, URL> getPageHeaderImageMap() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String tableName = "page";
        String[] columns = new String[] { "header_url" };

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        Map<File, URL> sourceDestinationMap = new HashMap<File, URL>();
        if(c.moveToFirst()) {
            do {
                String url = c.getString(c.getColumnIndex("header_url"));
                try {
                    // A row without a URL has no source and is skipped like a malformed one.
                    URL source = new URL(url);
                    // The path is built only after the URL parses, so getImagePath never receives
                    // an empty or null string here.
                    String destination = getImagePath(tableName, url);
                    sourceDestinationMap.put(new File(destination), source);
                } catch (MalformedURLException e) {
                    // do nothing
                }
            } while (c.moveToNext());
        }
        c.close();

        return sourceDestinationMap;
    }

    /**
     * Unlike the other builders, rows without a URL are kept. They get a made-up name from the
     * cursor position: the row at position 2 becomes "/page2.png", then
     * "<root>/images/page/page2.png", and is mapped to a null source. That name is what
     * tryGetImageFromAssets then looks for.
     */
    private Map<File, URL> getPageIconImageMap() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String tableName = "page";
        String[] columns = new String[] { "page_id", "icon_url" };

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        Map<File, URL> sourceDestinationMap = new HashMap<File, URL>();
        if(c.moveToFirst()) {
            do {
                String url = c.getString(c.getColumnIndex("icon_url"));

                if (url == null || url.equals("")) {
                    url = "/page" + Integer.toString(c.getPosition()) + ".png";
                }

                String destination = getImagePath(tableName, url);
                try {
                    URL source = new URL(url);
                    sourceDestinationMap.put(new File(destination), source);
                } catch (MalformedURLException e) {
                    // no source, the icon may still come from the assets
                    sourceDestinationMap.put(new File(destination), null);
                }
            } while (c.moveToNext());
        }
        c.close();

        return sourceDestinationMap;
    }

    /**
     * Maps project list_image_url values into images/project. That folder is shared with the
     * project header images.
     */
    private Map<File, URL> getProjectImageDestinations() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String tableName = "project";
        String[] columns = new String[] { "list_image_url" };

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        Map<File, URL> sourceDestinationMap = new HashMap<File, URL>();
        if(c.moveToFirst()) {
            do {
                String url = c.getString(c.getColumnIndex("list_image_url"));
                try {
                    URL source = new URL(url);
                    String destination = getImagePath(tableName, url);
                    sourceDestinationMap.put(new File(destination), source);
                } catch ( MalformedURLException e) {
                    // do nothing
                }
            } while (c.moveToNext());
        }
        c.close();

        return sourceDestinationMap;
    }

    /**
     * Maps project header_image_url values, which are downloaded only over Wi-Fi.
     */
    private Map<File, URL> getProjectHeaderDestinations() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String tableName = "project";
        String[] columns = new String[] { "header_image_url" };

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        Map<File, URL> sourceDestinationMap = new HashMap<File, URL>();
        if(c.moveToFirst()) {
            do {
                String url = c.getString(c.getColumnIndex("header_image_url"));

                try {
                    URL source = new URL(url);
                    String destination = getImagePath(tableName, url);
                    sourceDestinationMap.put(new File(destination), source);
                } catch (MalformedURLException e) {
                    // do nothing
                }
            } while (c.moveToNext());
        }
        c.close();

        return sourceDestinationMap;
    }

    /**
     * Maps the url column of the image table into images/image. These files are only deleted when
     * stale and are never downloaded here.
     */
    private Map<File, URL> getDiashowImageDestinationMap() {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String tableName = "image";
        String[] columns = new String[] { "url" };

        Cursor c = db.query(tableName, columns, null, null, null, null, null);
        Map<File, URL> sourceDestinationMap = new HashMap<File, URL>();
        if(c.moveToFirst()) {
            do {
                String url = c.getString(c.getColumnIndex("url"));
                try {
                    URL source = new URL(url);
                    String destination = getImagePath(tableName, url);
                    sourceDestinationMap.put(new File(destination), source);
                } catch (MalformedURLException e) {
                    // do nothing
                }
            } while (c.moveToNext());
        }
        c.close();

        return sourceDestinationMap;
    }

    /**
     * Callbacks from doInBackground's progress updates and from onPostExecute. Both arrive on the
     * UI thread.
     */
    public interface ImageManagerObserver {

        void onDownloadStart();

        void onDownloadEnd();

        void onDownloadProgress(int currentProgress, int maximumProgress, String message);

    }

}
