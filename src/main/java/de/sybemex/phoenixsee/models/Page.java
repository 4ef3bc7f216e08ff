/*
 * Holds one immutable page record (index, title, icon and header URLs, content, version-info flag)
 * that can travel through an Android Parcel and sorts by index. Fields are written and read in the
 * same fixed order, since the parcel carries no field names.
 */
package de.sybemex.phoenixsee.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Page implements Comparable<Page>, Parcelable {

	public static final Parcelable.Creator<Page> CREATOR =
			new Parcelable.Creator<Page>() {

				// Reads fields in exactly the order writeToParcel wrote them. The flag arrives as
				// the text "true" or "false", and parseBoolean turns any other text into false.
				public Page createFromParcel(Parcel src) {
					int index = src.readInt();
					String title = src.readString();
					String iconUrl = src.readString();
					String content = src.readString();
					String headerUrl = src.readString();
					boolean showVersionInfo = Boolean.parseBoolean(src.readString());
					return new Page(index, title, iconUrl, content, headerUrl, showVersionInfo);
				}

				public Page[] newArray(int size) {
					return new Page[size];
				}

			};

	private final int index;
	private final String title;
	private final String iconUrl;
	private final String content;
	private final String headerUrl;
	private final boolean showVersionInfo;

	public Page(int index, String title, String iconUrl, String content,
			String headerUrl, boolean showVersionInfo) {
		this.index = index;
		// A null title or content becomes an empty string, so those getters never return null; the
		// two URLs may stay null.
		this.title = title != null ? title : "";
		this.iconUrl = iconUrl;
		this.content = content != null ? content : "";
		this.headerUrl = headerUrl;
		this.showVersionInfo = showVersionInfo;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isAboutPage() {
		return showVersionInfo;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeString(title);
		dest.writeString(iconUrl);
		dest.writeString(content);
		dest.writeString(headerUrl);
		dest.writeString(Boolean.toString(showVersionInfo));
	}

	@Override
	public int compareTo(Page another) {
		// Ascending by index: pages 2 and 5 give 2 - 5 = -3, so page 2 sorts first.
		return index - another.index;
	}

}
