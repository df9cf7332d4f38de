package com.fenvanix.vancouvercanada;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a remote playlist to be expanded.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track; the track-types resource arrays spell them in any case ("playlist", "live" ...). */
	public enum TrackType {
		ASSET, FILE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		static TrackType parse(String name) {
			// Case and surrounding spaces are ignored, so " live " gives LIVE. An unknown name
			// throws IllegalArgumentException.
			return name == null ? null : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri, title, description, artist, album, year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no other item. */
	public static AudioItem empty() {
		// Its uri is null, so isSameAs is false even against another empty item.
		return new AudioItem(null, null, null, null);
	}

	/**
	 * Null on either side gives false.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file (not a stream, not an asset) that can be downloaded to the cache. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isShareable();
	}

	/** Has a web address that can be shared. */
	public boolean isShareable() {
		// Only http and https count, and the prefix check is case-sensitive.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match createFromParcel: uri, title, description, artist, album, year,
		// type.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first three strings fill uri, title
			// and description in order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The type travels as its name, or null for none.
			item.type = TrackType.parse(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
