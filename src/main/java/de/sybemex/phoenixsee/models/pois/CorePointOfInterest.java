/*
 * Immutable point-of-interest record holding list and detail texts, image URLs, keywords,
 * coordinates and a map of group names to values. Values arrive either through the Builder, which
 * replaces nulls with empty defaults and requires a non-null id, or through a Parcel. For a
 * Parcel, writeToParcel flattens the keyword set into a string array and the group map into a
 * Bundle, and the private Parcel constructor rebuilds both in the same field order. Equality and
 * hashing use the id alone.
 */
package de.sybemex.phoenixsee.models.pois;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CorePointOfInterest implements PointOfInterest, Parcelable {

	/**
	 * Every text field starts as an empty string, keywords and groupMap start as empty immutable
	 * collections, and the coordinates start at 0. A setter given null keeps the current value.
	 */
	public static final class Builder {

		private final String id;
		private String listTitle = "";
		private String listSubtitle = "";
		private String listImageUrl = "";
		private Set<String> keywords = Collections.emptySet();
		private String detailTitle = "";
		private String detailText = "";
		private String detailImageUrl = "";
		private double latitude = 0;
		private double longitude = 0;
		private Map<String, String> groupMap = Collections.emptyMap();
		private String groupByAttribute = "";

		public Builder(String id) {
			this.id = id;
		}

		public Builder listTitle(String title) {
			if (title != null) {
				this.listTitle = title;
			}
			return this;
		}

		public Builder listSubtitle(String subtitle) {
			if (subtitle != null) {
				this.listSubtitle = subtitle;
			}
			return this;
		}

		public Builder listImageUrl(String url) {
			if (url != null) {
				this.listImageUrl = url;
			}
			return this;
		}

		/**
		 * Wraps the given set in an unmodifiable view rather than a copy, so later changes to the
		 * caller's set show through in the built object.
		 */
		public Builder keywords(Set<String> keywords) {
			if (keywords != null) {
				this.keywords = Collections.unmodifiableSet(keywords);
			}
			return this;
		}

		public Builder detailTitle(String title) {
			if (title != null) {
				this.detailTitle = title;
			}
			return this;
		}

		public Builder detailText(String text) {
			if (text != null) {
				this.detailText = text;
			}
			return this;
		}

		public Builder detailImageUrl(String url) {
			if (url != null) {
				this.detailImageUrl = url;
			}
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		/**
		 * Also a read-only view of the caller's map, not a copy.
		 */
		public Builder groupMap(Map<String, String> groupMap) {
			if (groupMap != null) {
				this.groupMap = Collections.unmodifiableMap(groupMap);
			}
			return this;
		}

		public Builder groupByAttribute(String groupByAttribute) {
			if (groupByAttribute != null) {
				this.groupByAttribute = groupByAttribute;
			}
			return this;
		}

		public CorePointOfInterest build() {
			return new CorePointOfInterest(this);
		}

	}

	public static final Parcelable.Creator<CorePointOfInterest> CREATOR =
			new Parcelable.Creator<CorePointOfInterest>() {

				public CorePointOfInterest createFromParcel(Parcel src) {
					return new CorePointOfInterest(src);
				}

				public CorePointOfInterest[] newArray(int size) {
					return new CorePointOfInterest[size];
				}

			};

	private final String id;
	private final String listTitle;
	private final String listSubtitle;
	private final String listImageUrl;
	private final Set<String> keywords;
	private final String detailTitle;
	private final String detailText;
	private final String detailImageUrl;
	private final double latitude;
	private final double longitude;
	private final Map<String, String> groupMap;
	private final String groupByAttribute;

	/**
	 * id is the only required field. A null id fails here with NullPointerException, when build
	 * runs rather than when the builder is created.
	 */
	private CorePointOfInterest(Builder builder) {
		// Required fields.
		if (builder.id == null) {
			throw new NullPointerException();
		}
		this.id = builder.id;
		this.listTitle = builder.listTitle;
		this.listSubtitle = builder.listSubtitle;
		this.listImageUrl = builder.listImageUrl;
		this.keywords = builder.keywords;
		this.detailTitle = builder.detailTitle;
		this.detailText = builder.detailText;
		this.detailImageUrl = builder.detailImageUrl;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.groupMap = builder.groupMap;
		this.groupByAttribute = builder.groupByAttribute;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any change to one side must
	 * be matched on the other.
	 */
	private CorePointOfInterest(Parcel src) {
		String id = src.readString();
		String listTitle = src.readString();
		String listSubtitle = src.readString();
		String listImageUrl = src.readString();
		// The keyword array is rebuilt into a new HashSet, so iteration order may differ from the
		// sender's set.
		String[] array = src.createStringArray();
		Set<String> keywords = new HashSet<String>();
		for (String keyword : array) {
			keywords.add(keyword);
		}
		String detailTitle = src.readString();
		String detailText = src.readString();
		String detailImageUrl = src.readString();
		double latitude = src.readDouble();
		double longitude = src.readDouble();
		// The map gets back exactly the keys written into the Bundle, each read with getString.
		Bundle bundle = src.readBundle();
		Map<String, String> groupMap = new HashMap<String, String>();
		Set<String> keySet = bundle.keySet();
		for (String key : keySet) {
			groupMap.put(key, bundle.getString(key));
		}
		String groupByAttribute = src.readString();
		this.id = id;
		this.listTitle = listTitle;
		this.listSubtitle = listSubtitle;
		this.listImageUrl = listImageUrl;
		this.keywords = keywords;
		this.detailTitle = detailTitle;
		this.detailText = detailText;
		this.detailImageUrl = detailImageUrl;
		this.latitude = latitude;
		this.longitude = longitude;
		this.groupMap = groupMap;
		this.groupByAttribute = groupByAttribute;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[id=" + id + "]";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getListTitle() {
		return listTitle;
	}

	@Override
	public String getListSubtitle() {
		return listSubtitle;
	}

	@Override
	public Set<String> getKeywords() {
		return keywords;
	}

	@Override
	public String getDetailTitle() {
		return detailTitle;
	}

	@Override
	public String getDetailText() {
		return detailText;
	}

	/**
	 * Returns null for a group name that is not in the map.
	 */
	@Override
	public String getGroupValue(String attribute) {
		return groupMap.get(attribute);
	}

	@Override
	public Set<String> getGroupNames() {
		return groupMap.keySet();
	}

	@Override
	public String getGroupByAttribute() {
		return groupByAttribute;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public String getListImageUrl() {
		return listImageUrl;
	}

	@Override
	public String getDetailImageUrl() {
		return detailImageUrl;
	}

	/**
	 * Two points are equal whenever their ids match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof CorePointOfInterest)) {
			return false;
		}
		CorePointOfInterest that = (CorePointOfInterest) another;
		return (this == that) || this.id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return 527 + id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(listTitle);
		dest.writeString(listSubtitle);
		dest.writeString(listImageUrl);
		// Sized to the set so that toArray fills this array instead of allocating a new one.
		String[] array = new String[keywords.size()];
		keywords.toArray(array);
		dest.writeStringArray(array);
		dest.writeString(detailTitle);
		dest.writeString(detailText);
		dest.writeString(detailImageUrl);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// Each group entry becomes a string entry in a new Bundle, which the Parcel constructor
		// reads back with readBundle.
		Bundle bundle = new Bundle();
		Set<Map.Entry<String, String>> entries = groupMap.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		dest.writeBundle(bundle);
		dest.writeString(groupByAttribute);
	}


}
