package com.fenvanix.vancouvercanada;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	/**
	 * STREAM is the only value, so a switch over PlayerType has one case.
	 */
	STREAM
}
