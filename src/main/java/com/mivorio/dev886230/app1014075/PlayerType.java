package com.mivorio.dev886230.app1014075;

/**
 * The kind of player that AudioService plays with; PLAYER_TYPE extras carry its ordinal. Its one
 * kind is MediaPlayer, which plays a track from an address, an asset or a file as it comes.
 */
public enum PlayerType
{
	/**
	 * PLAYER_TYPE extras carry this ordinal, 0; reordering or inserting kinds changes the numbers
	 * they carry.
	 */
	STREAM
}
