package com.DJ.Slo.Gelanggang;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. A bundled track's uri is its path under the playlist's asset folder;
 * the other tracks' uris are web links.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. */
	public enum SourceType {
		/** A file bundled under the playlist's asset folder. */
		ASSET,
		/** A remote file that can be downloaded into the cache. */
		REMOTE,
		/** A live (Shoutcast/Icecast) stream. */
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String title, artist, album, year, uri, description;
	/** Never null. */
	public SourceType source;

	public AudioItem(String uri, String title, String description, SourceType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that matches no track, for "nothing is playing". */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", SourceType.REMOTE);
	}

	/** True when both are null or both are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	/** The same track: same uri and title. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return source == SourceType.ASSET;
	}

	/** Only remote files can be downloaded into the cache; streams never end. */
	public boolean isCacheable() {
		return source == SourceType.REMOTE;
	}

	/** The uri is a web link (remote file or stream). */
	public boolean isRemote() {
		return source != SourceType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
