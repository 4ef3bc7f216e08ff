/*
 * Copies rows from a remote feature service into a local SQLite table, synchronously on the
 * calling thread. execute builds a WHERE clause from the id set and requests the projected fields.
 * It inserts one row per returned feature, storing each attribute as text or NULL. The projection
 * and the local insert name the column index in quotes; replaceIndex strips those quotes for the
 * remote request. If the query fails, it is treated as returning no features, so nothing is
 * inserted.
 */
package de.sybemex.phoenixsee.update;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class InsertRowsTask {

    private final String idField;

    private final String tableName;

    private final String[] projection;

    private final Set<String> rowsToInsert;

    private final SQLiteOpenHelper helper;

    private final String tableSource;

    /**
     * The projection must not be null, because it is copied. A null selection means all remote
     * rows.
     */
    public InsertRowsTask(String idField, String tableName, String[] projection, Set<String> selection, SQLiteOpenHelper helper, String tableSource) {
        this.idField = idField;
        this.tableName = tableName;
        this.projection = projection;
        this.rowsToInsert = selection;
        this.helper = helper;
        this.tableSource = tableSource;
    }

    public void execute() {
        Query q = new Query();
        q.setWhere(getWhere());
        q.setOutFields(replaceIndex(this.projection));
        QueryTask task = new QueryTask(this.tableSource);
        Graphic[] features;

        try {
            features = task.execute(q).getGraphics();
        } catch (Exception e) {
            // Any failure of the remote query results in zero inserts rather than an exception.
            features = new Graphic[0];
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();

        for(Graphic g : features) {
            ContentValues values = new ContentValues();
            // Each returned attribute name becomes a local column name. If a row fails, insert
            // returns -1 and the loop moves on to the next feature.
            for(String s : g.getAttributeNames()) {
                String key = s;

                // the local column "index" has to be quoted
                if (s.equals("index")) {
                    key = "\"index\"";
                }

                if (g.getAttributeValue(s) == null) {
                    values.putNull(key);
                } else {
                    values.put(key, g.getAttributeValue(s).toString());
                }
            }
            db.insert(this.tableName, null, values);
        }
    }

    /**
     * Returns a sorted copy with "\"index\"" unquoted, so the field order can differ from the
     * input. For example, {"name", "\"index\"", "id"} sorts to {"\"index\"", "id", "name"} and
     * becomes {"index", "id", "name"}.
     */
    private String[] replaceIndex(String[] array) {
        String[] result = Arrays.copyOf(array, array.length);

        Arrays.sort(result);

        int index = Arrays.binarySearch(result, "\"index\"");
        while(index >= 0) {
            result[index] = "index";
            index = Arrays.binarySearch(result, "\"index\"");
        }

        return result;
    }

    /**
     * A null set gives "1 = 1", meaning every row, and an empty set gives "". Page ids are written
     * unquoted, for example "page_id = 3 OR page_id = 7". Other ids are quoted with inner quotes
     * doubled, for example "project_id = 'a''b' OR project_id = 'c'". Terms follow the set's
     * iteration order.
     */
    private String getWhere() {
        String result = "";
        if (this.rowsToInsert == null) {
            result = "1 = 1";
        } else if (this.rowsToInsert.size() > 0) {
            List<String> rows = new ArrayList<String>(this.rowsToInsert);
            if (this.idField.equals("page_id")) {
                result = this.idField + " = " + rows.get(0);

                for (int i = 1; i < rows.size(); i++) {
                    result += " OR " + this.idField + " = " + rows.get(i);
                }
            } else {
                result = this.idField + " = '" + escape(rows.get(0)) + "'";

                for (int i = 1; i < rows.size(); i++) {
                    result += " OR " + this.idField + " = '" + escape(rows.get(i)) + "'";
                }
            }
        }

        return result;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted literal; null passes through
     * unchanged.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
