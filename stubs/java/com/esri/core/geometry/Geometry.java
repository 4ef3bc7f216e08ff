/*
 * Stand-in for the ArcGIS Runtime for Android geometry, which no registry serves.
 */
package com.esri.core.geometry;

public abstract class Geometry {

    public enum Type {
        POINT
    }

    public abstract Type getType();
}
