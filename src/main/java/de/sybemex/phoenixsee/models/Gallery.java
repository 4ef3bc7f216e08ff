/*
 * Holds the pictures of one entry as an unmodifiable copy and carries them between components as a
 * Parcelable. writeToParcel writes the images as a typed list, each Image writing its url and then
 * its description, and the CREATORs read them back in that order. An empty list read back becomes
 * EMPTY_GALLERY rather than a new object.
 */
package de.sybemex.phoenixsee.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pictures of one entry, in display order. A null list or a null url throws
 * NullPointerException.
 */
public final class Gallery implements Parcelable {

	public static final Gallery EMPTY_GALLERY = new Gallery(Collections.<Image>emptyList());

	public static final Parcelable.Creator<Gallery> CREATOR =
			new Parcelable.Creator<Gallery>() {

				public Gallery createFromParcel(Parcel src) {
					// Reads the typed list that writeToParcel writes, building each element with
					// Image.CREATOR.
					List<Image> images = src.createTypedArrayList(Image.CREATOR);
					// An empty gallery comes back as the shared instance that callers compare with.
					return images.isEmpty() ? EMPTY_GALLERY : new Gallery(images);
				}

				public Gallery[] newArray(int size) {
					return new Gallery[size];
				}

			};

	private final List<Image> images;

	public Gallery(List<Image> images) {
		if (images == null) {
			throw new NullPointerException();
		}
		// Copying first keeps later changes to the caller's list from showing here, and the
		// wrapper makes the list from getImages read-only.
		this.images = Collections.unmodifiableList(new ArrayList<Image>(images));
	}

	public List<Image> getImages() {
		return images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(images);
	}

	/**
	 * One picture of a gallery, given by its url.
	 */
	public static final class Image implements Parcelable {

		public static final Parcelable.Creator<Image> CREATOR =
				new Parcelable.Creator<Image>() {

					public Image createFromParcel(Parcel src) {
						// The read order must match writeToParcel: url first, then description.
						String url = src.readString();
						String description = src.readString();
						return new Image(url, description);
					}

					public Image[] newArray(int size) {
						return new Image[size];
					}

				};

		private final String url;
		private final String description;

		public Image(String url, String description) {
			if (url == null) {
				throw new NullPointerException();
			}
			this.url = url;
			// The description is not checked and may be null.
			this.description = description;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(url);
			dest.writeString(description);
		}
	}
}
