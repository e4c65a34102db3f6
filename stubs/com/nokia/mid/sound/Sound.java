/*
 * Stand-in for the Nokia UI API's Sound, a device API that no registry serves. It keeps the
 * called members only and plays nothing: this machine has no phone speaker to drive.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}
}
