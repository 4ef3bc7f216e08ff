/*
 * Fetches a file over HTTP into a local folder on a background thread, then offers it to a viewer
 * activity on the UI thread. doInBackground delegates to the static downloadContact, which callers
 * may also use directly. Its result is the saved File, or null after an I/O failure, and
 * onPostExecute receives that value.
 */
package de.sybemex.phoenixsee.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a vCard in the background and, only if that succeeds, opens it with whichever app
 * handles text/x-vcard, if one does.
 */
public class DownloadContactTask extends AsyncTask<Void, Void, File> {

    private final String url;

    private final String destination;

    private final Context context;

    public DownloadContactTask(String url, String destination, Context context) {
        this.url = url;
        this.destination = destination;
        this.context = context;
    }

    @Override
    protected File doInBackground(Void... voids) {
        return downloadContact(url, destination);
    }

    public static File downloadContact(String url, String destination) {
        try {
            URL link = new URL(url);

            File file = new File(destination);
            String name = url.substring(url.lastIndexOf("/"));
            file = new File(file.getAbsolutePath() + name);

            HttpURLConnection c = (HttpURLConnection) link.openConnection();
            // The input stream is opened before any folder or file is created, so a request that
            // fails at this point leaves nothing on disk.
            InputStream in = new BufferedInputStream(c.getInputStream());

            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            int n = in.read(buffer);

            while (n != -1) {
                out.write(buffer, 0, n);
                n = in.read(buffer);
            }
            out.close();

            return file;

        } catch (IOException e) {
            // A null result tells onPostExecute that there is nothing to open.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // The download failed, so no viewer is started.
        if (file == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "text/x-vcard");
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no application available to open the contact card
        }
    }

    public interface ContactListener {

        void onContactLoaded(File file);

    }

}
