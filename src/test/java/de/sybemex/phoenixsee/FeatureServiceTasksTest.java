/*
 * Runs InsertRowsTask and GetGeometriesTask directly against the feature service that AppTest
 * starts on a fresh copy of the sample data. Each test then reads the app database back as text
 * through rows and compares the whole result.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.database.DatabaseOpenHelper;
import de.sybemex.phoenixsee.update.GetGeometriesTask;
import de.sybemex.phoenixsee.update.InsertRowsTask;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The update tasks against the stand-in feature service. */
public class FeatureServiceTasksTest extends AppTest {

    private final DatabaseOpenHelper helper = new DatabaseOpenHelper(context());

    private static String layer(int id) {
        // Builds a layer URL the way UpdateManager does: the server string, a slash and the layer
        // id.
        return context().getString(R.string.server) + "/" + context().getResources().getInteger(id);
    }

    /**
     * Joins the columns of each row with spaces and ends each row with a semicolon, as in "1 0
     * url;3 2 url;".
     */
    private String rows(String sql) {
        StringBuilder result = new StringBuilder();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    result.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                result.append(';');
            }
        }
        return result.toString();
    }

    @Test
    public void insertRowsLoadsJustTheGivenPages() {
        // Only ids 1 and 3 are given, so page 2 must stay absent; index is quoted because it is an
        // SQL keyword.
        new InsertRowsTask("page_id", "page", new String[] { "page_id", "\"index\"", "header_url" },
                new HashSet<>(Arrays.asList("1", "3")), helper, layer(R.integer.page_table_id)).execute();

        assertEquals("1 0 http://localhost:8085/images/page1_header.png;3 2 http://localhost:8085/images/page3_header.png;",
                rows("SELECT page_id, \"index\", header_url FROM page ORDER BY page_id"));
    }

    @Test
    public void insertRowsQuotesTextIds() {
        new InsertRowsTask("project_id", "project", new String[] { "project_id", "sortfield2" },
                new HashSet<>(Arrays.asList("K'4", "P2")), helper, layer(R.integer.project_table_id)).execute();

        assertEquals("K'4 20220905;P2 20250601;", rows("SELECT project_id, sortfield2 FROM project ORDER BY project_id"));
    }

    @Test
    public void getGeometriesStoresDegrees() {
        // A null id set loads every project, so P1 and K'4 exist before their coordinates are
        // filled in.
        new InsertRowsTask("project_id", "project", new String[] { "project_id" }, null, helper,
                layer(R.integer.project_table_id)).execute();

        new GetGeometriesTask("project", helper, layer(R.integer.layer_table_id)).execute();

        String[] p1 = rows("SELECT latitude, longitude FROM project WHERE project_id = 'P1'").replace(";", "").split(" ");
        assertEquals(52.0, Double.parseDouble(p1[0]), 1e-6);
        assertEquals(8.0, Double.parseDouble(p1[1]), 1e-6);
        // SQL doubles the quote inside the literal.
        String[] k4 = rows("SELECT latitude, longitude FROM project WHERE project_id = 'K''4'").replace(";", "").split(" ");
        assertEquals(51.97, Double.parseDouble(k4[0]), 1e-6);
        assertEquals(8.01, Double.parseDouble(k4[1]), 1e-6);
    }
}
