/*
 * Fills the longitude and latitude columns of a local table from a remote feature service,
 * synchronously on the calling thread. It requests every feature with only project_id as an
 * attribute, then takes each point geometry. Each point is reprojected from Web Mercator
 * (EPSG:3857) to WGS 84 (EPSG:4326), and the local row with the same project_id is updated. Any
 * exception ends the loop quietly, and rows updated before that point keep their new values.
 */
package de.sybemex.phoenixsee.update;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import de.sybemex.phoenixsee.database.DatabaseOpenHelper;

public class GetGeometriesTask {

    private final String tableName;

    private final DatabaseOpenHelper helper;

    private final String tableSource;

    public GetGeometriesTask(String tableName, DatabaseOpenHelper helper, String source) {
        this.tableName = tableName;
        this.helper = helper;
        this.tableSource = source;
    }

    public void execute() {
        Query query = new Query();
        // "1 = 1" matches every feature.
        query.setWhere("1 = 1");
        query.setOutFields(new String[] { "project_id" });

        QueryTask task = new QueryTask(this.tableSource);

        SQLiteDatabase db = this.helper.getWritableDatabase();

        try {
            Graphic[] features = task.execute(query).getGraphics();
            for (Graphic f : features) {
                // Only point geometries are handled; all other feature types are skipped.
                if (f.getGeometry().getType() == Geometry.Type.POINT) {
                    String id = f.getAttributeValue("project_id").toString();
                    Point p = (Point) f.getGeometry();
                    p = (Point) GeometryEngine.project(p, SpatialReference.create(3857), SpatialReference.create(4326));
                    // After projection, x is the longitude and y the latitude, both in degrees,
                    // and they are stored as text.
                    String x = Double.toString(p.getX());
                    String y = Double.toString(p.getY());
                    ContentValues values = new ContentValues();
                    values.put("longitude", x);
                    values.put("latitude", y);
                    String where = "project_id = ?";
                    String[] params = new String[] { id };
                    // This only updates. A project_id with no local row changes nothing, and no
                    // row is inserted.
                    db.update(this.tableName, values, where, params);
                }
            }
        } catch (Exception e) {
        }
    }

}
