/*
 * Stand-in for the ArcGIS Runtime for Android query parameters, which no registry serves: only
 * the members that this app calls.
 */
package com.esri.core.tasks.ags.query;

public class Query {

    private String where = "";
    private String[] outFields = new String[] { "*" };

    public void setWhere(String where) {
        this.where = where;
    }

    public String getWhere() {
        return where;
    }

    public void setOutFields(String[] outFields) {
        this.outFields = outFields;
    }

    public String[] getOutFields() {
        return outFields;
    }
}
