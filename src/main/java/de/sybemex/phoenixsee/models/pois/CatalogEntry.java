/*
 * Wraps a CorePointOfInterest together with a gallery and a date, and forwards every
 * PointOfInterest getter to that core. Its Builder passes each shared field to an inner core
 * builder and keeps its own copies of the list title and subtitle; build then joins the finished
 * core with the gallery and date. Entries sort by date, newest first, are equal when their cores
 * are equal, and are parceled as core, gallery, then date.
 */
package de.sybemex.phoenixsee.models.pois;

import android.os.Parcel;
import android.os.Parcelable;

import de.sybemex.phoenixsee.models.Gallery;

import java.util.Map;
import java.util.Set;

public final class CatalogEntry implements PointOfInterest, Parcelable, Comparable<CatalogEntry> {

	public static final class Builder {

		private final CorePointOfInterest.Builder builder;
		private Gallery gallery = Gallery.EMPTY_GALLERY;
		private long date = 0;
		/**
		 * These local copies of the list title and subtitle exist so keywords can add them. They
		 * stay empty strings unless listTitle and listSubtitle are called before keywords.
		 */
		private String listTitle = "";
		private String listSubtitle = "";

		public Builder(String id) {
			builder = new CorePointOfInterest.Builder(id);
		}

		public Builder listTitle(String title) {
			builder.listTitle(title);
			if (title != null) {
				listTitle = title;
			}
			return this;
		}

		public Builder listSubtitle(String subtitle) {
			builder.listSubtitle(subtitle);
			if (subtitle != null) {
				listSubtitle = subtitle;
			}
			return this;
		}

		public Builder listImageUrl(String url) {
			builder.listImageUrl(url);
			return this;
		}

		/**
		 * Adds the current list title and subtitle into the caller's own set before passing it on,
		 * so call listTitle and listSubtitle first; otherwise two empty strings are added. A null
		 * set leaves the core builder's empty default in place.
		 */
		public Builder keywords(Set<String> keywords) {
			if (keywords != null) {
				keywords.add(listTitle);
				keywords.add(listSubtitle);
			}
			builder.keywords(keywords);
			return this;
		}

		public Builder detailTitle(String title) {
			builder.detailTitle(title);
			return this;
		}

		public Builder detailText(String text) {
			builder.detailText(text);
			return this;
		}

		public Builder detailImageUrl(String url) {
			builder.detailImageUrl(url);
			return this;
		}

		public Builder latitude(double latitude) {
			builder.latitude(latitude);
			return this;
		}

		public Builder longitude(double longitude) {
			builder.longitude(longitude);
			return this;
		}

		public Builder groupMap(Map<String, String> groupMap) {
			builder.groupMap(groupMap);
			return this;
		}

		public Builder groupByAttribute(String groupByAttribute) {
			builder.groupByAttribute(groupByAttribute);
			return this;
		}

		/**
		 * A null gallery is ignored, so the entry keeps Gallery.EMPTY_GALLERY rather than null.
		 */
		public Builder gallery(Gallery gallery) {
			if (gallery != null) {
				this.gallery = gallery;
			}
			return this;
		}

		/**
		 * Defaults to 0, which sorts after any positive date under compareTo.
		 */
		public Builder date(long date) {
			this.date = date;
			return this;
		}

		/**
		 * If the id given to this Builder was null, the core constructor throws
		 * NullPointerException here.
		 */
		public CatalogEntry build() {
			return new CatalogEntry(builder.build(), gallery, date);
		}

	}

	public static final Parcelable.Creator<CatalogEntry> CREATOR =
			new Parcelable.Creator<CatalogEntry>() {

				// Reads the core, gallery and date in the order writeToParcel wrote them, loading
				// each Parcelable through its own class's loader.
				public CatalogEntry createFromParcel(Parcel src) {
					ClassLoader loader = CorePointOfInterest.class.getClassLoader();
					CorePointOfInterest core = src.readParcelable(loader);
					Gallery gallery = src.readParcelable(Gallery.class.getClassLoader());
					long date = src.readLong();
					return new CatalogEntry(core, gallery, date);
				}

				public CatalogEntry[] newArray(int size) {
					return new CatalogEntry[size];
				}

			};

	private final CorePointOfInterest core;

	private final Gallery gallery;

	private final long date;

	private CatalogEntry(CorePointOfInterest core, Gallery gallery, long date) {
		this.core = core;
		this.gallery = gallery;
		this.date = date;
	}

	/**
	 * Negates the Long comparison: dates 200 and 100 give -(1) = -1, so the entry dated 200 comes
	 * first.
	 */
	@Override
	public int compareTo(CatalogEntry another) {
		// Reverse order: Most recent entries first.
		return -Long.valueOf(this.date).compareTo(Long.valueOf(another.date));
	}

	@Override
	public String getId() {
		return core.getId();
	}

	@Override
	public String getListTitle() {
		return core.getListTitle();
	}

	@Override
	public String getListSubtitle() {
		return core.getListSubtitle();
	}

	@Override
	public Set<String> getKeywords() {
		return core.getKeywords();
	}

	@Override
	public String getDetailTitle() {
		return core.getDetailTitle();
	}

	@Override
	public String getDetailText() {
		return core.getDetailText();
	}

	@Override
	public double getLatitude() {
		return core.getLatitude();
	}

	@Override
	public double getLongitude() {
		return core.getLongitude();
	}

	@Override
	public String getGroupByAttribute() {
		return core.getGroupByAttribute();
	}

	@Override
	public Set<String> getGroupNames() {
		return core.getGroupNames();
	}

	@Override
	public String getGroupValue(String groupName) {
		return core.getGroupValue(groupName);
	}

	@Override
	public String getListImageUrl() {
		return core.getListImageUrl();
	}

	@Override
	public String getDetailImageUrl() {
		return core.getDetailImageUrl();
	}

	public Gallery getGallery() {
		return gallery;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Equality and hashCode depend only on the core, whose equality is its id. Gallery and date
	 * play no part, so two entries with the same id but different dates are equal.
	 */
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof CatalogEntry)) {
			return false;
		}
		CatalogEntry that = (CatalogEntry) another;
		return (this == that) || this.core.equals(that.core);
	}

	@Override
	public int hashCode() {
		return 527 + core.hashCode();
	}

	/**
	 * Returns Object's default class-and-hash text, not the core's id-based text.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(core, flags);
		dest.writeParcelable(gallery, flags);
		dest.writeLong(date);
	}


}
