/*
 * Stand-in for the Nokia UI API's DeviceControl, a device API that no registry serves. It keeps
 * the called member only; there is no vibrator to start here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
	}
}
