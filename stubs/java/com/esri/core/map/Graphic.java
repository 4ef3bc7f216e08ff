/*
 * Stand-in for the ArcGIS Runtime for Android feature, which no registry serves: its attributes
 * by field name and its geometry, if the layer has one.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class Graphic {

    private final Geometry geometry;
    private final Map<String, Object> attributes;

    public Graphic(Geometry geometry, Map<String, Object> attributes) {
        this.geometry = geometry;
        this.attributes = attributes;
    }

    public String[] getAttributeNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
