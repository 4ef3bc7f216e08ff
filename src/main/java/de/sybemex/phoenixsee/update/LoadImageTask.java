package de.sybemex.phoenixsee.update;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.models.Page;
import de.sybemex.phoenixsee.models.pois.PointOfInterest;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Thread zum Herunterladen und laden eines übergebenen <code>Bildes</code>
 * <br>
 * Nach dem Laden wird das geladene Bild in der <code>ImageView</code> dargestellt.
 */
public final class LoadImageTask
    extends AsyncTask<Void,Void,Bitmap>
{
    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um einen
     * neuen Wappen-<code>Bitmap</code> zu laden.
     * 
     * @param url
     *            Url des Bildes
     * @param listener
     *            <code>LoadImageListener</code> welche auf die Beendigung das
     *            Laden und Darstellens des Bildes hört.
     * @return Neue Instanz von <code>LoadImageTask</code> die den Thema Bitmap
     *         lädt
     */
    public static LoadImageTask newInstance(final String url,
        final LoadImageListener listener)
    {
        // The "logo" kind must match LogoImageGetter.onImageLoaded, which rebuilds the same path
        // to report where the logo was stored.
        final String path = ImageManager.getImagePath("logo", url);
        return new LoadImageTask(new File(path), url, null, null, 1, listener);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um einen
     * Bild-<code>Bitmap</code> in den Cache zu laden.
     * 
     * @param image
     *            Das Bild das geladen werden soll.
     * @param listener
     *            <code>LoadImageListener</code> welche auf die Beendigung das
     *            Laden und Darstellens des Bildes hört.
     * @return Neue Instanz von <code>LoadImageTask</code> die den Bitmap lädt.
     */
    public static LoadImageTask newInstance(final Gallery.Image image,
        final LoadImageListener listener)
    {
        // No view is passed, so this only brings the file to disk; onPostExecute then just calls
        // the listener.
        final File file =
            new File(ImageManager.getImagePath("image", image.getUrl()));

        return new LoadImageTask(file, image.getUrl(), null, null, 1, listener);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um einen
     * Bild-<code>Bitmap</code> zu laden.
     * 
     * @param image
     *            Das <code>Image</code> das geladen werden soll.
     * @param imageView
     *            <code>ImageView</code> in dem der <code>Bitmap</code>
     *            dargestellt werden soll.
     * @param listener
     *            <code>LoadImageListener</code> welche auf die Beendigung das
     *            Laden und Darstellens des Bildes hört.
     * @return Neue Instanz von <code>LoadImageTask</code> die den Bitmap lädt.
     */
    public static LoadImageTask newInstance(final Gallery.Image image,
        final ImageView imageView, final LoadImageListener listener)
    {
        final String path = ImageManager.getImagePath("image", image.getUrl());
        return new LoadImageTask(new File(path), image.getUrl(), imageView,
            null, 1, listener);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um einen
     * Bild-<code>Bitmap</code> zu laden.
     * 
     * @param image
     *            Das <code>Image</code> das geladen werden soll.
     * @param imageView
     *            <code>ImageView</code> in dem der <code>Bitmap</code>
     *            dargestellt werden soll.
     * @return Neue Instanz von <code>LoadImageTask</code> die den Bitmap lädt.
     */
    public static LoadImageTask newInstance(final Gallery.Image image,
        final ImageView imageView)
    {
        final String path = ImageManager.getImagePath("image", image.getUrl());
        return new LoadImageTask(new File(path), image.getUrl(), imageView,
            null, 1, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um einen
     * Bild-<code>Bitmap</code> zu laden.
     * 
     * @param image
     *            Das <code>Image</code> das geladen werden soll.
     * @param imageView
     *            <code>ImageView</code> in dem der <code>Bitmap</code>
     *            dargestellt werden soll.
     * @param scaleFactor
     *            Von wie vielen Pixeln genau eins benutzt werden soll.
     * @return Neue Instanz von <code>LoadImageTask</code> die den Bitmap lädt.
     */
    public static LoadImageTask newInstance(final Gallery.Image image,
        final ImageView imageView, final int scaleFactor)
    {
        final String path = ImageManager.getImagePath("image", image.getUrl());
        return new LoadImageTask(new File(path), image.getUrl(), imageView,
            null, scaleFactor, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um ein
     * Tab-Icon zu laden.
     * 
     * @param page
     *            <code>Page</code> Inhalt, zu dem das Icon gehört
     * @param tabIndicator
     *            View des Tabs
     * @return Neue Instanz von <code>LoadImageTask</code> die Bild lädt.
     */
    public static LoadImageTask newInstance(final Page page,
        final View tabIndicator)
    {
        // The tab layout must contain R.id.tab_icon; without it the view is null and the loaded
        // bitmap is simply dropped.
        final ImageView imageView =
            (ImageView)tabIndicator.findViewById(R.id.tab_icon);
        final String path =
            ImageManager.getImagePath("page", page.getIconUrl());
        return new LoadImageTask(new File(path), page.getIconUrl(), imageView,
            null, 1, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um den Bild für
     * den Header eines <code>Page</code>-Fragmentes zu laden.
     * 
     * @param page
     *            der Inhalt des Fragments
     * @param imageView
     *            View des Bildes
     * @return Neue Instanz von <code>LoadImageTask</code> die Bild lädt.
     */
    public static LoadImageTask newInstance(final Page page,
        final ImageView imageView)
    {
        final String path =
            ImageManager.getImagePath("page", page.getHeaderUrl());
        return new LoadImageTask(new File(path), page.getHeaderUrl(),
            imageView, null, 1, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um den Bild für
     * einen <code>POI</code> zu laden.
     * 
     * @param poi
     *            <code>POI</code>
     * @param imageView
     *            View des Bildes
     * @param cache
     *            Der Cache in dem der Bitmap gespeichert werden soll
     * @return Neue Instanz von <code>LoadImageTask</code> die Bild lädt
     */
    public static LoadImageTask newInstance(final PointOfInterest poi,
        final ImageView imageView, final Map<String,SoftReference<Bitmap>> cache)
    {
        // Only this list-image variant fills the cache, keyed by the URL string rather than the
        // file path; the detail image below is never cached.
        final String path =
            ImageManager.getImagePath("project", poi.getListImageUrl());
        return new LoadImageTask(new File(path),
            poi.getListImageUrl(), imageView, cache, 1, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code> um den Bild für
     * einen <code>POI</code> zu laden.
     * 
     * @param poi
     *            <code>POI</code>
     * @param imageView
     *            View des Bildes
     * @return Neue Instanz von <code>LoadImageTask</code> die Bild lädt
     */
    public static LoadImageTask newInstance(final PointOfInterest poi,
        final ImageView imageView)
    {
        final String path =
            ImageManager.getImagePath("project", poi.getDetailImageUrl());
        return new LoadImageTask(new File(path), poi.getDetailImageUrl(),
            imageView, null, 1, null);
    }

    /**
     * Erzeugt eine neue Instanz von <code>LoadImageTask</code>.
     *
     * @param listener
     *              <code>LoadImageListener</code> welche auf die Beendigung
     *              des Ladens und Darstellens des Bildes hört.
     */
    private LoadImageTask(final File file, final String url,
        final ImageView imageView, final Map<String,SoftReference<Bitmap>> cache,
        final int scaleFactor, final LoadImageListener listener)
    {
        this.file = file;
        this.url = url;
        // Held softly so a pending task does not keep its view alive; onPostExecute copes with the
        // reference having been cleared. A null view gives an empty reference, not a null one.
        this.imageViewReference = new SoftReference<ImageView>(imageView);
        this.cache = cache;
        // 1 decodes at full size.
        this.scaleFactor = scaleFactor;
        this.listener = listener;
    }

    /**
     * Lädt das <code>Bild</code> im Hintergrund.
     */
    @Override
    protected Bitmap doInBackground(final Void... params)
    {
        // Runs off the UI thread. Returns null when there is no file, the URL is malformed or the
        // data cannot be decoded; null means failure.
        Bitmap bitmap = null;
        if (file == null) {
            return bitmap;
        }

        // A file already on disk is decoded as is, without contacting the server; only
        // removing it forces a fresh download.
        if (file.isFile()) {
            final BitmapFactory.Options options =
                new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;

            bitmap =
                BitmapFactory.decodeFile(file.getAbsolutePath(),
                    options);
        }
        else {
            try {
                final URL u = new URL(url);
                // The download writes into the same file that is decoded next, so later runs
                // find it on disk and skip the network.
                ImageManager.downloadImage(u, file);
                final BitmapFactory.Options options =
                    new BitmapFactory.Options();
                // inSampleSize keeps one pixel in scaleFactor in each direction: 2 gives half
                // width and half height, so a quarter of the pixels and memory.
                options.inSampleSize = scaleFactor;

                bitmap =
                    BitmapFactory.decodeFile(file.getAbsolutePath(),
                        options);
            }
            catch (MalformedURLException e) {
                // Wird ignoriert und null returned
            }
        }

        // Only a decoded bitmap is cached; a failure leaves any earlier entry under this URL
        // as it was.
        if (cache != null && bitmap != null) {
            cache.put(url, new SoftReference<Bitmap>(bitmap));
        }

        return bitmap;
    }

    /**
     * Holt den <code>Bitmap</code> und platziere ihn in der
     * <code>ImageView</code>.
     */
    @Override
    protected void onPostExecute(final Bitmap bitmap)
    {
        // Runs on the UI thread. The view may have been reclaimed during loading, so the reference
        // is checked before use.
        final ImageView imageView = imageViewReference.get();
        if (imageView != null && bitmap != null) {
            imageView.setVisibility(ImageView.VISIBLE);
            imageView.setImageBitmap(bitmap);
        }
        else {
            if (imageView != null) {
                // INVISIBLE rather than GONE keeps the view's layout space when loading fails.
                imageView.setVisibility(ImageView.INVISIBLE);
            }
        }

        // Fires on failure too, so the listener learns of completion, not success.
        if (listener != null) {
            listener.onImageLoaded();
        }
    }

    public interface LoadImageListener
    {
        void onImageLoaded();
    }

    /** Datei in der das Bild gespeichert wird */
    private final File file;
    /** URL des Bildes */
    private final String url;
    /** <code>ImageView</code> welche den Bild hält */
    private final SoftReference<ImageView> imageViewReference;
    /**
     * Optional; null means nothing is cached.
     */
    private final Map<String,SoftReference<Bitmap>> cache;
    /** Von wie vielen Pixeln genau eins benutzt werden soll */
    private final int scaleFactor;
    /**
     * Optional; null when no one waits for completion.
     */
    private final LoadImageListener listener;
}
