package com.mivorio.dev654108.app649972;

/**
 * How the player gets its audio. Tracks are streamed from their source.
 */
public enum PlayerType {
	/**
	 * The only value, so every track is played by streaming.
	 */
	STREAM
}
