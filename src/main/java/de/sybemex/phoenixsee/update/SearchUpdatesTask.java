package de.sybemex.phoenixsee.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Untersucht die lokal gespeicherten Daten auf Änderungen im Vergleich zu den
 * Online abrufbaren Daten.
 */
public final class SearchUpdatesTask
{
    /**
     * Erzeugt eine neue Instanz von <code>SearchUpdatesTask</code>.
     * 
     * @param tableUrl
     *            Die URL der Tabelle, die durchsucht werden soll
     * @param idField
     *            Das Fed was den Identifikator enthält
     * @param dateField
     *            Das Feld was die Änderungszeit enthält
     * @param listener
     *            Der Auslöser, welcher bei Erfolg benachrichtigt wird
     * @param helper
     *            Der Helfer, der für den Zugriff zum Auslesen
     *            lokaler Daten gebraucht wird
     * @param tableName
     *            Der lokale Name der Tabelle
     * @param imagesToUpdate
     *            Set, in dem die Bilder gespeichert werden sollen, die veraltet
     *            sind und neu geladen werden müssen
     */
    public SearchUpdatesTask(final String tableUrl, final String idField,
        final String dateField, final SearchListener listener,
        final SQLiteOpenHelper helper, final String tableName,
        final Set<String> imagesToUpdate)
    {
        this.tableUrl = tableUrl;
        this.idField = idField;
        this.dateField = dateField;
        this.listener = listener;
        this.helper = helper;
        this.tableName = tableName;
        this.imagesToUpdate = imagesToUpdate;
    }

    /**
     * Startet den Vergleich von den Online Daten und den lokalen Daten
     */
    public void execute()
    {
        // Runs on the calling thread and blocks on the online query and database reads, so it
        // belongs on a background thread. A failed online query reports nothing, so the local data
        // stays as it is.
        final Map<String,String> onlineData = getOnlineDataLazy();
        if (onlineData == null) {
            return;
        }
        final Map<String,String> localData = getLocalDataLazy();

        // Gibt es keine Daten wird ein voller Update benötigt
        if (localData.isEmpty()) {
            // An empty local table triggers a full update whatever the online query returned.
            listener.fullUpdate();
        }
        else {
            final Set<String> toInsert = getIdsToInsert(onlineData, localData);
            final Set<String> toUpdate = getIdsToUpdate(onlineData, localData);
            final Set<String> toRemove = getIdsToRemove(onlineData, localData);
            // Reads the image URLs still stored in the local rows, so it must happen before the
            // listener acts on the result and replaces them. Ids to insert or remove contribute no
            // images.
            imagesToUpdate.addAll(getImagesToUpdate(toUpdate));

            // Benachrichte den Auslöser, dass es Suchergebnisse gibt
            listener.onSearchEnd(toInsert, toUpdate, toRemove);
        }
    }

    /**
     * Erzeugt einen Set von <code>Strings</code> mit Identifikatoren, die
     * vorher nicht in der lokalen Datenbank gespeichert worden sind.
     * 
     * @param onlineData
     *            <code>Map</code> mit allen Daten, die Online abrufbar sind
     * @param localData
     *            <code>Map</code> mit allen Daten, die auf dem Handy
     *            gespeichert sind
     * @return Set von <code>Strings</code> mit Identifikatoren, die neu
     *         gespeichert werden müssen
     */
    private Set<String> getIdsToInsert(final Map<String,String> onlineData,
        final Map<String,String> localData)
    {
        // Example: online ids {1,2,3} and local ids {2,3,4} give {1}.
        final Set<String> result = new HashSet<String>(onlineData.keySet());
        result.removeAll(localData.keySet());
        return result;
    }

    /**
     * Erzeugt einen Set von <code>Strings</code> mit Identifikatoren, bei
     * denen die Online Daten neuer sind als die vorher gespeicherten lokalen
     * Daten.
     * 
     * @param onlineData
     *            <code>Map</code> mit allen Daten, die Online abrufbar sind
     * @param localData
     *            <code>Map</code> mit allen Daten, die auf dem Handy gespeichert
     *            sind
     * @return Set von <code>Strings</code> mit Identifikatoren, die
     *         aktualisiert gespeichert werden müssen
     */
    private Set<String> getIdsToUpdate(final Map<String,String> onlineData,
        final Map<String,String> localData)
    {
        final Set<String> result = new HashSet<String>();
        for (final Map.Entry<String,String> localEntry : localData.entrySet()) {
            // Ids missing online look up null, which before() counts as time 0, so they never
            // count as updates; getIdsToRemove reports them instead.
            if (before(localEntry.getValue(), onlineData.get(localEntry.getKey()))) {
                result.add(localEntry.getKey());
            }
        }
        return result;
    }

    /**
     * Erzeugt einen Set von <code>Strings</code> mit Identifikatoren, welche
     * lokal gespeichert sind, jedoch nicht mehr Online abrufbar sind.
     * 
     * @param onlineData
     *            <code>Map</code> mit allen Daten, die Online abrufbar sind
     * @param localData
     *            <code>Map</code> mit allen Daten, die auf dem Handy gespeichert
     *            sind
     * @return Set von <code>Strings</code> mit Identifikatoren, die lokal gelöscht werden müssen
     */
    private Set<String> getIdsToRemove(final Map<String,String> onlineData, final Map<String,String> localData)
    {
        // Example: online ids {1,2,3} and local ids {2,3,4} give {4}.
        final Set<String> result = new HashSet<String>(localData.keySet());
        result.removeAll(onlineData.keySet());
        return result;
    }

    /**
     * Erzeugt Set von Bilderurls, die geändert wurden
     * 
     * @param idsToUpdate
     *            Set mit Identifikatoren von den Einträgen, in denen die Bilder
     *            gesucht werden sollen.
     * @return Set von lokal gespeicherten URLs der Bilder, die zu den
     *         veränderten Einträgen gehören.
     */
    private Set<String> getImagesToUpdate(final Set<String> idsToUpdate)
    {
        final SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        String[] projection;
        final Set<String> urls;
        String id;
        String localUrl;

        // Only the "page" and "project" tables carry image columns; any other table yields an
        // empty, immutable set.
        if (tableName.equals("page")) {
            projection = new String[] {idField, "icon_url", "header_url"};
            c = db.query(tableName, projection, null, null, null, null, null);

            urls = new HashSet<String>();

            // Über die Zeilen iterieren
            if (c.moveToFirst()) {
                do {
                    id = c.getString(c.getColumnIndex(idField));
                    // Prüfe, ob dieser Eintrag Bilder hat, die geändert wurden
                    if (idsToUpdate.contains(id)) {
                        // Speichere alle lokalen URLs
                        for (final String column : projection) {
                            if (!column.equals(idField)) {
                                // A null column value adds null to the set, which HashSet accepts.
                                localUrl = c.getString(c.getColumnIndex(column));
                                urls.add(localUrl);
                            }
                        }
                    }
                }
                while (c.moveToNext());
            }
            c.close();
        }
        else if (tableName.equals("project")) {
            projection =
                new String[] {idField, "list_image_url", "header_image_url"};
            c = db.query(tableName, projection, null, null, null, null, null);

            urls = new HashSet<String>();

            // Über die Zeilen iterieren
            if (c.moveToFirst()) {
                do {
                    id = c.getString(c.getColumnIndex(idField));
                    // Prüfe, ob dieser Eintrag Bilder hat, die geändert wurden
                    if (idsToUpdate.contains(id)) {
                        // speichere alle lokalen URLs
                        for (final String column : projection) {
                            if (!column.equals(idField)) {
                                localUrl = c.getString(c.getColumnIndex(column));
                                urls.add(localUrl);
                            }
                        }
                    }
                }
                while (c.moveToNext());
            }
            c.close();

            // Suche die Bilder für die Diashow
            projection = new String[] {"diashow_id", "url"};
            // Slideshow images are matched by diashow_id against the changed project ids, so both
            // must be stored in the same string form.
            c = db.query("image", projection, null, null, null, null, null);

            // über die Zeilen iterieren
            if (c.moveToFirst()) {
                do {
                    id = c.getString(c.getColumnIndex("diashow_id"));
                    // Prüfe, ob dies einer der veränderten POIs ist
                    if (idsToUpdate.contains(id)) {
                        // Speichere alle lokalen URLs
                        for (final String column : projection) {
                            if (!column.equals("diashow_id")) {
                                localUrl = c.getString(c.getColumnIndex(column));
                                urls.add(localUrl);
                            }
                        }
                    }
                }
                while (c.moveToNext());
            }
            c.close();
        }
        else {
            urls = Collections.emptySet();
        }

        return urls;
    }

    /**
     * Erzeugt <code>Map</code> mit allen Daten, die Online abrufbar sind
     * 
     * @return <code>Map</code> mit allen Daten, die Online abrufbar sind mit Identifikatoren und Änderungszeit,
     *          oder <code>null</code>, wenn die Abfrage scheitert.
     */
    private Map<String,String> getOnlineDataLazy()
    {
        final Query query = new Query();
        // "1 = 1" selects every row; only the id and the change time are fetched.
        query.setWhere("1 = 1");
        query.setOutFields(new String[] {idField, dateField});
        final QueryTask queryTask = new QueryTask(tableUrl);

        Graphic[] graphics;
        try {
            graphics = queryTask.execute(query).getGraphics();
        }
        catch (Exception e) {
            // A failure is no empty online table: null tells the caller that nothing is known.
            return null;
        }

        // online gespeicherte Daten lazy speichern
        final Map<String,String> result = new HashMap<String,String>();
        for (final Graphic graphic : graphics) {
            // A repeated id keeps the time of the last row read.
            result.put(graphic.getAttributeValue(idField).toString(),
                graphic.getAttributeValue(dateField).toString());
        }

        return result;
    }

    /**
     * Erzeugt <code>Map</code> mit allen Daten, die auf dem Handy gespeichert
     * sind
     * 
     * @return <code>Map</code> mit allen auf dem Handy gespeicherten Online-Daten
     *          mit Identifikatoren und Änderungszeit.
     */
    private Map<String,String> getLocalDataLazy()
    {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor c =
            db.query(tableName, new String[] {idField, dateField}, null, null,
                null, null, null);

        // ÜBer die Zeilen iterieren und speichere Eintrage in Map
        final Map<String,String> result = new HashMap<String,String>();
        if (c.moveToFirst()) {
            String idValue, dateValue;
            do {
                idValue = c.getString(c.getColumnIndex(idField));
                dateValue = c.getString(c.getColumnIndex(dateField));
                // A repeated id keeps the time of the last row read.
                result.put(idValue, dateValue);
            }
            while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Vergleichsmethode für lokale und Online Daten
     * 
     * @param localTime
     *            lokale Zeit
     * @param onlineTime
     *            Online Zeit
     * @return true, wenn Onlinedaten neuer als lokale sind.
     */
    private boolean before(final String localTime, final String onlineTime)
    {
        Date localDate, onlineDate;
        try {
            // Times are epoch milliseconds as decimal strings. Null or unparsable values count as
            // 0: local "abc" with online "5" gives true, and both unparsable gives false.
            localDate = new Date(Long.parseLong(localTime));
        }
        catch (final NumberFormatException e) {
            localDate = new Date(0);
        }
        try {
            onlineDate = new Date(Long.parseLong(onlineTime));
        }
        catch (final NumberFormatException e) {
            onlineDate = new Date(0);
        }

        // Strictly earlier only: equal times are not an update.
        return localDate.before(onlineDate);
    }

    /**
     * fullUpdate is called instead of onSearchEnd, never both, and neither when the online query
     * fails; the sets passed are newly built and may be empty.
     */
    public interface SearchListener
    {
        void fullUpdate();
        void onSearchEnd(Set<String> insertIds, Set<String> updateIds,
            Set<String> deleteIds);
    }

    /** Die URL der Tabelle, die durchsucht werden soll */
    private final String tableUrl;
    /** Das Feld, welches den Identifikator enthält */
    private final String idField;
    /** Das Feld, welches die Änderungszeit enthält */
    private final String dateField;
    /** Auslöser der Suche */
    private final SearchListener listener;
    /** Helfer, der für den Zugriff zum Auslesen lokaler Daten gebraucht wird */
    private final SQLiteOpenHelper helper;
    /** Der lokale Name der Tabelle */
    private final String tableName;
    /** Set, in welches lazy die Bilder gespeichert werden, die geändert wurden */
    private final Set<String> imagesToUpdate;
}
