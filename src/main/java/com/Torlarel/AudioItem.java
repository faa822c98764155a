package com.Torlarel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 *
 * The track type strings of the *_track_types resource arrays decide the source:
 * "asset" a file in the assets under the playlist's audio folder, "file" a local path,
 * "remote" a file on an http URL (downloadable, cacheable), "live" a live stream,
 * "playlist" a remote M3U playlist that the playlist manager expands into its entries.
 * Any other string gives Source.NONE.
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		NONE, ASSET, FILE, REMOTE, LIVE, PLAYLIST;

		public boolean isLive()
		{
			return this == LIVE;
		}

		// the source of a track type string, which is the source's name in lower case
		static Source forType(String type)
		{
			for (Source source : values())
			{
				if (source != NONE && type != null
						&& source.name().toLowerCase(Locale.US).equals(type.trim()))
				{
					return source;
				}
			}
			return NONE;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source = Source.NONE;

	public AudioItem(String title, String description, String uri, Source source)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source != null ? source : Source.NONE;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		source = Source.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(source.name());
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/**
	 * The track's path in the assets: the uri under the playlist's audio folder, if it has one.
	 */
	public String assetPath(String folder)
	{
		return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
	}

	/**
	 * True for a remote file that is not live: only such an item can be downloaded and cached.
	 */
	public boolean hasSource()
	{
		return source == Source.REMOTE && uri != null && uri.length() > 0;
	}

	/**
	 * True for a live stream, played straight from its uri.
	 */
	public boolean isDirectStream()
	{
		return source == Source.LIVE;
	}

	/**
	 * Same track: same uri, source and title. Null or the empty item never matches a track.
	 */
	public boolean isSameItem(AudioItem other)
	{
		if (other == null)
		{
			return false;
		}
		if (other == this)
		{
			return true;
		}
		return uri != null && uri.equals(other.uri) && source == other.source
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	/**
	 * Null-safe form of isSameItem: two nulls are the same, one null is not.
	 */
	public static boolean areSameItems(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return a.isSameItem(b);
	}

	/**
	 * An item with no uri and no source, standing for "no track".
	 */
	public static AudioItem emptyItem()
	{
		return new AudioItem(null, null, null, Source.NONE);
	}
}
