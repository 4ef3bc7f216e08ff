/*
 * Stand-in for the ArcGIS Runtime for Android query result, which no registry serves: the
 * features of one answer.
 */
package com.esri.core.map;

public class FeatureSet {

    private final Graphic[] graphics;

    public FeatureSet(Graphic[] graphics) {
        this.graphics = graphics;
    }

    public Graphic[] getGraphics() {
        return graphics;
    }
}
