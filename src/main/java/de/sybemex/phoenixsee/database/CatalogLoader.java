/*
 * Loads catalog entries on a background thread by joining the project and project_details tables,
 * limited to one language and optionally to given project ids. Before the query it reads all
 * galleries and all filter rows, then builds one CatalogEntry per row, attaching the matching
 * gallery, the project's filter map, a date and coordinates. Each entry reaches the listener as
 * soon as it is built through publishProgress, and the complete unmodifiable list arrives through
 * onCatalogLoaded when the task ends, after which the database helper is closed.
 */
package de.sybemex.phoenixsee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import de.sybemex.phoenixsee.database.DatabaseContract.FilterColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.ProjectColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.ProjectDetailsColumns;
import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CatalogLoader extends AsyncTask<String, CatalogEntry, List<CatalogEntry>> {

    /**
     * Parses the text of the GROUP_BY column as an eight-digit yyyyMMdd date.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
    private final CatalogEventListener listener;
    private final File externalFilesDir;
    private final DatabaseOpenHelper helper;
    private final DatabaseContract.Language language;

    public CatalogLoader(CatalogEventListener listener, File externalFilesDir, DatabaseContract.Language language, Context context) {
        this.listener = listener;
        this.externalFilesDir = externalFilesDir;
        this.language = language;
        this.helper = new DatabaseOpenHelper(context);
    }

    @Override
    protected List<CatalogEntry> doInBackground(String... constraints) {
        // The constraints both shape the WHERE clause and serve as its bind arguments, one ? per
        // id, so their count and order match by construction.
        return getEntries(getWhere(constraints), constraints);
    }

    @Override
    protected void onProgressUpdate(CatalogEntry... values) {
        for (CatalogEntry entry : values) {
            listener.onEntryLoaded(entry);
        }
    }

    @Override
    protected void onPostExecute(List<CatalogEntry> result) {
        // The helper is closed only after the listener has received the full list.
        listener.onCatalogLoaded(result);
        helper.close();
    }

    private List<CatalogEntry> getEntries(String where) {
        return getEntries(where, null);
    }

    private List<CatalogEntry> getEntries(String where, String[] whereArgs) {

        SQLiteDatabase db = helper.getReadableDatabase();
        // Galleries and filters are read once up front and looked up per row by id rather than
        // joined into the main query.
        Map<String, Gallery> galleries = GalleryLoader.getAllGalleries(db, externalFilesDir);
        Map<String, Map<String, String>> filters = getAllFilters(db);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] select = {ProjectColumns.PROJECT_ID, ProjectColumns.KEYWORDS, ProjectColumns.DIASHOW_ID,
                ProjectColumns.LIST_IMAGE_URL, ProjectColumns.HEADER_IMAGE_URL, ProjectColumns.GROUP_BY, ProjectColumns.LATITUDE,
                ProjectColumns.LONGITUDE, ProjectColumns.GROUP_BY,
                ProjectDetailsColumns.TITLE_LIST, ProjectDetailsColumns.SUB_LIST, ProjectDetailsColumns.TITLE_DETAIL,
                ProjectDetailsColumns.TEXT_DETAIL};
        // USING (project_id) merges the join column, so project_id can be named in the WHERE
        // clause without a table prefix.
        String from = ProjectColumns.TABLE_NAME + " JOIN " + ProjectDetailsColumns.TABLE_NAME + " USING (project_id)";

        builder.setTables(from);
        Cursor c = builder.query(db, select, where, whereArgs, null, null, null);
        // The list is sized to the row count, but rows that fail while being built are skipped, so
        // it may end up shorter.
        List<CatalogEntry> result = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {
                // A null column that a step dereferences, such as missing keywords before split,
                // throws NullPointerException and drops only that row; the loop goes on.
                try {

                    // Basic Fields
                    int columnIndex = c.getColumnIndex(ProjectColumns.PROJECT_ID);
                    String id = c.getString(columnIndex);
                    CatalogEntry.Builder entryBuilder = new CatalogEntry.Builder(id);

                    columnIndex = c.getColumnIndex(ProjectColumns.LIST_IMAGE_URL);
                    String listImageUrl = c.getString(columnIndex);
                    entryBuilder.listImageUrl(listImageUrl);

                    columnIndex = c.getColumnIndex(ProjectColumns.HEADER_IMAGE_URL);
                    String detailImageUrl = c.getString(columnIndex);
                    entryBuilder.detailImageUrl(detailImageUrl);

                    columnIndex = c.getColumnIndex(ProjectDetailsColumns.TITLE_DETAIL);
                    String detailTitle = c.getString(columnIndex);
                    entryBuilder.detailTitle(detailTitle);

                    columnIndex = c.getColumnIndex(ProjectDetailsColumns.TEXT_DETAIL);
                    String detailText = c.getString(columnIndex);
                    entryBuilder.detailText(detailText);

                    columnIndex = c.getColumnIndex(ProjectDetailsColumns.TITLE_LIST);
                    String listTitle = c.getString(columnIndex);
                    entryBuilder.listTitle(listTitle);

                    columnIndex = c.getColumnIndex(ProjectDetailsColumns.SUB_LIST);
                    String listSubtitle = c.getString(columnIndex);
                    entryBuilder.listSubtitle(listSubtitle);

                    columnIndex = c.getColumnIndex(ProjectColumns.KEYWORDS);
                    // Keywords are split on commas without trimming, so "a, b" yields "a" and "
                    // b"; the set drops duplicates.
                    String[] keywordArray = c.getString(columnIndex).split(",");
                    Set<String> keywords = new HashSet<>();
                    for (String keyword : keywordArray) {
                        keywords.add(keyword);
                    }
                    entryBuilder.keywords(keywords);

                    // Gallery
                    columnIndex = c.getColumnIndex(ProjectColumns.DIASHOW_ID);
                    String galleryId = c.getString(columnIndex);
                    // An unknown gallery id leaves the gallery unset, and a known gallery with no
                    // images is replaced by the shared Gallery.EMPTY_GALLERY.
                    if (galleries.containsKey(galleryId)) {
                        Gallery gallery = galleries.get(galleryId);
                        if (gallery.getImages().isEmpty()) {
                            entryBuilder.gallery(Gallery.EMPTY_GALLERY);
                        } else {
                            entryBuilder.gallery(gallery);
                        }
                    }

                    // Date and filters
                    columnIndex = c.getColumnIndex(ProjectColumns.GROUP_BY);
                    String sortField = c.getString(columnIndex);
                    // GROUP_BY is first tried as a plain number; a null or non-numeric value is
                    // ignored and sets no date here.
                    try {
                        long date = Long.parseLong(sortField);
                        entryBuilder.date(date);
                    } catch (NullPointerException | NumberFormatException e) {
                    }
                    // Only projects with at least one filter row get a group map.
                    if (filters.containsKey(id) && !filters.get(id).isEmpty()) {
                        Map<String, String> groupMap = filters.get(id);
                        entryBuilder.groupMap(groupMap);
                    }
                    columnIndex = c.getColumnIndex(ProjectColumns.GROUP_BY);
                    String groupByAttribute = c.getString(columnIndex);
                    try {
                        // The same text is then parsed as yyyyMMdd; when that succeeds, as it does
                        // for any eight-digit value, this date replaces the number set above, and
                        // any failure is ignored.
                        long date = dateFormat.parse(groupByAttribute).getTime();
                        entryBuilder.date(date);
                    } catch (Exception e) {
                    }

                    // Location
                    columnIndex = c.getColumnIndex(ProjectColumns.LONGITUDE);
                    String longitudeString = c.getString(columnIndex);
                    // A missing or non-numeric coordinate is skipped, leaving the builder's value
                    // for that axis unchanged.
                    if (longitudeString != null) {
                        try {
                            double longitude = Double.parseDouble(longitudeString);
                            entryBuilder.longitude(longitude);
                        } catch (NumberFormatException e) {
                        }
                    }
                    columnIndex = c.getColumnIndex(ProjectColumns.LATITUDE);
                    String latitudeString = c.getString(columnIndex);
                    if (latitudeString != null) {
                        try {
                            double latitude = Double.parseDouble(latitudeString);
                            entryBuilder.latitude(latitude);
                        } catch (NumberFormatException e) {
                        }
                    }

                    CatalogEntry entry = entryBuilder.build();
                    // Publishing before adding lets listeners receive entries one by one while the
                    // query is still running.
                    publishProgress(entry);
                    result.add(entry);
                } catch (NullPointerException e) {
                }

            } while (c.moveToNext());

        }
        c.close();

        // Callers get a read-only view; adding to or sorting it throws
        // UnsupportedOperationException, so it must be copied first.
        return Collections.unmodifiableList(result);
    }

    private String getWhere(String[] constraints) {
        // Always limits rows to the task's language; for language de, three ids give "lang='de'
        // AND project_id IN (?, ?, ?)", one id gives "AND project_id = ?" and no ids add no id
        // condition.
        String result = "lang='" + language.toString() + "'";
        if (constraints.length == 1) {
            result += " AND project_id = ?";
        } else if (constraints.length >= 2) {
            result += " AND project_id IN (?";
            for (int i = 1; i < constraints.length; i++) {
                result += ", ?";
            }
            result += ")";
        }
        return result;
    }

    /**
     * Builds a map from project id to that project's filter names and values, taken from every row
     * of the filter table.
     */
    private static Map<String, Map<String, String>> getAllFilters(SQLiteDatabase db) {

        Map<String, Map<String, String>> result = new HashMap<>();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] select = {FilterColumns.PROJECT_ID, FilterColumns.FILTER_NAME, FilterColumns.FILTER_VALUE};
        String from = FilterColumns.TABLE_NAME;

        builder.setTables(from);
        // Rows come ordered by the quoted index column, quoted because index is an SQL keyword; a
        // later row with the same filter name overwrites an earlier one, so the highest index
        // wins.
        Cursor c = builder.query(db, select, null, null, null, null, "\"index\"");
        if (c.moveToFirst()) {
            do {
                int columnIndex = c.getColumnIndex(FilterColumns.PROJECT_ID);
                String project = c.getString(columnIndex);
                columnIndex = c.getColumnIndex(FilterColumns.FILTER_NAME);
                String name = c.getString(columnIndex);
                columnIndex = c.getColumnIndex(FilterColumns.FILTER_VALUE);
                String value = c.getString(columnIndex);

                Map<String, String> filter;
                if (result.containsKey(project)) {
                    filter = result.get(project);
                } else {
                    filter = new HashMap<>();
                    result.put(project, filter);
                }

                filter.put(name, value);
            } while (c.moveToNext());
        }
        c.close();

        return result;

    }

    /**
     * Receives each entry as it is built and then the whole list, both on the UI thread.
     */
    public interface CatalogEventListener {

        void onEntryLoaded(CatalogEntry entry);

        void onCatalogLoaded(List<CatalogEntry> entries);

    }

}
