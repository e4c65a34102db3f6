import com.bsg.nokiacolor.BSCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: creates the canvas, listens to its commands and runs the menu, which keeps
 * one saved game in a record store.
 */
public class GameMIDlet extends MIDlet implements CommandListener
{
	private static final String SAVE_STORE = "save";

	private GoldenWarrior4Canvas canvas;
	private List menu;
	// True from DISPLAY_CANVAS until GAME_ENDED: the menu then offers Continue and Save Game.
	private boolean playing;

	protected void startApp()
	{
		// A later startApp is the host resuming after pauseApp: the current screen stays.
		if (canvas != null)
			return;

		canvas = new GoldenWarrior4Canvas();
		canvas.commandListener = this;
		canvas.langT = new String[] { "Paused", "Well done! You found the way out of the maze.", "Game Over", "Press a key", "Time Bonus", "Score", "10"};
		canvas.langA = new String[] { "B", "", "BL", "S", "B", "B"};
		menu = new List("Menu", List.IMPLICIT);
		menu.setCommandListener(this);
		showMenu();
	}

	protected void pauseApp()
	{
		if (canvas != null)
		{
			// The game thread stops at its next tick; this paint shows the pause text.
			canvas.paused = true;
			canvas.repaint();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == BSCanvas.DISPLAY_CANVAS)
		{
			playing = true;
			Display.getDisplay(this).setCurrent(canvas);
		}
		else if (c == BSCanvas.DISPLAY_MENU)
			showMenu();
		else if (c == BSCanvas.GAME_ENDED)
		{
			playing = false;
			showMenu();
		}
		else if (c == List.SELECT_COMMAND)
		{
			String item = menu.getString(menu.getSelectedIndex());
			if (item.equals("Continue"))
			{
				canvas.paused = false;
				Display.getDisplay(this).setCurrent(canvas);
			}
			else if (item.equals("Save Game"))
				saveGame();
			else if (item.equals("New Game"))
				canvas.startGame(0, null);
			else if (item.equals("Load Game"))
				loadGame();
			else if (item.equals("Exit"))
			{
				destroyApp(true);
				notifyDestroyed();
			}
		}
	}

	private void showMenu()
	{
		menu.deleteAll();
		if (playing)
		{
			menu.append("Continue", null);
			menu.append("Save Game", null);
		}
		menu.append("New Game", null);
		menu.append("Load Game", null);
		menu.append("Exit", null);
		Display.getDisplay(this).setCurrent(menu);
	}

	private void showAlert(String text)
	{
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(2000);
		Display.getDisplay(this).setCurrent(alert, menu);
	}

	/**
	 * The store holds one record, id 1: the latest save.
	 */
	private void saveGame()
	{
		try
		{
			byte[] data = canvas.saveGame(null);
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			showAlert("Game saved.");
		}
		catch (Exception e)
		{
			showAlert("The game could not be saved.");
		}
	}

	private void loadGame()
	{
		byte[] data;
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			showAlert("No saved game.");
			return;
		}
		canvas.loadGame(data, null);
	}
}
