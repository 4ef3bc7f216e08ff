/*
 * Stand-in for the ArcGIS Runtime for Android spatial reference, which no registry serves: a
 * coordinate system by its EPSG code.
 */
package com.esri.core.geometry;

public class SpatialReference {

    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return wkid;
    }
}
