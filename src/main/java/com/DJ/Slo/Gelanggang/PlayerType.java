package com.DJ.Slo.Gelanggang;

/**
 * How the player gets a track: streamed from its source.
 */
public enum PlayerType {
	STREAM
}
