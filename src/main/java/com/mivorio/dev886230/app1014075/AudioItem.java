package com.mivorio.dev886230.app1014075;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. For an asset track the url is the file name inside the playlist's
 * folder; for the others it is the address it is played from. Parcelable, so the screens can keep
 * one in their instance state and hand one to SetRingtoneService.
 */
public class AudioItem implements Parcelable
{
	/** Where a track is played from; a playlist's track-types array names it in lower case. */
	public enum Source
	{
		ASSET, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public Source source;

	public AudioItem(Source source, String url, String title, String description)
	{
		this.source = source;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/** An item that is the same as no track. */
	public static AudioItem empty()
	{
		// An ASSET with an empty url, title and description; artist, album and year stay null.
		return new AudioItem(Source.ASSET, "", "", "");
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/** A file on a server, which can be downloaded into the cache; a live stream has no end. */
	public boolean isDownloadable()
	{
		return source == Source.REMOTE_FILE;
	}

	/** The url is a web address that another app can open. */
	public boolean isUrlShareable()
	{
		return source != Source.ASSET && url != null
				&& (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** The same track: same source, url and title. */
	public boolean isSameAs(AudioItem other)
	{
		// Description, artist, album and year are ignored in the comparison.
		return other != null && source == other.source
				&& Objects.equals(url, other.url) && Objects.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; a null and a non-null never do.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// source must not be null. The write order must match createFromParcel: source, url,
		// title, description, artist, album, year.
		out.writeString(source.name());
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the reads consume url, title and
			// description in their written order.
			AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
