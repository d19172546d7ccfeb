package com.evtatra.antimosquitosound;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The kind of track, as the playlist's track types array names it. */
	public enum TrackType {
		FILE, LIVE_STREAM;

		/** @return True for a live stream, which has no end and is never cached. */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** @return LIVE_STREAM for "stream" or "live_stream" (any case), FILE otherwise. */
		public static TrackType fromString(final String name) {
			if (null != name && ("stream".equalsIgnoreCase(name.trim()) || "live_stream".equalsIgnoreCase(name.trim()))) {
				return LIVE_STREAM;
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public TrackType trackType = TrackType.FILE;
	public String artist = "";
	public String album = "";
	public String genre = "";

	/** A track; a null type counts as FILE. */
	public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = null != trackType ? trackType : TrackType.FILE;
	}

	/** @return The shared item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** @return True for a file of the app's assets: a uri with no scheme. */
	public boolean isAsset() {
		return null != this.uri && this.uri.length() > 0 && !this.uri.contains("://") && !this.uri.startsWith("/");
	}

	/** @return True for an http or https uri. */
	public boolean isRemote() {
		if (null == this.uri) {
			return false;
		}
		final String lower = this.uri.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** @return True for a remote file that is not a live stream, which the cache may download. */
	public boolean isCacheable() {
		return this.isRemote() && !this.trackType.isLiveStream();
	}

	/** @return The uri trimmed and without a trailing slash; "" for null. */
	public static String normalizeUri(final String uri) {
		if (null == uri) {
			return "";
		}
		String normalized = uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** @return True when both are null, or both name the same uri, ignoring case. */
	public static boolean same(final AudioItem a, final AudioItem b) {
		if (null == a || null == b) {
			return a == b;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
			&& ObjectUtils.equal(this.description, other.description) && this.trackType == other.trackType
			&& ObjectUtils.equal(this.artist, other.artist) && ObjectUtils.equal(this.album, other.album)
			&& ObjectUtils.equal(this.genre, other.genre);
	}

	@Override
	public int hashCode() {
		return null != this.uri ? this.uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.trackType.name());
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
