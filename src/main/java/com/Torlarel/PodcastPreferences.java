package com.Torlarel;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
	private static final String PREF_PLAYER_TYPE = "com.Torlarel.PLAYER_TYPE";

	/**
	 * The player type stored in the default preferences, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
