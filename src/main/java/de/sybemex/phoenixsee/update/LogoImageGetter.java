package de.sybemex.phoenixsee.update;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Lädt das Logo im Hintergrund und benachrichtigt den Auslöser, sobald es
 * geladen wurde
 */
public class LogoImageGetter
    implements Html.ImageGetter,LoadImageTask.LoadImageListener
{
    /**
     * Erzeugt neuen <code>LogoImageGetter</code>
     *
     * @param listener
     *              der Auslöser, welcher benach richtet wird, wenn das Bild
     *              geladen wurde
     */
    public LogoImageGetter(final ImageGetterListener listener)
    {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getDrawable(final String source)
    {
        // Only the latest source is kept; if several images are requested before the first load
        // ends, every callback reports the last one's path.
        this.source = source;
        LoadImageTask.newInstance(source, this).execute();
        // Zeichnet ein leeres Drawable und der Auslöser wird spater darüber
        // benachrichtigt, dass es geladen wurde
        return null;
    }

    /**
     * Gibt den lokalen Pfad des geladenen Logos an den Auslöser weiter
     */
    @Override
    public void onImageLoaded()
    {
        // Uses the same "logo" kind as LoadImageTask.newInstance(String, ...), so the path names
        // the file that task wrote; it is reported even if the load failed.
        listener.onImageLoaded(ImageManager.getImagePath("logo", source));
    }

    public interface ImageGetterListener
    {
        void onImageLoaded(String source);
    }

    /** Quelle des Bildes, das geladen werden soll */
    private String source;
    /** Der Auslöser, welcher benachrichtigt wird, wenn das Bild geladen wurde */
    private final ImageGetterListener listener;
}
