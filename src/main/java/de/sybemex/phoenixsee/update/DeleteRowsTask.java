/*
 * Deletes rows from one local SQLite table on the calling thread: the whole table when either the
 * id set or the id column is null, otherwise one DELETE per id in the set, each matching the id
 * column through a bound parameter.
 */
package de.sybemex.phoenixsee.update;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;

public class DeleteRowsTask {

    private final String tableName;

    private final String idField;

    private final Set<String> selection;

    private final SQLiteOpenHelper helper;

    public DeleteRowsTask(String tableName, String idField, Set<String> selection, SQLiteOpenHelper helper) {
        this.tableName = tableName;
        this.selection = selection;
        this.helper = helper;
        this.idField = idField;
    }

    public void execute() {
        SQLiteDatabase db = helper.getWritableDatabase();

        // Both must be present to delete by id; if either is null, every row is removed. An empty,
        // non-null set deletes nothing.
        if (this.selection == null || this.idField == null) {
            db.delete(this.tableName, null, null);
            return;
        }

        for (String s : this.selection) {
            db.delete(this.tableName, this.idField + "=?",  new String[] { s });
        }
    }

}
