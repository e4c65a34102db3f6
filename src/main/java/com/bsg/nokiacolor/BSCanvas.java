package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * Base of the game canvases. The game hands its commands to commandListener (the MIDlet), which
 * fills langT and langA and calls startGame, saveGame and loadGame.
 */
public abstract class BSCanvas extends Canvas
{
	public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
	public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
	public static final Command GAME_ENDED = new Command("Ended", Command.SCREEN, 1);

	// The left soft key opens the menu.
	public static final int KEY_OPTIONS = -6;

	public volatile boolean paused;
	protected int score;
	public CommandListener commandListener;
	// Texts and the font specs to draw them with, set by the MIDlet before the canvas is shown.
	public String[] langT, langA;

	public BSCanvas()
	{
		// The canvas paints its own Options label, and reads its size in field initialisers.
		setFullScreenMode(true);
	}

	public abstract void startGame(int val, Gauge progressBar);

	public abstract byte[] saveGame(Gauge progressBar);

	public abstract void loadGame(byte[] data, Gauge progressBar);

	/**
	 * A system-face font from a spec of letters: B bold, I italic, U underlined, S small, L large.
	 */
	public Font getFont(String spec)
	{
		int style = Font.STYLE_PLAIN;
		if (spec.indexOf('B') >= 0)
			style |= Font.STYLE_BOLD;
		if (spec.indexOf('I') >= 0)
			style |= Font.STYLE_ITALIC;
		if (spec.indexOf('U') >= 0)
			style |= Font.STYLE_UNDERLINED;

		int size = Font.SIZE_MEDIUM;
		if (spec.indexOf('S') >= 0)
			size = Font.SIZE_SMALL;
		else if (spec.indexOf('L') >= 0)
			size = Font.SIZE_LARGE;

		return (Font.getFont(Font.FACE_SYSTEM, style, size));
	}

	public void playSound(Object sound)
	{
		((Sound) sound).play(1);
	}

	public void vibrate(int frequency, int duration)
	{
		DeviceControl.startVibra(frequency, duration);
	}
}
