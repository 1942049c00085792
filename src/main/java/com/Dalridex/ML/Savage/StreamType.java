/*
 * Playback modes the audio service accepts; STREAM is the only one.
 */
package com.Dalridex.ML.Savage;

/**
 * How the audio service plays a track.
 */
public enum StreamType
{
	STREAM
}
