/*
 * Defines and builds the SQLite schema of "content.db": seven tables for pages, their per-language
 * content, projects, project details, filters, gallery images and key-value configuration. The
 * loaders in this package open the database through this helper. SQLiteOpenHelper calls onCreate
 * when the file does not yet exist and onUpgrade when its stored version is below
 * DATABASE_VERSION. Pages join their content on page_id, and projects join images on diashow_id.
 */
package de.sybemex.phoenixsee.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which wipes and
	 * rebuilds every table.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "content.db";
	
	/**
	 * "index" is quoted because INDEX is an SQL keyword; like every column but _id it is TEXT, so
	 * readers cast it to sort it as a number.
	 */
	private static final String SQL_CREATE_TABLE_PAGE =
			"CREATE TABLE page (_id INTEGER PRIMARY KEY, OBJECTID TEXT, page_id TEXT, header_url TEXT, icon_url TEXT, last_updated_at TEXT, last_updated_by TEXT, \"index\" TEXT, show_version_info TEXT)";
	
	private static final String SQL_CREATE_TABLE_PAGE_CONTENT =
			"CREATE TABLE page_content (_id INTEGER PRIMARY KEY, OBJECTID TEXT, page_id TEXT, lang TEXT, title TEXT, content TEXT)";
	
	private static final String SQL_CREATE_TABLE_PROJECT =
			"CREATE TABLE project (_id INTEGER PRIMARY KEY, OBJECTID TEXT, project_id TEXT, start_date TEXT, end_date TEXT, keywords TEXT, diashow_id TEXT, video_url TEXT, project_type TEXT, list_image_url TEXT, header_image_url TEXT, last_updated_at TEXT, last_updated_by TEXT, sortfield2 TEXT, latitude TEXT, longitude TEXT)";
	
	private static final String SQL_CREATE_TABLE_PROJECT_DETAILS =
			"CREATE TABLE project_details (_id INTEGER PRIMARY KEY, OBJECTID TEXT, project_id TEXT, lang TEXT, title_detail TEXT, text_detail TEXT, title_list TEXT, sub_list TEXT)";
	
	private static final String SQL_CREATE_TABLE_FILTER =
			"CREATE TABLE filter (_id INTEGER PRIMARY KEY, OBJECTID TEXT, project_id TEXT, lang TEXT, filter_name TEXT, filter_value TEXT)";
	
	private static final String SQL_CREATE_TABLE_IMAGE =
			"CREATE TABLE image (_id INTEGER PRIMARY KEY, OBJECTID TEXT, url TEXT, diashow_id TEXT, \"index\" TEXT)";
	
	private static final String SQL_CREATE_TABLE_CONFIG =
			"CREATE TABLE config (_id INTEGER PRIMARY KEY, OBJECTID TEXT, attribute TEXT, value TEXT)";
	
	private static final String SQL_DELETE_TABLE_PAGE =
			"DROP TABLE IF EXISTS page";
	
	private static final String SQL_DELETE_TABLE_PAGE_CONTENT =
			"DROP TABLE IF EXISTS page_content";
	
	private static final String SQL_DELETE_TABLE_PROJECT =
			"DROP TABLE IF EXISTS project";
	
	private static final String SQL_DELETE_TABLE_PROJECT_DETAILS =
			"DROP TABLE IF EXISTS project_details";
	
	private static final String SQL_DELETE_TABLE_FILTER =
			"DROP TABLE IF EXISTS filter";
	
	private static final String SQL_DELETE_TABLE_IMAGE =
			"DROP TABLE IF EXISTS image";
	
	private static final String SQL_DELETE_TABLE_CONFIG =
			"DROP TABLE IF EXISTS config";
	
	public DatabaseOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs once on a fresh database; the tables declare no foreign keys, so the order in which
	 * they are created does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_TABLE_PAGE);
		db.execSQL(SQL_CREATE_TABLE_PAGE_CONTENT);
		db.execSQL(SQL_CREATE_TABLE_PROJECT);
		db.execSQL(SQL_CREATE_TABLE_PROJECT_DETAILS);
		db.execSQL(SQL_CREATE_TABLE_FILTER);
		db.execSQL(SQL_CREATE_TABLE_IMAGE);
		db.execSQL(SQL_CREATE_TABLE_CONFIG);
	}
	
	/**
	 * Upgrades by discarding all stored content rather than migrating it, so the data must be
	 * loaded again afterwards; IF EXISTS keeps each drop from failing when a table is absent.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(SQL_DELETE_TABLE_PAGE);
		db.execSQL(SQL_DELETE_TABLE_PAGE_CONTENT);
		db.execSQL(SQL_DELETE_TABLE_PROJECT);
		db.execSQL(SQL_DELETE_TABLE_PROJECT_DETAILS);
		db.execSQL(SQL_DELETE_TABLE_FILTER);
		db.execSQL(SQL_DELETE_TABLE_IMAGE);
		db.execSQL(SQL_DELETE_TABLE_CONFIG);
		// Recreates the schema at the current version so the database is usable again once the
		// upgrade returns.
		this.onCreate(db);
	}
}
