/*
 * Holds one feed entry's five fields, fixed by the constructor and read through getters.
 * writeToParcel and CREATOR carry it through a Parcel in one set order: four strings, then the
 * date as a Serializable.
 */
package com.zalratec;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One feed entry. It is Parcelable so that the widget can carry it, and lists of it, in intents.
 */
public class RssItem implements Parcelable {
	private String title;
	private String link;
	private String description;
	private String author;
	private Date pubDate;

	public RssItem(String title, String link, String description, String author, Date pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.author = author;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeString(author);
		// The date goes as a Serializable, so a null pubDate comes back as null; RssItemTest
		// checks this with a null author and date.
		dest.writeSerializable(pubDate);
	}

	public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {
		// The reads must follow writeToParcel's order exactly. The first four are all strings, so
		// swapping two reads would swap fields without any error.
		public RssItem createFromParcel(Parcel in) {
			return new RssItem(in.readString(), in.readString(), in.readString(),
					in.readString(), (Date) in.readSerializable());
		}

		public RssItem[] newArray(int size) {
			return new RssItem[size];
		}
	};
}
