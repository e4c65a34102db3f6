/*
 * Plays GameMIDlet headless on a 128x128 device and keeps the MIDlet, its Display and its one
 * canvas in static fields that every test shares. Most tests set up a position by building bytes
 * with save() and feeding them to play(), which calls canvas.loadGame directly. They then press
 * keys on the canvas and read the outcome with state(), which parses canvas.saveGame. Nearly all
 * waiting goes through waitFor, which polls every 100 ms. Helpers open the menu first, so each
 * test starts from a known screen whatever the one before it left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bsg.nokiacolor.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in the emulator, in-process, through GameMIDlet and the canvas it creates, on the
 * shipped level. Positions are set with saves that loadGame reads, as the menu's Load Game does.
 */
public class GameTest
{
	private static GameMIDlet midlet;
	private static Display display;
	/**
	 * Captured before New Game is picked, because once play starts showMenu adds Continue and Save
	 * Game.
	 */
	private static String startMenu;
	private static GoldenWarrior4Canvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		// The system class loader makes the MIDlet class the emulator loads the same GameMIDlet
		// this test sees, so the cast on the next line holds; 128x128 matches the image painted in
		// the first test.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "128", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() instanceof List);
		startMenu = items();
		select("New Game");
		// The canvas is taken from the display, so the tests drive the same instance the MIDlet
		// shows.
		waitFor(() -> display.getCurrent() instanceof GoldenWarrior4Canvas);
		canvas = (GoldenWarrior4Canvas) display.getCurrent();
	}

	@Test
	public void startShowsMenuAndNewGameStartsOnScreen0() throws Exception
	{
		assertEquals("New Game|Load Game|Exit", startMenu);
		select("New Game");
		State s = state();
		// Joining every value into one string makes a failure show them all at once.
		assertEquals("screen 0 at 96,48: 5 lives, 5 health, score 0", "screen " + s.screen + " at " + s.x + "," + s.y + ": " + s.lives + " lives, " + s.health + " health, score " + s.score);
		// Painting into an off-screen image of the device size must run without throwing.
		canvas.paint(Image.createImage(128, 128).getGraphics());
	}

	@Test
	public void saveThenLoadBringsBackPlay() throws Exception
	{
		// Walking left from 36,24 to x 12 picks up one star worth 10. New Game then resets play,
		// so only Load Game can bring back x 12, score 10 and 1 picked.
		play(save(0, 36, 24, 5, 5, 0, false, 0));
		walk(Canvas.KEY_NUM4, () -> state().x == 12);
		select("Save Game");
		select("New Game");
		select("Load Game");
		waitFor(() -> canvas.isShown());
		State s = state();
		assertEquals("x 12, score 10, 1 picked", "x " + s.x + ", score " + s.score + ", " + s.picked + " picked");
	}

	@Test
	public void loadWithNothingSavedSaysSo() throws Exception
	{
		// The menu must be current before the store goes; deleting throws when no store exists,
		// which is ignored. loadGame's openRecordStore without create then fails and shows the
		// alert.
		menu();
		try
		{
			RecordStore.deleteRecordStore("save");
		}
		catch (Exception e)
		{
		}
		select("Load Game");
		waitFor(() -> display.getCurrent() instanceof Alert);
	}

	@Test
	public void wallsStopWalkingAndAnOpenEdgeLeadsToTheNamedScreen() throws Exception
	{
		play(save(0, 96, 48, 5, 5, 0, false, 0));
		walk(Canvas.KEY_NUM2, () -> state().y == 12);
		assertEquals(12, state().y);
		// Reloading resets the position, so the walk right starts from 96,48 and must cross the
		// open edge to screen 1.
		play(save(0, 96, 48, 5, 5, 0, false, 0));
		walk(Canvas.KEY_NUM6, () -> state().screen == 1);
	}

	@Test
	public void flameKillsMonsterInReach() throws Exception
	{
		// The monster is seven bytes, the width state() reads back per monster. Holding 5 sends
		// its byte 5 negative, and after release the monster leaves the save, with health
		// untouched.
		play(save(31, 24, 48, 5, 5, 0, false, 1, new byte[] { 0, 48, 48, 0, 0, 1, 0}));
		canvas.keyPressed(Canvas.KEY_NUM5);
		waitFor(() -> state().monsters[0][5] < 0);
		canvas.keyReleased(Canvas.KEY_NUM5);
		waitFor(() -> state().monsters.length == 0);
		assertEquals(5, state().health);
	}

	@Test
	public void monsterTouchCostsHealthThenALifeThenTheGame() throws Exception
	{
		byte[] monster = new byte[] { 1, 84, 48, 0, 0, 1, 3};
		play(save(31, 60, 48, 5, 5, 0, false, 0, monster));
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> state().health == 4);
		// Knocked back 7 + 6 + ... + 1 pixels.
		waitFor(() -> state().x == 32);

		// With health 1 the touch costs a life instead: lives go 5 to 4 and health refills to 5,
		// back at 60,48.
		play(save(31, 60, 48, 1, 5, 0, false, 0, monster));
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> state().lives == 4);
		State s = state();
		assertEquals("5 health at 60,48", s.health + " health at " + s.x + "," + s.y);

		// Health 1 on the last life ends the game; GAME_ENDED clears playing, so the menu loses
		// Continue and Save Game.
		play(save(31, 60, 48, 1, 1, 0, false, 0, monster));
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> display.getCurrent() instanceof List);
		assertEquals("New Game|Load Game|Exit", items());
	}

	@Test
	public void starsScoreAndTheSixthKeyStarGivesTheKey() throws Exception
	{
		play(save(0, 36, 24, 5, 5, 0, false, 0));
		walk(Canvas.KEY_NUM4, () -> state().x == 12);
		assertEquals(10, state().score);

		// Five stars are already counted, so this star is the sixth: it gives the key, resets
		// stars to 0 and still scores 10.
		play(save(1, 24, 12, 5, 5, 5, false, 0));
		walk(Canvas.KEY_NUM4, () -> state().x == 12);
		State s = state();
		assertEquals("score 10, key true, 0 stars", "score " + s.score + ", key " + s.key + ", " + s.stars + " stars");
	}

	@Test
	public void keyOpensEveryJoinedDoorCell() throws Exception
	{
		// Holding 1 until the key is spent shows picked at 3, so one key opened three joined door
		// cells. Walking left past x 48 then crosses where they stood.
		play(save(2, 60, 48, 5, 5, 0, true, 0));
		walk(Canvas.KEY_NUM1, () -> !state().key);
		assertEquals(3, state().picked);
		walk(Canvas.KEY_NUM4, () -> state().x < 48);
	}

	@Test
	public void exitAddsTimeBonusAndEndsTheGameThenLoadPlaysAgain() throws Exception
	{
		byte[] start = save(31, 24, 12, 5, 5, 0, false, 0);
		play(start);
		// The save starts at score 0, so passing 4900 shows the exit bonus was added.
		walk(Canvas.KEY_NUM4, () -> state().score > 4900);
		Throwable[] died = new Throwable[1];
		// An exception on any thread, such as the game thread after the end, is kept and fails the
		// test at the last assertion.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
		// A key starts the text before the end state's 10 s timer, which must then start nothing.
		canvas.keyPressed(Canvas.KEY_NUM0);
		Thread.sleep(11000);
		// Up to 300 presses, 200 ms apart, about 60 s, until the canvas stops being current.
		for (int i = 0; i < 300 && display.getCurrent() == canvas; i++)
		{
			canvas.keyPressed(Canvas.KEY_NUM0);
			canvas.keyReleased(Canvas.KEY_NUM0);
			Thread.sleep(200);
		}
		waitFor(() -> display.getCurrent() instanceof List);
		assertEquals("New Game|Load Game|Exit", items());
		assertEquals(null, died[0]);

		// The same start after a finished game must still move the player.
		play(start);
		walk(Canvas.KEY_NUM6, () -> state().x > 24);
	}

	@Test
	public void optionsMenuContinueGoesBackToTheGame() throws Exception
	{
		select("New Game");
		// While playing, the left soft key opens the menu with Continue and Save Game on top.
		canvas.keyPressed(BSCanvas.KEY_OPTIONS);
		waitFor(() -> display.getCurrent() instanceof List);
		assertEquals("Continue|Save Game|New Game|Load Game|Exit", items());
		select("Continue");
		waitFor(() -> canvas.isShown());
		Thread.sleep(300);
		walk(Canvas.KEY_NUM2, () -> state().y < 48);
	}

	@Test
	public void cheatsWorkWhilePaused() throws Exception
	{
		play(save(31, 60, 48, 2, 1, 0, false, 0, new byte[] { 2, 84, 48, 0, 0, 1, 3}));
		// Pauses through the emulator as the host would; pauseApp sets paused.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(canvas.paused);
		// Keys typed while paused still reach the cheat check. The four sequences leave the player
		// with 9 lives, full health and the key, as asserted.
		type(Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM0);
		type(Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM2);
		type(Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_STAR);
		type(Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM0);
		State s = state();
		assertEquals("9 lives, 5 health, key true", s.lives + " lives, " + s.health + " health, key " + s.key);

		select("Continue");
		waitFor(() -> canvas.isShown());
		Thread.sleep(300);
		// With the cheats on, the touch that cost health before leaves health at 5 while the
		// monster's byte 5 falls to zero or below.
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> state().monsters[0][5] <= 0);
		assertEquals(5, state().health);

		MIDletBridge.getMIDletAccess().pauseApp();
		type(Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM0, Canvas.KEY_NUM5, Canvas.KEY_NUM8);
		s = state();
		assertEquals("screen 31 at 60,12", "screen " + s.screen + " at " + s.x + "," + s.y);
	}

	@Test
	public void cheatMatchesOnlyItsLastKeysInOrder() throws Exception
	{
		// A new canvas has an empty key history, so the shared canvas stays untouched.
		GoldenWarrior4Canvas fresh = new GoldenWarrior4Canvas();
		// A key slipped into the sequence makes it fail at every press. Extra keys before it do
		// not stop the final 0 from matching cheat 0.
		int[] broken = { Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM0};
		for (int i = 0; i < broken.length; i++)
			assertEquals(-1, fresh.getCheat(broken[i]));
		int[] late = { Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM4};
		for (int i = 0; i < late.length; i++)
			assertEquals(-1, fresh.getCheat(late[i]));
		assertEquals(0, fresh.getCheat(Canvas.KEY_NUM0));
	}

	@Test
	public void chopOutImageCutsTheRectangle()
	{
		// Header: pixel offset - 2, 4x3 pixels, 8-bit palette with tRNS, one colour.
		byte[] sheet = new byte[] { 0, 9, 0, 4, 0, 3, (byte) 0xC3, 1, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
		// On the 4x3 sheet the pixels run row by row 0 to 11, so the 2x2 cut at 1,1 keeps 5,6 and
		// 9,10. Width and height become 2, and 0xC3 prints as -61 as a signed byte.
		byte[] cut = canvas.chopOutImage(sheet, 1, 1, 2, 2);
		assertEquals("[0, 9, 0, 2, 0, 2, -61, 1, 1, 2, 3, 5, 6, 9, 10]", Arrays.toString(cut));
	}

	/**
	 * Presses only, with no release.
	 */
	private static void type(int... keys)
	{
		for (int i = 0; i < keys.length; i++)
			canvas.keyPressed(keys[i]);
	}

	private static String items()
	{
		// Expects a List with at least one item.
		List menu = (List) display.getCurrent();
		String all = menu.getString(0);
		for (int i = 1; i < menu.size(); i++)
			all += "|" + menu.getString(i);
		return (all);
	}

	/** Picks a menu item as the phone's select key does, opening the menu from the canvas first. */
	private static void select(String item) throws Exception
	{
		menu();
		List menu = (List) display.getCurrent();
		// An item that is missing leaves the selection as it was, so commandAction acts on that
		// instead.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(item))
				menu.setSelectedIndex(i, true);
		// Called directly, as Display would on the select key; the pause lets the resulting screen
		// change settle.
		midlet.commandAction(List.SELECT_COMMAND, menu);
		Thread.sleep(300);
	}

	private static void menu() throws Exception
	{
		// From an Alert or the menu this just waits; an alert falls back to the menu after its 2 s
		// timeout.
		if (display.getCurrent() == canvas)
			canvas.keyPressed(BSCanvas.KEY_OPTIONS);
		waitFor(() -> display.getCurrent() instanceof List);
	}

	/** Loads a save as Load Game does, then waits for the canvas to be shown and its thread to wait. */
	private static void play(byte[] save) throws Exception
	{
		menu();
		// Skips the record store, so the test save never overwrites the one Save Game keeps.
		canvas.loadGame(save, null);
		waitFor(() -> canvas.isShown());
		Thread.sleep(300);
	}

	/** Holds a key until the condition holds. */
	private static void walk(int key, BooleanSupplier until) throws Exception
	{
		canvas.keyPressed(key);
		try
		{
			waitFor(until);
		}
		finally
		{
			// Releasing in finally keeps a failed wait from leaving the key held for later tests
			// on the shared canvas.
			canvas.keyReleased(key);
		}
		Thread.sleep(300);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// 300 polls of 100 ms give a condition about 30 s.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		// Checked again so a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	/** The player's state as saveGame writes it. */
	private static class State
	{
		int stars, screen, x, y, health, lives, score, picked;
		boolean key;
		byte[][] monsters;
	}

	private static State state()
	{
		try
		{
			// Fields are read in saveGame order. The int skipped after lives is save()'s four zero
			// bytes, and the 13 bytes skipped are the direction byte and three ints.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(canvas.saveGame(null)));
			State s = new State();
			s.stars = in.readInt();
			in.readInt();
			s.screen = in.readByte();
			s.x = in.readInt();
			s.y = in.readInt();
			s.health = in.readByte();
			s.lives = in.readByte();
			in.readInt();
			s.key = in.readBoolean();
			in.readBoolean();
			s.score = in.readInt();
			in.skipBytes(13);
			s.picked = in.readShort();
			// Each picked entry is three bytes.
			in.skipBytes(s.picked * 3);
			s.monsters = new byte[in.readShort()][7];
			for (int i = 0; i < s.monsters.length; i++)
				in.readFully(s.monsters[i]);
			return (s);
		}
		catch (Exception e)
		{
			// Unchecked, so the BooleanSupplier lambdas can call state().
			throw new AssertionError(e);
		}
	}

	/** A save in saveGame's layout: the player standing still at x, y, with the given monsters. */
	private static byte[] save(int screen, int x, int y, int health, int lives, int stars, boolean key, int direction, byte[]... monsters) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(stars);
		// Left as it is in every save; state() skips it on reading.
		out.writeInt(5000);
		out.writeByte(screen);
		out.writeInt(x);
		out.writeInt(y);
		out.writeByte(health);
		out.writeByte(lives);
		out.write(new byte[4]);
		out.writeBoolean(key);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeByte(direction);
		// x and y written again here, in the 13 bytes state() skips.
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(0);
		out.writeShort(0);
		out.writeShort(monsters.length);
		for (int i = 0; i < monsters.length; i++)
			out.write(monsters[i]);
		return (bytes.toByteArray());
	}
}
