package com.Torlarel;

/**
 * How the audio service plays a track. STREAM is the default and the player type 0 the screens
 * send.
 */
public enum PlayerType
{
	STREAM
}
