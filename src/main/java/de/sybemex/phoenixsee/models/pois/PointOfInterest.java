/*
 * Read-only contract for a point of interest: id, list and detail texts and images, keywords,
 * coordinates, and named group values.
 */
package de.sybemex.phoenixsee.models.pois;

import java.util.Set;

public interface PointOfInterest {

	String getId();

	String getListTitle();

	String getListSubtitle();

	Set<String> getKeywords();

	String getDetailTitle();

	String getDetailText();

	double getLatitude();

	double getLongitude();

	Set<String> getGroupNames();

	String getGroupValue(String groupName);

	String getGroupByAttribute();

	String getListImageUrl();

	String getDetailImageUrl();

}
