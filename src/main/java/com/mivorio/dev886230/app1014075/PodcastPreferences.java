package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, in its default shared preferences. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The PLAYER_TYPE setting, STREAM when none is saved. */
	public static PlayerType getPlayerType(Context context)
	{
		// A saved name that matches no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
