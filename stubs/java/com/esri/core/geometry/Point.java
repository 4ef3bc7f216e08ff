/*
 * Stand-in for the ArcGIS Runtime for Android point, which no registry serves.
 */
package com.esri.core.geometry;

public class Point extends Geometry {

    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
