/*
 * Stand-in for the ArcGIS Runtime for Android query task, which no registry serves. It asks a
 * feature service layer over HTTP the way the ArcGIS REST API does
 * (<layer url>/query?where=…&outFields=…&f=json) and turns the features of the JSON answer into
 * graphics. An error answer or a failed connection throws.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryTask {

    private final String url;

    public QueryTask(String url) {
        this.url = url;
    }

    public FeatureSet execute(Query query) throws Exception {
        String address = url + "/query?where=" + URLEncoder.encode(query.getWhere(), "UTF-8")
                + "&outFields=" + URLEncoder.encode(String.join(",", query.getOutFields()), "UTF-8") + "&f=json";
        JSONObject answer = new JSONObject(read(new URL(address)));
        if (answer.has("error")) {
            throw new Exception(answer.getJSONObject("error").optString("message"));
        }

        JSONArray features = answer.getJSONArray("features");
        Graphic[] graphics = new Graphic[features.length()];
        for (int i = 0; i < graphics.length; i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject attributes = feature.getJSONObject("attributes");
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
                String key = keys.next();
                values.put(key, attributes.isNull(key) ? null : attributes.get(key));
            }
            Geometry geometry = null;
            JSONObject point = feature.optJSONObject("geometry");
            // Only point geometries are read: a geometry object without x and y makes getDouble
            // throw, whereas the ArcGIS Runtime also builds polylines and polygons from a query
            // answer.
            if (point != null) {
                geometry = new Point(point.getDouble("x"), point.getDouble("y"));
            }
            graphics[i] = new Graphic(geometry, values);
        }
        return new FeatureSet(graphics);
    }

    private static String read(URL address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
