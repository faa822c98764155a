package com.Torlarel;

/**
 * The fields a Playlist and its PlaylistBuilder share: the owner, the asset folder, the metadata,
 * the four track arrays and the repeat and shuffle modes.
 */
abstract class PlaylistFields
{
	public String ownerClass;
	// the folder in the assets that holds the "asset" tracks
	public String audioFolder = "audio";

	public String description;
	public String location;
	public String author;
	public String imageUrl;
	public String album;
	public String genre;
	public String copyright;
	public String title;
	public String vars;
	public String sortMethod;

	public String[] files;
	public String[] descriptions;
	public String[] titles;
	public String[] trackTypes;

	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
}
