/*
 * Loads the app's pages in the device language on a background thread and delivers them to a
 * listener. doInBackground first fills the shared WebConfiguration from the config table, then
 * reads pages joined with their content, sorted by numeric index. onPostExecute closes the helper
 * and passes the list on the UI thread. If no page exists in the device language, German is used
 * instead.
 */
package de.sybemex.phoenixsee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.models.Page;
import de.sybemex.phoenixsee.update.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PageLoader extends AsyncTask<Void, Void, List<Page>> {
	
	private final PageLoaderListener listener;
	private final DatabaseOpenHelper helper;
	/**
	 * Language code of the fallback, compared with the device language to decide whether a retry
	 * is needed.
	 */
	private static final String defaultLanguage = Locale.GERMAN.getLanguage().toLowerCase(Locale.getDefault());
	/**
	 * Zero-based row position, read from resources, of the page that gets the version-info button.
	 */
	private final int showVersionInfoIndex;
	private final String language;
	
	public PageLoader(Context context, PageLoaderListener listener) {
		
		this.listener = listener;
		Locale defaultLocale = Locale.getDefault();
		this.language = defaultLocale.getLanguage().toLowerCase(defaultLocale);
		this.helper = new DatabaseOpenHelper(context);
		this.showVersionInfoIndex = context.getResources().getInteger(R.integer.update_page_position);
	}
	
	@Override
	protected List<Page> doInBackground(Void... params) {
		
		WebConfiguration.loadAllConfigurations(this.helper.getReadableDatabase());
		return getAllPages(this.helper.getReadableDatabase(), language, this.showVersionInfoIndex);
	}
	
	@Override
	protected void onPostExecute(List<Page> result) {
		
		this.helper.close();
		listener.onPagesLoaded(result);
	}
	
	/**
	 * When the language has no rows and is not the fallback, the method calls itself once with
	 * German; that call cannot recurse again because its language equals defaultLanguage.
	 */
	private static List<Page> getAllPages(SQLiteDatabase db, String language, final int showVersionInfoIndex) {
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String[] projectionIn = new String[]{
				"header_url",
				"icon_url",
				"\"index\"",
				"show_version_info",
				"title",
				"content"};
		String from = "page JOIN page_content USING (page_id)";
		String selection = "lang = ?";
		String[] selectionArgs = new String[]{language};
		// "index" is TEXT, so it is sorted as a number: "2" comes before "10".
		String sortOrder = "CAST(\"index\" AS INTEGER)";
		
		queryBuilder.setTables(from);
		Cursor cursor = queryBuilder.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);
		
		List<Page> result = new ArrayList<>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				
				// set page index
				int columnIndex = cursor.getColumnIndex("index");
				int index;
				// A non-numeric index falls back to the row's position: an index of "x" in the
				// fourth row gives 3.
				try {
					index = Integer.parseInt(cursor.getString(columnIndex));
				} catch (NumberFormatException exc) {
					index = cursor.getPosition();
				}
				
				columnIndex = cursor.getColumnIndex("title");
				String title = cursor.getString(columnIndex);
				
				String titleIconPath;
				// If reading the icon URL or building its path throws NullPointerException, the
				// icon is taken from a file named after the index, such as "/page2.png" for index
				// 2.
				try {
					columnIndex = cursor.getColumnIndex("icon_url");
					String url = cursor.getString(columnIndex);
					titleIconPath = ImageManager.getImagePath("page", url);
				} catch(NullPointerException exc) {
					String file = "/page" + Integer.toString(index) + ".png";
					titleIconPath = ImageManager.getImagePath("page", file);
				}
				
				columnIndex = cursor.getColumnIndex("content");
				String text = cursor.getString(columnIndex);
				
				columnIndex = cursor.getColumnIndex("header_url");
				String url = cursor.getString(columnIndex);
				// A page without a header URL has no header path.
				String imagePath = TextUtils.isEmpty(url) ? null : ImageManager.getImagePath("page", url);
				
				// Compares the sorted row position, not the stored index, so the button lands on
				// the Nth page shown whatever its index values are.
				boolean showButton = cursor.getPosition() == showVersionInfoIndex;
				
				result.add(new Page(index, title, titleIconPath, text, imagePath, showButton));
			} while (cursor.moveToNext());
		} else if (!language.equals(defaultLanguage)) {
			
			// no entries found for language
			result = getAllPages(db, defaultLanguage, showVersionInfoIndex);
		}
		cursor.close();
		return result;
	}
	
	
	public interface PageLoaderListener {
		
		void onPagesLoaded(List<Page> pages);
	}
	
}
