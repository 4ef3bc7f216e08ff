/*
 * Holds configuration attributes from the config table in a single enum instance shared across the
 * app. loadAllConfigurations copies each row into INSTANCE, so it must run, as PageLoader does,
 * before getValue is asked for a key.
 */
package de.sybemex.phoenixsee.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Map;

public enum WebConfiguration {
	
	INSTANCE;
	
	public static final String LAST_UPDATED_AT = "last_updated_at";
	private final Map<String, String> configuration = new HashMap<>();
	
	public void addValue(String attribute, String value) {
		
		if (attribute == null || value == null)
			throw new NullPointerException();
		// A reloaded value replaces the one stored before.
		configuration.put(attribute, value);
	}
	
	/**
	 * Throws NullPointerException for an attribute that was never loaded, rather than returning
	 * null.
	 */
	public String getValue(String attribute) {
		
		if (!configuration.containsKey(attribute))
			throw new NullPointerException();
		return configuration.get(attribute);
	}
	
	public static void loadAllConfigurations(SQLiteDatabase db) {
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String[] projection = new String[]{
				"attribute",
				"value"};
		String from = "config";
		
		queryBuilder.setTables(from);
		Cursor c = queryBuilder.query(db, projection, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				String attribute = c.getString(c.getColumnIndex("attribute"));
				String value = c.getString(c.getColumnIndex("value"));
				// Rows with a null attribute or value are skipped; when an attribute appears in
				// several rows, the last one read wins.
				if (attribute != null && value != null)
					WebConfiguration.INSTANCE.addValue(attribute, value);
			} while (c.moveToNext());
		}
		c.close();
	}
}
