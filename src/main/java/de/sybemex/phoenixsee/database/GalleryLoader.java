/*
 * Loads image galleries from the database off the UI thread and hands them to a listener.
 * doInBackground gathers every gallery keyed by diashow id via getAllGalleries, then picks out the
 * ids passed to execute in the order given. onPostExecute closes the helper and calls the listener
 * on the UI thread. getAllGalleries is public and static, so it can also be run directly on an
 * open database.
 */
package de.sybemex.phoenixsee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import de.sybemex.phoenixsee.models.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GalleryLoader extends AsyncTask<String, Void, List<Gallery>> {
	
	private final SQLiteOpenHelper helper;
	private final GalleryLoaderListener listener;
	private final File externalFilesDir;
	
	public GalleryLoader(GalleryLoaderListener listener, File externalFilesDir, Context context) {
		
		this.listener = listener;
		this.helper = new DatabaseOpenHelper(context);
		this.externalFilesDir = externalFilesDir;
	}
	
	@Override
	protected List<Gallery> doInBackground(String... params) {
		
		return getGalleries(this.helper.getReadableDatabase(), this.externalFilesDir, params);
	}
	
	@Override
	protected void onPostExecute(List<Gallery> result) {
		
		this.helper.close();
		this.listener.onGalleriesLoaded(result);
	}
	
	/**
	 * The result has one entry per requested id, in request order; an id with no gallery yields a
	 * null entry, and an id given twice yields the same gallery twice.
	 */
	private static List<Gallery> getGalleries(SQLiteDatabase db, File externalFilesDir, String[] ids) {
		
		List<Gallery> result = new ArrayList<>(ids.length);
		Map<String, Gallery> galleries = getAllGalleries(db, externalFilesDir);
		for (String id : ids) {
			
			result.add(galleries.get(id));
		}
		return result;
	}
	
	/**
	 * Only images whose diashow_id also appears in a project row are returned, because of the
	 * inner join; rows come sorted by index, so each list keeps its images in that order.
	 */
	public static Map<String, Gallery> getAllGalleries(SQLiteDatabase db, File externalFilesDir) {
		
		Map<String, List<Gallery.Image>> galleries = new HashMap<>();
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String[] select = new String[]{ "diashow_id", "\"index\"", "url"};
		String from = "project JOIN image USING (diashow_id)";
		queryBuilder.setTables(from);
		
		// "index" is TEXT, so it is sorted as a number: "2" comes before "10".
		Cursor c = queryBuilder.query(db, select, null, null, null, null, "CAST(\"index\" AS INTEGER)");
		
		for (int i=0; i<c.getCount(); i++) {
			
			c.moveToPosition(i);
			
			int columnIndex = c.getColumnIndex("diashow_id");
			String diashowId = c.getString(columnIndex);
			List<Gallery.Image> images;
			if (galleries.containsKey(diashowId)) {
				images = galleries.get(diashowId);
			} else {
				images = new LinkedList<>();
				galleries.put(diashowId, images);
			}
			
			columnIndex = c.getColumnIndex("url");
			String url = c.getString(columnIndex);
			// An image whose construction throws NullPointerException is left out, and the rest of
			// the gallery is kept.
			try {
				images.add(new Gallery.Image(url, ""));
			} catch(NullPointerException exc) { }
		}
		c.close();
		
		Map<String, Gallery> result = new HashMap<>();
		for (String key : galleries.keySet()) {
			try {
				result.put(key, new Gallery(galleries.get(key)));
			} catch(NullPointerException exc) {
				// galleries that cannot be created are skipped
			}
		}
		return result;
	}
	
	public interface GalleryLoaderListener {
		
		void onGalleriesLoaded(List<Gallery> galleries);
	}
}
