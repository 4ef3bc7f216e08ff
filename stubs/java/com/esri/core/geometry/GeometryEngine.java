/*
 * Stand-in for the ArcGIS Runtime for Android geometry engine, which no registry serves: it
 * projects points between coordinate systems with proj4j.
 */
package com.esri.core.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GeometryEngine {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        Point point = (Point) geometry;
        CoordinateTransform transform = new CoordinateTransformFactory().createTransform(
                CRS_FACTORY.createFromName("EPSG:" + from.getID()), CRS_FACTORY.createFromName("EPSG:" + to.getID()));
        ProjCoordinate result = transform.transform(new ProjCoordinate(point.getX(), point.getY()), new ProjCoordinate());
        return new Point(result.x, result.y);
    }
}
