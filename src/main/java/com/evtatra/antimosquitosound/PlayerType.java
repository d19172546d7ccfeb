package com.evtatra.antimosquitosound;

/**
 * How the player gets a track: STREAM plays it from its source as it arrives.
 */
public enum PlayerType {
	STREAM
}
