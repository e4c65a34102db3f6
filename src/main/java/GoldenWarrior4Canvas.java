/*
 * Runs a screen-by-screen action game on a canvas: it builds sprite images from packed sheets at
 * start-up, loads a level made of 10x7-cell screens, and drives play from a background thread.
 * Each tick the thread calls UnifiedMethod with a fixed series of codes that apply the held key,
 * knockback, screen changes, monster moves, hits and pickups, then asks for a repaint. The key
 * handler only records the held action or switches game states, and both paths go through the
 * synchronized UnifiedMethod. DrawBackGround bakes the current screen into an off-screen image
 * whenever the map changes, and paint draws that image with the player, monsters and status bar on
 * top. GameOver selects the phase, and each phase change replaces the thread with a new one.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GoldenWarrior4Canvas extends BSCanvas
{
	/**
	 * x offset of the score, health, lives and key group in the status bar; showNotify sets it
	 * from KEY_OPTIONS so that the group and the options image sit on opposite sides.
	 */
	private int StatusBarOffset;
	/**
	 * x of the 32-pixel options image in the status bar: either 0 or the screen width minus 32.
	 */
	private int OptionsLocation;

	// Offsets applied when changing screen while being knocked back
	private byte HSOffset[][] = new byte[][] { {0, 1, -1, 2, 2, -1, 1, 0, 0, 1}, {0, -1, 1, -2, 2, 1, -1, 0, 0, -1}};
	/**
	 * CRC-32 lookup table, built on the first crc call and kept for later ones.
	 */
	private long[] crcTable;

	/**
	 * 120x84 off-screen image holding one screen's background, which is 10 by 7 cells of 12
	 * pixels. DrawBackGround repaints it only when the screen or its cells change, and paint
	 * copies it each frame.
	 */
	private Image backbuffer;
	private Graphics backsurface;

	/**
	 * Eight 12x24 player frames cut from C.bsi. paint picks UserDirection * 2 plus 0 or 1 while
	 * walking, and UserDirection * 2 + 5 while attacking.
	 */
	private Image[] Player;
	/**
	 * For each monster graphic row, entries 0..3 are 24x12 walk frames, indexed by frame +
	 * direction * 2, and entries 4..7 are 24x24 death frames.
	 */
	private Image[][] MonsterGraphics;

	private Image[] tileset;
	private Image[] statictileset;
	/**
	 * Flame[direction][step] holds four attack frames per facing, drawn while Hitting counts from
	 * 4 down to 1.
	 */
	private Image[][] Flame;
	/**
	 * Ten 3x8 digit images cut from the status bar image; paint indexes them by subtracting 48,
	 * the code of '0', from each score character.
	 */
	private Image[] Numbers;
	private Image Options, KeyGraphic, endScreen;
	private Image heart;

	/**
	 * The four neighbour steps (left, right, up, down) that TestForDoor uses to find 4-connected
	 * door cells.
	 */
	private int[][] ScanDoor = new int[][] { {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	/**
	 * x shift of the flame image from the player's x, indexed by UserDirection: 18 pixels to the
	 * left when facing left, 9 pixels to the right when facing right.
	 */
	private int FlameOffset[] = new int[] { -18, 9};

	// Information used by all levels
	private int[][] backimages;
	/**
	 * Per screen, foreground tiles as (tile, x, y) triples. paint draws them over the player and
	 * monsters, while backimages has the same layout but is baked into backbuffer.
	 */
	private int[][] frontimages;
	/**
	 * map[screen][row][col], with 7 rows of 10 columns. Negative cells block movement and 0 is
	 * free. Cells 4, 5 and 7 trigger pickups or the level end in collision code 7, and -2 cells
	 * are doors.
	 */
	private byte[][][] map;
	/**
	 * Next screen index for each exit, as the screen-adjust step uses it: 0 top, 1 bottom, 2 left,
	 * 3 right.
	 */
	private byte[][] movedirections;
	/**
	 * Per screen, (x, y, type) byte triples; SetupMonsters turns each triple into a live monster
	 * record.
	 */
	private byte[][] monsterdata;

	// Misc User Variables
	private int HalfWidth = getWidth() / 2;
	private int HalfHeight = getHeight() / 2;
	/**
	 * Top-left corner of backbuffer on the canvas, which centres the 120x84 play area.
	 */
	private int OffsetX, OffsetY;
	// Written by the key handler and read by the game thread's wait, so volatile.
	private volatile boolean FirstMove;

	/**
	 * Current game-loop thread. A thread is stopped by setting DieNow and is then replaced with a
	 * new one; it is never restarted.
	 */
	private EnvironmentThread GameThread;
	/**
	 * Live monster records, each a byte[7]: graphic row, x, y, direction (0 moving left, 1 moving
	 * right), walk frame, hit points (at 0 and below, a death countdown) and speed. saveGame
	 * writes these records raw.
	 */
	private Vector ActiveMonsters = new Vector();

	// Health bar colours and user state
	private int[] HealthColours = new int[] { 0, 255 << 16, 255 << 16, 255, 255 << 8, 255 << 8};
	/**
	 * Player position in pixels within backbuffer; the sprite covers x..x+11 and y..y+23.
	 * UserHealth runs from 0 to 5 and also indexes HealthColours.
	 */
	private int UserX = 9, UserY = 9, UserHealth;
	/**
	 * Score padded with leading zeros to at least four digits. It is rebuilt each time score
	 * changes, so that paint can map its characters to Numbers.
	 */
	private String ScoreString;
	/**
	 * PrevUX and PrevUY hold the position on entering the current screen, where the player
	 * respawns after losing a life. KeyPressed is the held action: -1 none, 0 up, 1 right, 2 down,
	 * 3 left, 4 attack, 6 open door.
	 */
	private int PrevUX, PrevUY, PrevS, KeyPressed = -1;
	/**
	 * 0 faces left and 1 faces right; this value indexes Player, Flame and FlameOffset.
	 */
	private byte UserDirection = 0;
	private int UserScreen = 0, UserStarsCollected;
	private boolean Ducking = false;
	/**
	 * BeenHit is the signed knockback in pixels per tick, shrinking from 7 toward 0. Hitting
	 * counts an attack down from 6 to 0, one step per tick.
	 */
	private int Jumping = 0, Falling = 0, BeenHit = 0, Hitting = 0;
	/**
	 * DamagingHit enables the attack hit test in code 6; Invulnerable makes ReduceUserHealth
	 * return without effect.
	 */
	private boolean DamagingHit = false, CarryingKey = false, Invulnerable;

	// User Character Information
	private int TimeBonus, Lives;
	/**
	 * Walk cycle counter running 0..3, advanced each tick; paint uses UserFrame / 2 to alternate
	 * between two frames.
	 */
	private int UserFrame = 0;

	// Game Mode Manager Variables
	private int GameOver = 0;

	// Text Scrolling Variables
	private int ScrollText;
	/**
	 * Guards the one-time padding of langT[1] in showNotify; without it, every showNotify would
	 * add more spaces.
	 */
	private boolean EndTextSetup = false;
	/**
	 * TextDisplayLength is the number of characters shown at once; TextSleepTimer is the number of
	 * milliseconds per scroll step.
	 */
	private int TextDisplayLength, TextSleepTimer;

	// Variables for Saving & Loading Game
	private Vector levelStatus;

	// Cheating-related Variables
	private Vector cheatSequences = new Vector(5), keyHistory = new Vector(5);
	/**
	 * Cap on the history length. It must be at least the length of the longest registered
	 * sequence, or that sequence can never match.
	 */
	private int maxCheatLength = 5;

	// Sound List
	private Object[] Sounds = new Object[3];

	/**
	 * Loads sounds, tiles, flames, monster and player frames and status bar pieces inside one try
	 * block. The first failure therefore skips every later load and only prints the error, while
	 * the cheat sequences are registered either way.
	 */
	public GoldenWarrior4Canvas()
	{
		levelStatus = new Vector();
		try
		{
			Sounds[0] = new Sound(loadSound("/sound2.snd"), Sound.FORMAT_TONE);
			Sounds[1] = new Sound(loadSound("/sounda.snd"), Sound.FORMAT_TONE);
			Sounds[2] = new Sound(loadSound("/scream.snd"), Sound.FORMAT_TONE);

			tileset = new Image[15];
			Player = new Image[8];
			MonsterGraphics = new Image[3][8];
			statictileset = new Image[4];
			Flame = new Image[2][4];

			// Load Tile Images
			for (int i = 0; i < statictileset.length; i++)
				statictileset[i] = Image.createImage("/e" + i + ".png");

			for (int i = 0; i < 4; i++)
			{
				for (int k = 0; k < 2; k++)
					Flame[k][i] = Image.createImage("/f" + k + "" + i + ".png");
			}

			DataInputStream input;
			byte[] deathSheet, sheet;
			// Each .bsi resource is an int byte count followed by that many bytes of sheet data,
			// in the format that chopOutImage reads.
			input = new DataInputStream(getClass().getResourceAsStream("/MDeath.bsi"));
			deathSheet = new byte[input.readInt()];
			input.readFully(deathSheet);
			input.close();

			input = new DataInputStream(getClass().getResourceAsStream("/M.bsi"));
			sheet = new byte[input.readInt()];
			input.readFully(sheet);
			input.close();

			// Monster graphic row i is the 24-pixel column at x = i * 24 of both sheets. Walk
			// frames are stacked 12 pixels apart and death frames 24 pixels apart.
			for (int i = 0; i < 3; i++)
			{
				for (int k = 0; k < 4; k++)
					MonsterGraphics[i][k] = createPNG(chopOutImage(sheet, i * 24, k * 12, 24, 12));

				for (int k = 0; k < 4; k++)
					MonsterGraphics[i][k + 4] = createPNG(chopOutImage(deathSheet, i * 24, k * 24, 24, 24));
			}

			for (int i = 0; i < tileset.length; i++)
				tileset[i] = Image.createImage("/" + i + ".png");

			input = new DataInputStream(getClass().getResourceAsStream("/C.bsi"));
			sheet = new byte[input.readInt()];
			input.readFully(sheet);
			input.close();

			// Player frame i is the 12x24 block at x = i * 12 of C.bsi.
			for (int i = 0; i < Player.length; i++)
				Player[i] = createPNG(chopOutImage(sheet, i * 12, 0, 12, 24));

			// Options and the digits are cut by drawing the whole image into a small image at a
			// negative offset, so only the wanted strip lands inside it. Digit i starts at x = i *
			// 3, and the options image starts at x = 30.
			Image ToChopFrom = Image.createImage("/StatusBar.png");
			Options = Image.createImage(32, 8);
			Options.getGraphics().drawImage(ToChopFrom, -30, 0, Graphics.TOP | Graphics.LEFT);

			Numbers = new Image[10];
			for (int i = 0; i < 10; i++)
			{
				Numbers[i] = Image.createImage(3, 8);
				Numbers[i].getGraphics().drawImage(ToChopFrom, -(i * 3), 0, Graphics.TOP | Graphics.LEFT);
			}
			KeyGraphic = Image.createImage("/key-icon.png");
			heart = Image.createImage("/heart.png");
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}

		// keyPressed handles the cheat types while paused: 0 sets lives to 9, 1 refills health, 2
		// gives invulnerability, 3 gives a key, and 4 moves the player to screen 31.
		addCheatSequence(0, new int[] {KEY_NUM5, KEY_NUM7, KEY_NUM1, KEY_NUM4, KEY_NUM0});
		addCheatSequence(1, new int[] {KEY_POUND, KEY_NUM2, KEY_STAR, KEY_POUND, KEY_NUM2});
		addCheatSequence(2, new int[] {KEY_NUM1, KEY_NUM5, KEY_NUM9, KEY_STAR, KEY_STAR});
		addCheatSequence(3, new int[] {KEY_NUM1, KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM0});
		addCheatSequence(4, new int[] {KEY_NUM5, KEY_NUM4, KEY_NUM0, KEY_NUM5, KEY_NUM8});
	}

	/**
	 * Cuts a width x height rectangle at (sx, sy) out of a sheet. The sheet starts with a header
	 * whose length comes from bytes 0..1, holds width and height as big-endian shorts at bytes
	 * 2..5, then has one byte per pixel. The header is copied, its size fields are overwritten,
	 * and rows are copied using the sheet's width as the stride. For player frame i, pixel (x, y)
	 * comes from offset + y * owidth + i * 12 + x.
	 */
	public byte[] chopOutImage(byte[] fromgfx, int sx, int sy, int width, int height)
	{
		// Computes (b0 << 8) | (b1 + 2), the header length in bytes, which is also where the
		// pixels begin.
		int offset = (((fromgfx[0] & 0xFF) << 8) | ((fromgfx[1] & 0xFF) + 2));
		byte[] data = new byte[offset + (width * height)];
		System.arraycopy(fromgfx, 0, data, 0, offset);
		data[2] = (byte) ((width >> 8) & 0xff);
		data[3] = (byte) (width & 0xff);
		data[4] = (byte) ((height >> 8) & 0xff);
		data[5] = (byte) (height & 0xff);
		int owidth = ((fromgfx[2] & 0xFF) << 8) | (fromgfx[3] & 0xFF);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[offset + (y * width) + x] = fromgfx[offset + ((sy + y) * owidth) + (sx + x)];
		return (data);
	}
	
	/**
	 * Builds an indexed PNG in memory from a chopOutImage buffer and decodes it with
	 * Image.createImage. The chunks are: a header chunk from the size and byte 6, a palette of
	 * gfx[7] RGB entries taken from byte 8, an optional one-byte chunk when bit 7 of byte 6 is
	 * set, the pixels as one uncompressed zlib stored block, and a fixed end chunk. Each chunk CRC
	 * is computed over the bytes written so far, starting from crcStart.
	 */
	private Image createPNG(byte[] gfx) throws Exception
	{
		int width = ((gfx[2] & 0xFF) << 8) | (gfx[3] & 0xFF);
		int height = ((gfx[4] & 0xFF) << 8) | (gfx[5] & 0xFF);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// PNG Header
		dos.write(new byte[] { -119, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa, 0x0, 0x0, 0x0, 0xd, 0x49, 0x48, 0x44, 0x52 });
		dos.writeInt(width);
		dos.writeInt(height);
		// Bit depth comes from bits 3..6 of gfx[6] and colour type from bits 0..2, followed by
		// compression, filter and interlace, all 0.
		dos.write(new byte[] { (byte) ((gfx[6] >> 3) & 0xF), (byte) (gfx[6] & 7), 0x0, 0x0, 0x0 });

		// Each CRC covers crcStart up to the current end of the stream. 12 skips the 8-byte
		// signature and the 4-byte IHDR length, so the CRC covers the type and the data.
		int crcStart = 12;
		dos.writeInt(crc(baos.toByteArray(), crcStart)); // CRC

		crcStart += 25;
		// PLTE Header
		dos.writeInt(gfx[7] * 3);
		// The palette is 3 bytes per colour. gfx[7] is a signed byte, so the colour count must
		// stay below 128.
		dos.write(new byte[] { 0x50, 0x4c, 0x54, 0x45 });

		// Get Palette
		dos.write(gfx, 8, gfx[7] * 3);

		// Get CRC
		dos.writeInt(crc(baos.toByteArray(), crcStart));

		// Skips the PLTE type, the palette, its CRC and the next chunk's length: 4 + 3n + 4 + 4.
		// pixelStart is where pixels start, so the sheet header must be exactly 8 + 3n bytes. With
		// 16 colours, pixels start at 56.
		crcStart += 12 + (gfx[7] * 3);
		int pixelStart = 8 + (gfx[7] * 3);
		if ((gfx[6] & 0x80) > 0)
		{
			dos.writeInt(1); // Data Length
			dos.write(new byte[] { 0x74, 0x52, 0x4e, 0x53 });
			dos.writeByte(0);
			dos.writeInt(crc(baos.toByteArray(), crcStart)); // CRC
			crcStart += 13;
		}

		// IMAGE DATA
		int len = (height * width) + height;
		// len is one 0 filter byte per row plus width one-byte pixels per row; for a 12x24 frame
		// that is 24 * 12 + 24 = 312. The array adds 2 zlib header bytes, 5 stored-block header
		// bytes (the final-block flag, then LEN little-endian and its one's complement) and a
		// 4-byte Adler-32. LEN has two bytes, so len must stay below 65536.
		byte[] idat = new byte[11 + len];
		idat[0] = 0x78;
		idat[1] = (byte) 0xda;
		idat[2] = 1;
		idat[3] = (byte) (len & 0xff);
		idat[4] = (byte) ((len >> 8) & 0xff);
		idat[5] = (byte) ((len ^ 0xff) & 0xff);
		idat[6] = (byte) (((len >> 8) ^ 0xff) & 0xff);

		// Row i lands at 8 + i * (width + 1). Index 7 + i * (width + 1) is its filter byte, which
		// array initialisation leaves at 0.
		for (int i = 0; i < height; i++)
			System.arraycopy(gfx, pixelStart + (i * width), idat, 8 + (i * (width + 1)), width);

		// Adler-32 over the uncompressed data only, from index 7 up to the checksum: s sums the
		// bytes and b sums the running s, both modulo 65521.
		int s = 1;
		int b = 0;
		for (int i = 7; i < idat.length - 4; i++)
		{
			s = (s + (idat[i] & 0xff)) % 65521;
			b = (b + s) % 65521;
		}

		int checksum = (b << 16) + s;
		idat[idat.length - 4] = (byte) ((checksum >> 24) & 0xff);
		idat[idat.length - 3] = (byte) ((checksum >> 16) & 0xff);
		idat[idat.length - 2] = (byte) ((checksum >> 8) & 0xff);
		idat[idat.length - 1] = (byte) (checksum & 0xff);

		dos.writeInt(idat.length);
		dos.write(new byte[] { 0x49, 0x44, 0x41, 0x54 });
		dos.write(idat);

		// Closes the pixel chunk with its CRC, then appends a zero-length end chunk with its fixed
		// CRC.
		dos.writeInt(crc(baos.toByteArray(), crcStart));
		dos.write(new byte[] { 0x0, 0x0, 0x0, 0x0, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82 });
		byte[] pngimg = baos.toByteArray();
		dos.close();
		return (Image.createImage(pngimg, 0, pngimg.length));
	}

	/**
	 * Computes a standard CRC-32 (reflected polynomial 0xedb88320, initial and final value all
	 * ones) over s from offset to the end. The result is returned as the low 32 bits in an int,
	 * which is what PNG chunk CRCs need.
	 */
	public int crc(byte[] s, int offset)
	{
		if (crcTable == null)
		{
			crcTable = new long[256];
			long c = 0;
			for (int n = 0; n < 256; n++)
			{
				c = n;
				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) == 1)
						c = (0xedb88320L ^ (c >> 1));
					else
						c >>= 1;
				}
				crcTable[n] = c;
			}
		}
		long crc = 0xffffffffL;
		// Masking with 0xff makes the sign extension of the byte harmless. crc stays within 32
		// bits, so the long shift brings in zeros.
		for (int i = offset; i < s.length; i++)
			crc = crcTable[(int) ((crc ^ s[i]) & 0xff)] ^ (crc >> 8);
		return ((int) (crc ^ 0xffffffffL));
	}

	/**
	 * Reads a big-endian short length, then that many bytes of tone data; returns null on any read
	 * failure.
	 */
	public byte[] loadSound(String resname)
	{
		try
		{
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resname));
			byte[] data = new byte[input.readShort()];
			for (int i = 0; i < data.length; i++)
				data[i] = input.readByte();

			input.close();
			return (data);
		}
		catch (Exception e)
		{
		}
		return (null);
	}

	/**
	 * Stores the sequence as int[][] { {type}, keys }, the form getCheat reads.
	 */
	public void addCheatSequence(int type, int[] chars)
	{
		cheatSequences.addElement(new int[][] { {type}, chars});
	}

	/**
	 * Appends the key to the recent-key history and compares each registered sequence with the
	 * history from its oldest entry. A match clears the history and returns the sequence type;
	 * otherwise the result is -1. The history is capped at maxCheatLength keys by dropping the
	 * oldest after the check, so a 5-key sequence matches only when the last five keys arrive in
	 * order.
	 */
	protected int getCheat(int key)
	{
		int thetype = -1;
		keyHistory.addElement(new Integer(key));
		Integer[] history = new Integer[keyHistory.size()];
		keyHistory.copyInto(history);
		for (int j = 0; j < cheatSequences.size(); j++)
		{
			int[][] sequence = (int[][]) cheatSequences.elementAt(j);
			if (sequence[1].length <= history.length)
			{
				thetype = sequence[0][0];
				for (int i = 0; i < sequence[1].length; i++)
					if (sequence[1][i] != history[i].intValue())
						thetype = -1;

				if (thetype != -1)
				{
					keyHistory.removeAllElements();
					j = cheatSequences.size();
				}
			}
		}
		if (keyHistory.size() >= maxCheatLength)
			keyHistory.removeElementAt(0);

		return (thetype);
	}

	/**
	 * Reads every screen of the level resource into map, movedirections, backimages, frontimages
	 * and monsterdata. The old arrays are dropped first so that both sets are not held in memory
	 * at once. Each screen is stored as an int that is skipped, four exit bytes, 70 map bytes row
	 * by row, then counted lists of background images, foreground images and monsters. Read errors
	 * are swallowed, which leaves the arrays partly filled.
	 */
	private void loadLevel(Gauge progressBar)
	{
		try
		{
			map = null;
			backimages = null;
			frontimages = null;
			movedirections = null;
			monsterdata = null;
			System.gc();

			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/level"));
			short imageX, imageY, imageTile, count;
			
			int totallevels = input.readInt();
			
			map = new byte[totallevels][7][10];
			backimages = new int[totallevels][];
			frontimages = new int[totallevels][];
			movedirections = new byte[totallevels][4];
			monsterdata = new byte[totallevels][];
			for (int i = 0; i < totallevels; i++)
			{
				// Brick type, not used
				input.readInt();
				for (int d = 0; d < 4; d++)
					movedirections[i][d] = input.readByte();
				for (int y = 0; y < 7; y++)
				{
					for (int x = 0; x < 10; x++)
					{
						map[i][y][x] = input.readByte();
						// Codes 1, 3 and 6 become -1, -2 and -3, so every blocking code is
						// negative and the movement tests only need < 0. -2 is also the value the
						// door code searches for, and DrawBackGround draws -2 and -3 with static
						// tiles 0 and 3.
						if (map[i][y][x] == 1)
							map[i][y][x] = -1;
						else if (map[i][y][x] == 3)
							map[i][y][x] = -2;
						else if (map[i][y][x] == 6)
							map[i][y][x] = -3;
					}
				}
				
				count = input.readShort();
				// Stored as (tile, x, y), although the file gives x, y, tile.
				backimages[i] = new int[count * 3];
				for (int v = 0; v < count; v++)
				{
					imageX = input.readShort();
					imageY = input.readShort();
					imageTile = input.readShort();
					backimages[i][v * 3] = imageTile;
					backimages[i][v * 3 + 1] = imageX;
					backimages[i][v * 3 + 2] = imageY;
				}
				
				count = input.readShort();
				frontimages[i] = new int[count * 3];
				for (int v = 0; v < count; v++)
				{
					frontimages[i][v * 3 + 1] = input.readShort();
					frontimages[i][v * 3 + 2] = input.readShort();
					frontimages[i][v * 3] = input.readShort();
				}
				
				count = input.readShort();
				monsterdata[i] = new byte[count * 3];
				for (int v = 0; v < count; v++)
				{
					monsterdata[i][v * 3] = input.readByte();
					monsterdata[i][v * 3 + 1] = input.readByte();
					monsterdata[i][v * 3 + 2] = input.readByte();
				}
			}

			input.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts a fresh game on screen 0. It creates the backbuffer on first use, resets the player,
	 * lives, score and time bonus, and reloads the level so earlier removals are undone. loadLevel
	 * must run before DrawBackGround and SetupMonsters, because both read the level arrays for
	 * UserScreen.
	 */
	public void startGame(int val, Gauge progressBar)
	{
		endScreen = null;
		System.gc();
		if (backbuffer == null)
		{
			backbuffer = Image.createImage(120, 84);
			backsurface = backbuffer.getGraphics();
			OffsetX = (getWidth() - backbuffer.getWidth()) / 2;
			OffsetY = (getHeight() - backbuffer.getHeight()) / 2;
		}
		UserDirection = 0;
		Jumping = 0;
		Falling = 0;
		BeenHit = 0;
		Hitting = 0;
		UserFrame = 0;
		levelStatus.removeAllElements();
		Lives = 5;
		paused = false;
		// Column 8, row 4 of screen 0.
		UserX = 96;
		UserY = 4 * 12;
		PrevUX = UserX;
		PrevUY = UserY;
		Invulnerable = false;
		UserStarsCollected = 0;
		ScrollText = -1;
		GameOver = 0;
		UserScreen = 0;
		score = 0;
		TimeBonus = 5000;
		loadLevel(progressBar);
		UserHealth = 5;
		CarryingKey = false;
		DamagingHit = false;
		ScoreString = ExtendString(score + "", 4);
		DrawBackGround();
		SetupMonsters();
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}

	public void nextLevel(Gauge progressBar)
	{
	}

	/**
	 * Serialises the player state, every removed map cell in levelStatus and the raw monster
	 * records. The write order is the format: loadGame reads the same fields in the same order, so
	 * the two methods must change together. Returns null if writing fails.
	 */
	public byte[] saveGame(Gauge progressBar)
	{
		try
		{
			// Save user x and y
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(UserStarsCollected);
			dos.writeInt(TimeBonus);
			// Written as a byte, so the screen, health, lives and counters must fit in -128..127.
			dos.writeByte(UserScreen);
			dos.writeInt(UserX);
			dos.writeInt(UserY);
			dos.writeByte(UserHealth);
			dos.writeByte(Lives);
			dos.writeByte(Jumping);
			dos.writeByte(Falling);
			dos.writeByte(BeenHit);
			dos.writeByte(Hitting);
			dos.writeBoolean(CarryingKey);
			dos.writeBoolean(DamagingHit);
			dos.writeInt(score);
			dos.writeByte(UserDirection);
			dos.writeInt(PrevUX);
			dos.writeInt(PrevUY);
			dos.writeInt(PrevS);
			dos.writeShort(levelStatus.size());
			for (int i = 0; i < levelStatus.size(); i++)
			{
				byte[] cell = (byte[]) levelStatus.elementAt(i);
				dos.writeByte(cell[0]);
				dos.writeByte(cell[1]);
				dos.writeByte(cell[2]);
			}

			dos.writeShort(ActiveMonsters.size());
			for (int i = 0; i < ActiveMonsters.size(); i++)
				dos.write((byte[]) ActiveMonsters.elementAt(i));

			os.flush();
			os.close();
			return (os.toByteArray());
		}
		catch (Exception e)
		{
		}
		return (null);
	}

	/**
	 * Restores a saveGame buffer. The level is reloaded from the resource, and each saved cell in
	 * levelStatus is set back to 0, which rebuilds the map without storing it. Monsters come from
	 * their saved records rather than from SetupMonsters, so dead or moved monsters stay as they
	 * were saved. Read errors are printed and leave the state partly loaded.
	 */
	public void loadGame(byte[] data, Gauge progressBar)
	{
		endScreen = null;
		System.gc();
		if (backbuffer == null)
		{
			backbuffer = Image.createImage(120, 84);
			backsurface = backbuffer.getGraphics();
			OffsetX = (getWidth() - backbuffer.getWidth()) / 2;
			OffsetY = (getHeight() - backbuffer.getHeight()) / 2;
		}
		levelStatus.removeAllElements();
		ActiveMonsters.removeAllElements();
		Invulnerable = false;
		ScrollText = -1;
		GameOver = 0;
		loadLevel(progressBar);
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Load user x and y
			UserStarsCollected = dis.readInt();
			TimeBonus = dis.readInt();
			UserScreen = dis.readByte();
			UserX = dis.readInt();
			UserY = dis.readInt();
			UserHealth = dis.readByte();
			Lives = dis.readByte();
			Jumping = dis.readByte();
			Falling = dis.readByte();
			BeenHit = dis.readByte();
			Hitting = dis.readByte();
			CarryingKey = dis.readBoolean();
			DamagingHit = dis.readBoolean();
			score = dis.readInt();
			UserDirection = dis.readByte();
			paused = false;
			PrevUX = dis.readInt();
			PrevUY = dis.readInt();
			PrevS = dis.readInt();
			ScoreString = ExtendString(score + "", 4);
			short chunks = dis.readShort();
			for (int i = 0; i < chunks; i++)
			{
				byte[] cell = new byte[3];
				cell[0] = dis.readByte();
				cell[1] = dis.readByte();
				cell[2] = dis.readByte();
				levelStatus.addElement(cell);
				map[cell[0]][cell[1]][cell[2]] = 0;
			}

			short totalmonsters = dis.readShort();

			for (int i = 0; i < totalmonsters; i++)
			{
				byte[] monster = new byte[7];
				dis.read(monster, 0, monster.length);
				ActiveMonsters.addElement(monster);
			}
			DrawBackGround();
			dis.close();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}

	/**
	 * On the first show, pads the end text once. It then places the status bar by soft-key side
	 * and starts a game thread if none is running. FirstMove is cleared so that this thread waits
	 * for a key press.
	 */
	protected void showNotify()
	{
		if (!EndTextSetup)
		{
			// langT[6] is the number of characters per second; for example, 10 gives 100 ms per
			// scroll step.
			TextSleepTimer = 1000 / Integer.parseInt(langT[6]);
			Font f = getFont(langA[1]);
			// Characters visible at once equal one and a half screen widths measured in space
			// widths; with a 128-pixel screen and 4-pixel spaces that is 48.
			TextDisplayLength = (getWidth() / f.stringWidth(" ")) * 3 / 2;

			// Half a screen of spaces goes on each side (16 in that example), so the text scrolls
			// in from blank and out to blank.
			int totalspaces = (getWidth() / 2) / (f.stringWidth(" "));
			for (int i = 0; i < totalspaces; i++)
				langT[1] = " " + langT[1] + " ";

			EndTextSetup = true;
			System.gc();
		}

		// -6 puts the options image at the left and the status group at width - 61; -7 swaps them.
		if (KEY_OPTIONS == -6)
		{
			StatusBarOffset = (getWidth() - 61);
			OptionsLocation = 0;
		}
		else if (KEY_OPTIONS == -7)
		{
			StatusBarOffset = 0;
			OptionsLocation = ((getWidth() - 32));
		}
		FirstMove = false;
		if (GameThread == null || GameThread.DieNow)
			GameThread = new EnvironmentThread(this);
	}

	protected void hideNotify()
	{
		if (GameThread != null)
			GameThread.DieNow = true;
	}

	/**
	 * Routes keys by state. Keys are ignored while losing (1) or while showing the final score
	 * (4). In state 2 a key starts the scroll early, in state 3 any key advances to state 4, the
	 * options key opens the menu, and while paused keys go to cheat matching. Otherwise a key only
	 * sets KeyPressed, and only when the player is neither knocked back nor attacking, so an
	 * action cannot change mid-hit.
	 */
	protected void keyPressed(int keyCode)
	{
		if (GameOver == 1 || GameOver == 4)
			return;

		if (GameOver == 2)
		{
			if (ScrollText < 0)
				UnifiedMethod(10, null);
			return;
		}
		else if (GameOver == 3)
		{
			UnifiedMethod(102, null);
			return;
		}
		else if (keyCode == KEY_OPTIONS)
		{
			commandListener.commandAction(DISPLAY_MENU, this);
			return;
		}
		else if (paused)
		{
			int val = getCheat(keyCode);
			if (val == 0)
				Lives = 9;
			else if (val == 1)
				UserHealth = 5;
			else if (val == 2)
				Invulnerable = true;
			else if (val == 3)
				CarryingKey = true;
			else if (val == 4)
			{
				UserX = 5 * 12;
				UserY = 12;
				PrevUX = UserX;
				PrevUY = UserY;
				UserScreen = 31;
				DrawBackGround();
				SetupMonsters();
			}
			UnifiedMethod(-1, null);
			return;
		}

		// Releases the game thread's wait for the first key.
		FirstMove = true;
		int gAction = getGameAction(keyCode);

		if (BeenHit == 0 && Hitting == 0)
		{
			if (gAction == LEFT || keyCode == KEY_NUM4)
				KeyPressed = 3;
			else if (gAction == UP || keyCode == KEY_NUM2)
				KeyPressed = 0;
			else if (gAction == RIGHT || keyCode == KEY_NUM6)
				KeyPressed = 1;
			else if (gAction == DOWN || keyCode == KEY_NUM8)
				KeyPressed = 2;
			else if (gAction == FIRE || keyCode == KEY_NUM5)
				KeyPressed = 4;
			else if (keyCode == KEY_NUM1)
				KeyPressed = 6;
		}
	}

	/**
	 * Any release clears the held action, even if another key is still down.
	 */
	protected void keyReleased(int keyCode)
	{
		KeyPressed = -1;
	}

	/**
	 * The one synchronized entry point for a step of game logic, selected by code, so the key
	 * handler and the game thread never update state at once. -1 repaints; 2 applies the held
	 * action; 3 advances attack and knockback; 4 moves to an adjacent screen at an edge; 5 moves
	 * and animates monsters; 6 resolves monster hits; 7 handles pickups and the level end; 10
	 * restarts a stopped thread; 101 reports that the game ended; 102 advances GameOver and starts
	 * a thread for the new state.
	 */
	public synchronized void UnifiedMethod(int code, Object data)
	{
		if (code == -1)
			repaint();

		if (code == 10)
		{
			if (GameThread.DieNow)
				GameThread = new EnvironmentThread(this);
		}
		else if (code == 2)
		{	
			if (KeyPressed == 6) // Open Door
			{
				// Doors open only when the player has a key and the sprite is aligned to a column,
				// so UserX / 12 names the single column it stands in. Only the row of the sprite's
				// top is checked.
				if (CarryingKey && UserX % 12 == 0)
				{
					int yp = UserY / 12;
					int xp = UserX / 12;
					
					// Test direction required to find out.
					if (TestGrid(xp - 1, yp) == -2 || TestGrid(xp + 1, yp) == -2)
					{
						Vector doors = new Vector();
						
						// Grab the direction it is in.
						int doorx = xp;
						if (TestGrid(xp - 1, yp) == -2)
						{
							doors.addElement(new int[] { xp - 1, yp });
							doorx--;
						}
						else
						{
							doors.addElement(new int[] { xp + 1, yp });
							doorx++;	
						}
						// Scan for all the doors and add them in
						TestForDoor(doorx, yp, -1, -1, doors);
						
						// Well actually delete them from the image
						for (int d = 0; d < doors.size(); d++)
						{
							int door[] = (int[]) doors.elementAt(d);
							// Each opened cell is recorded in levelStatus so that loadGame can
							// clear it again after reloading the level.
							map[UserScreen][door[1]][door[0]] = 0;
							levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) door[1], (byte) door[0] });	
						}
						vibrate(50, 500);
						DrawBackGround();
						CarryingKey = false;
						return;
					}
				}
			}
			else
			{	
				if (KeyPressed == 4) // Flame!
				{
					if (Hitting == 0)
					{
						Hitting = 6;
						DamagingHit = true;
					}
				}
				else if (KeyPressed == 1) // Moving Right
				{
					// Moves 4 pixels per tick, then undoes the step if any right-side point (top,
					// middle or bottom) is blocked. The middle point matters because the 24-pixel
					// sprite can touch three rows.
					UserX += 4;
					UserDirection = 1;
					if (TestTR(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0 || TestMR(UserX, UserY) < 0)
						UserX -= 4;
				}
				else if (KeyPressed == 3) // Moving Left
				{
					UserX -= 4;
					UserDirection = 0;
					if ((TestTL(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestML(UserX, UserY) < 0))
						UserX += 4;
				}
				else if (KeyPressed == 0) // Moving Up
				{
					UserY -= 4;
					// When the sprite is aligned, x + 11 lies in the same column as x, so the left
					// test covers both; for example, UserX = 24 tests column 2 either way.
					if (UserX % 12 == 0)
					{
						if (TestTL(UserX, UserY) < 0)
							UserY += 4;
					}
					else
					{
						if (TestTL(UserX, UserY) < 0 || TestTR(UserX, UserY) < 0)
							UserY += 4;
					}
				}
				else if (KeyPressed == 2) // Moving Down
				{	
					UserY += 4;
					if (UserX % 12 == 0)
					{
						if (TestBL(UserX, UserY) < 0)
							UserY -= 4;
					}
					else
					{
						if (TestBL(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0)
							UserY -= 4;
					}
				}
			}
		}
		else if (code == 3)
		{
			// User Character
			if (Hitting != 0)
				Hitting--;
			else if (BeenHit != 0)
			{
				// Knockback moves the player by BeenHit pixels and steps its size one toward 0, so
				// a hit of 7 carries the player 7+6+...+1 = 28 pixels unless a wall stops it.
				UserX += BeenHit;
				int xp = UserX % 12;
				// On hitting a wall, the player snaps to the nearest column boundary on the side
				// away from the wall.
				if (BeenHit < 0)
				{
					if (TestTL(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestML(UserX, UserY) < 0)
						UserX += (12 - xp);
					BeenHit++;
				}
				else
				{
					if (TestTR(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0 || TestMR(UserX, UserY) < 0)
						UserX -= xp;
					BeenHit--;
				}
			}
		}
		else if (code == 4)
		{
			// Screen Adjust
			if (UserY > 81)
			{
				// Leaving through the bottom enters the screen below, at its top. Each exit loads
				// the new screen's background and monsters and records the entry point as the
				// respawn position.
				UserY = 0;
				UserScreen = movedirections[UserScreen][1];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			}
			else if (UserY < -16)
			{
				UserY = 72;
				UserScreen = movedirections[UserScreen][0];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			}
			else if (UserX < -10)
			{
				// Leaving through the left puts the player near the right edge, and
				// modifyForBeingHit shifts any knockback still in progress.
				UserX = 116;
				modifyForBeingHit(0);
				UserScreen = movedirections[UserScreen][2];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			}
			else if (UserX > 118)
			{
				UserX = -8;
				modifyForBeingHit(1);
				UserScreen = movedirections[UserScreen][3];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			}
		}
		else if (code == 5)
		{
			// Monster Movement & Animation
			for (int i = 0; i < ActiveMonsters.size(); i++)
			{
				byte[] monster = (byte[]) ActiveMonsters.elementAt(i);

				boolean move = false;
				// Hit points at or below 0 mean the monster is dying. The counter runs 0, -1 ...
				// -8 over nine ticks while paint picks death frames, and the record is removed
				// with a scream once it passes -7. The i-- after removal stops the loop from
				// skipping the next record.
				if (monster[5] <= 0)
				{
					if (monster[5] < -7)
					{
						playSound(Sounds[2]);
						ActiveMonsters.removeElementAt(i);
						i--;
					}
					else
					{
						monster[5]--;
					}
				}
				else
				{
					move = true;
					// Direction 0 walks left by speed pixels and direction 1 walks right. Reaching
					// x < 0 or x > 118 undoes the step and turns the monster round.
					if (monster[3] == 0)
					{
						monster[1] -= monster[6];
						if (monster[1] < 0)
						{
							monster[1] += monster[6];
							monster[3] = 1;
						}
					}
					else
					{
						monster[1] += monster[6];
						if (monster[1] > 118)
						{
							monster[1] -= monster[6];
							monster[3] = 0;
						}
					}
				}

				if (move)
				{
					if (monster[4] == 0)
						monster[4] = 1;
					else
						monster[4] = 0;
				}
			}
		}
		else if (code == 6)
		{
			// Monster Collisions with Player
			for (int i = 0; i < ActiveMonsters.size(); i++)
			{
				byte[] monster = (byte[]) ActiveMonsters.elementAt(i);
				// The attack hurts only in the last four steps of Hitting (4..1), which is when
				// paint shows the flame. A monster outside the flame's reach still gets the
				// contact test.
				if (Hitting != 0 && DamagingHit && Hitting < 5)
				{
					if (UserDirection == 0) // Going Left
					{
						if (monster[5] > 0)
						{
							int diff = UserY - monster[2];
							// Facing left, the flame reaches monsters with x from UserX - 48 to
							// UserX - 13; for example, UserX = 60 hits x = 12..47. Vertical
							// overlap needs UserY minus the monster's y to be between -22 and 10.
							if (diff < 11 && diff > -23 && monster[1] <= UserX - 13 && monster[1] + 24 >= UserX - 24)
								monster[5]--;
							else
								TestMonster(monster);
						}
					}
					else
					{
						if (monster[5] > 0)
						{
							int diff = UserY - monster[2];
							// Facing right, the flame reaches monsters with x from UserX + 1 to
							// UserX + 36.
							if (diff < 11 && diff > -23 && monster[1] <= UserX + 12 + 24 && monster[1] + 24 >= UserX + 12 + 13)
								monster[5]--;
							else
								TestMonster(monster);
						}
					}
				}
				else
				{
					if (monster[5] > 0)
						TestMonster(monster);
				}
			}
		}
		else if (code == 7)
		{
			// Collision Detection with Player and Environment
			int BLo = 5, BRo = 5, TLo = 5, TRo = 5, MLo = 5, MRo = 5, ModO = UserX % 12;
			// Samples the six body points once; pickups are resolved from these values, so at most
			// one pickup branch runs per tick.
			BLo = TestBL(UserX, UserY);
			BRo = TestBR(UserX, UserY);
			TLo = TestTL(UserX, UserY);
			TRo = TestTR(UserX, UserY);
			MLo = TestML(UserX, UserY);
			MRo = TestMR(UserX, UserY);

			// When the sprite is aligned to a column, only the left-side points are checked, since
			// the right-side ones name the same cells.
			if (ModO == 0)
			{
				if (BLo == 4 || TLo == 4)
				{
					// GetStar
					score += 10;
					ScoreString = ExtendString(score + "", 4);
					int xp = UserX / 12;
					int yp = 0;
					if (BLo == 4)
						yp = (UserY + 23) / 12;
					else
						yp = UserY / 12;
					
					map[UserScreen][yp][xp] = 0;
					levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
					playSound(Sounds[1]);
					DrawBackGround();
				}
				else if (BLo == 5 || TLo == 5 || MLo == 5)
				{
					// While a key is carried, code-5 cells are left in place and not counted.
					if (!CarryingKey)
					{
						score += 10;
						ScoreString = ExtendString(score + "", 4);
						int xp = UserX / 12;
						int yp = 0;
						if (BLo == 5)
							yp = (UserY + 23) / 12;
						else if (MLo == 5)
							yp = (UserY + 11) / 12;
						else
							yp = UserY / 12;
						map[UserScreen][yp][xp] = 0;
						levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
						playSound(Sounds[1]);
						DrawBackGround();
						// Every sixth counted pickup turns into a key and restarts the count.
						UserStarsCollected++;

						// If enough stars collected
						if (UserStarsCollected == 6)
						{
							UserStarsCollected = 0;
							CarryingKey = true; // Give user a key.
						}
					}
				}
				else if (TLo == 7)
				{
					// Ends the level and adds the remaining TimeBonus to the score; the game
					// thread sees state 2 right after this tick's steps.
					GameOver = 2;
					score += TimeBonus;
				}
			}
			else
			{
				if (BLo == 4 || TLo == 4)
				{
					score += 10;
					ScoreString = ExtendString(score + "", 4);
					int xp = UserX / 12;
					int yp = 0;
					if (BLo == 4)
						yp = (UserY + 23) / 12;
					else
						yp = UserY / 12;
					map[UserScreen][yp][xp] = 0;
					levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
					playSound(Sounds[1]);
					DrawBackGround();
				}
				else if (BRo == 4 || TRo == 4)
				{
					// Get Star
					score += 10;
					ScoreString = ExtendString(score + "", 4);
					// Right-side points lie in column (UserX + 11) / 12.
					int xp = (UserX + 11) / 12;
					int yp = 0;
					if (BRo == 4)
						yp = (UserY + 23) / 12;
					else
						yp = UserY / 12;
					map[UserScreen][yp][xp] = 0;
					levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
					playSound(Sounds[1]);
					DrawBackGround();
				}
				else if (BLo == 5 || TLo == 5 || MLo == 5)
				{
					if (CarryingKey == false)
					{
						score += 10;
						ScoreString = ExtendString(score + "", 4);
						int xp = UserX / 12;
						int yp = 0;
						if (BLo == 5)
							yp = (UserY + 23) / 12;
						else if (MLo == 5)
							yp = (UserY + 11) / 12;
						else
							yp = UserY / 12;
						map[UserScreen][yp][xp] = 0;
						levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
						playSound(Sounds[1]);
						DrawBackGround();
						UserStarsCollected++;
						if (UserStarsCollected == 6)
						{
							UserStarsCollected = 0;
							CarryingKey = true;
						}
					}
				}
				else if (BRo == 5 || TRo == 5 || MRo == 5)
				{
					if (CarryingKey == false)
					{
						score += 10;
						ScoreString = ExtendString(score + "", 4);
						int xp = (UserX + 11) / 12;
						int yp = 0;
						if (BRo == 5)
							yp = (UserY + 23) / 12;
						else if (MRo == 5)
							yp = (UserY + 11) / 12;
						else
							yp = UserY / 12;
						map[UserScreen][yp][xp] = 0;
						levelStatus.addElement(new byte[] { (byte) UserScreen, (byte) yp, (byte) xp });
						playSound(Sounds[1]);
						DrawBackGround();
						UserStarsCollected++;
						if (UserStarsCollected == 6)
						{
							UserStarsCollected = 0;
							CarryingKey = true;
						}
					}
				}
				else if (TLo == 7 || TRo == 7)
				{
					GameOver = 2;
					score += TimeBonus;
				}
			}
		}
		else if (code == 101)
		{
			commandListener.commandAction(GAME_ENDED, this);
		}
		else if (code == 102)
		{
			// Moves from state 3 to state 4; the new thread shows the bonus screen and then ends
			// the game.
			GameOver++;
			GameThread.DieNow = true;
			GameThread = new EnvironmentThread(this);
		}
	}

	/**
	 * Applied when knockback carries the player through a side exit, indexed by the remaining
	 * knockback 0..7. side is 0 when leaving left and 1 when leaving right.
	 */
	private void modifyForBeingHit(int side)
	{
		if (BeenHit != 0)
			UserX += HSOffset[side][Math.abs(BeenHit)];
	}

	private void TestMonster(byte[] monster)
	{
		// Tests overlap of the 12x24 player box with the 24x12 monster box, inclusive at the
		// edges.
		if (UserY + 23 >= monster[2] && UserY <= monster[2] + 11)
		{
			// Horizontal Collision Checking
			if (UserX <= monster[1] + 24 && UserX + 12 >= monster[1])
			{
				// Hurt User - UserY, UserX
				if (UserX < monster[1])
					BeenHit = -7;
				else
					BeenHit = 7;
				// Knockback of 7 goes away from the monster. Held input and the attack are
				// cancelled, and the monster also loses a hit point.
				KeyPressed = -1;
				Jumping = 0;
				Falling = 0;
				Hitting = 0;
				monster[5]--;
				ReduceUserHealth();
			}
		}
	}
	
	/**
	 * Collects door cells 4-connected to (doorX, doorY) and appends them to doors depth first. It
	 * skips only the cell it came from (fromX, fromY); -1, -1 means there is no previous cell.
	 */
	private void TestForDoor(int doorX, int doorY, int fromX, int fromY, Vector doors)
	{
		// Neighbours are collected before recursing. Each branch is gathered in its own vector and
		// then appended, so doors lists cells in depth-first order.
		Vector neighbours = new Vector();	
		for (int i = 0; i < 4; i++)
		{
			int x = doorX+ScanDoor[i][0];
			int y = doorY+ScanDoor[i][1];
			if ((x != fromX || y != fromY) && TestGrid(x, y) == -2)
				neighbours.addElement(new int[] {x, y});
		}
		
		for (int v = 0; v < neighbours.size(); v++)
		{
			int[] next = (int[]) neighbours.elementAt(v);
			Vector branch = new Vector();
			branch.addElement(next);
			TestForDoor(next[0], next[1], doorX, doorY, branch);
			for (int i = 0; i < branch.size(); i++)
				doors.addElement(branch.elementAt(i));
		}
	}

	/**
	 * Takes one health point. At 0 a life is lost: with lives left, the player returns to the
	 * screen's entry point with full health, and a replacement thread waits again for a key press.
	 * With no lives left, GameOver becomes 1 and a new thread shows the loss and ends the game.
	 */
	private void ReduceUserHealth()
	{
		if (Invulnerable)
			return;

		UserHealth--;
		if (UserHealth == 0)
		{
			Lives--;
			if (Lives == 0)
			{
				vibrate(50, 500);
				GameThread.DieNow = true;
				GameOver = 1;
				GameThread = new EnvironmentThread(this);
			}
			else
			{
				// Reset health, reset user co-ordinates and resume game.
				UserX = PrevUX;
				UserY = PrevUY;
				UserHealth = 5;
				DamagingHit = false;
				BeenHit = 0;
				DrawBackGround();
				SetupMonsters();
				FirstMove = false;
				GameThread.DieNow = true;
				GameThread = new EnvironmentThread(this);
			}
		}
	}

	/**
	 * Rounds a non-negative UserY down to a multiple of 4; for example, 50 becomes 48.
	 */
	private void LockToGrid()
	{
		if (UserY % 4 != 0)
			UserY -= UserY % 4;
	}

	/**
	 * Returns the map value of a cell on the current screen. Any cell off the 10x7 grid reads as 0
	 * (free), so the player can walk off an edge and trigger a screen change.
	 */
	private int TestGrid(int x, int y)
	{
		if (x > -1 && x < 10 && y > -1 && y < 7)
			return (map[UserScreen][y][x]);

		return (0);
	}

	/**
	 * Returns the cell just below the feet (y + 24) at the left edge; TestBBR does the same at x +
	 * 11.
	 */
	private int TestBBL(int x, int y)
	{
		int xp = x / 12;
		int yp = (y + 24) / 12;

		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestBBR(int x, int y)
	{
		int xp = (x + 11) / 12;
		int yp = (y + 24) / 12;

		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	/**
	 * The six Test methods read the cell under one point of the 12x24 sprite: x or x + 11 across,
	 * and y, y + 11 or y + 23 down. Integer division truncates toward zero, so x from -1 to -11
	 * maps to column 0 rather than off the grid.
	 */
	private int TestTL(int x, int y)
	{
		int xp = x / 12;
		int yp = y / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestTR(int x, int y)
	{
		int xp = (x + 11) / 12;
		int yp = y / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestBL(int x, int y)
	{
		int xp = x / 12;
		int yp = (y + 23) / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestBR(int x, int y)
	{
		int xp = (x + 11) / 12;
		int yp = (y + 23) / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestML(int x, int y)
	{
		int xp = x / 12;
		int yp = (y + 11) / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	private int TestMR(int x, int y)
	{
		int xp = (x + 11) / 12;
		int yp = (y + 11) / 12;
		if (xp > -1 && xp < 10 && yp > -1 && yp < 7)
			return (map[UserScreen][yp][xp]);

		return (0);
	}

	/**
	 * Replaces ActiveMonsters with one record per triple in monsterdata for the current screen.
	 * The type byte indexes info, which gives graphic row, starting direction, 1 hit point and a
	 * speed of 6 or 3, so types must be 0..7.
	 */
	private void SetupMonsters()
	{
		ActiveMonsters.removeAllElements();
		byte[][] info = new byte[][] { {0, 0, 1, 6}, {0, 1, 1, 6}, {1, 0, 1, 3}, {1, 1, 1, 3}, {2, 0, 1, 6}, {2, 1, 1, 6}, {2, 0, 1, 3}, {2, 1, 1, 3}};
		for (int i = 0; i < monsterdata[UserScreen].length / 3; i++)
		{
			byte data = monsterdata[UserScreen][i * 3 + 2];
			ActiveMonsters.addElement(new byte[] { info[data][0], monsterdata[UserScreen][i * 3 + 0], monsterdata[UserScreen][i * 3 + 1], info[data][1], 0, info[data][2], info[data][3] });
		}

	}

	/**
	 * Repaints backbuffer for UserScreen: a white fill, then the background images, then static
	 * tiles for map codes 3..6 (tile code - 3) and for -3 and -2. It must run whenever a cell or
	 * the screen changes, because paint only copies the buffer.
	 */
	private void DrawBackGround()
	{
		backsurface.setColor(255 << 16 | 255 << 8 | 255);
		backsurface.fillRect(0, 0, backbuffer.getWidth(), backbuffer.getHeight());

		for (int i = 0; i < backimages[UserScreen].length / 3; i++)
			backsurface.drawImage(tileset[backimages[UserScreen][i * 3]], backimages[UserScreen][i * 3 + 1], backimages[UserScreen][i * 3 + 2], Graphics.TOP | Graphics.LEFT);

		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 10; x++)
			{
				if (map[UserScreen][y][x] > 2 && map[UserScreen][y][x] < 7)
					backsurface.drawImage(statictileset[map[UserScreen][y][x] - 3], x * 12, y * 12, Graphics.TOP | Graphics.LEFT);
				else if (map[UserScreen][y][x] == -3)
					backsurface.drawImage(statictileset[3], x * 12, y * 12, Graphics.TOP | Graphics.LEFT);
				else if (map[UserScreen][y][x] == -2)
					backsurface.drawImage(statictileset[0], x * 12, y * 12, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * In states 2 to 4, draws only the end image and its text. Otherwise it copies backbuffer,
	 * draws the player, monsters and foreground tiles clipped to the play area, then draws the
	 * status bar at y = 120 without clipping, and finally any loss or pause banner.
	 */
	public void paint(Graphics g)
	{
		// Until the first key press, the whole canvas is first cleared to black, which covers any
		// area outside the play area.
		if (FirstMove == false)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (GameOver == 2 || GameOver == 3 || GameOver == 4)
		{
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(endScreen, HalfWidth, HalfHeight, Graphics.VCENTER | Graphics.HCENTER);
			if (ScrollText >= 0 && GameOver == 2)
			{
				g.setFont(getFont(langA[1]));
				g.setColor(255 << 16 | 255 << 8 | 255);
				g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);
				g.setColor(0);
				int until;
				// Shows a window of TextDisplayLength characters starting at ScrollText, cut short
				// at the end of the padded text.
				if ((ScrollText + TextDisplayLength) >= langT[1].length())
					until = langT[1].length();
				else
					until = ScrollText + TextDisplayLength;
				g.drawString(langT[1].substring(ScrollText, until), 0, 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (GameOver == 3)
			{
				g.setColor(255 << 16 | 255 << 8 | 255);
				g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);
				g.setColor(0);
				g.setFont(getFont(langA[3]));
				g.drawString(langT[3], 1, 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (GameOver == 4)
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(255 << 16 | 255 << 8 | 255);
				g.setFont(getFont(langA[4]));
				g.drawString(langT[4], HalfWidth, 5, Graphics.TOP | Graphics.HCENTER);
				g.drawString(TimeBonus + "", HalfWidth, 20, Graphics.TOP | Graphics.HCENTER);
				g.setFont(getFont(langA[5]));
				g.drawString(langT[5], HalfWidth, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawString(score + "", HalfWidth, 55, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}

		g.drawImage(backbuffer, OffsetX, OffsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(OffsetX, OffsetY, backbuffer.getWidth(), backbuffer.getHeight());
		if (Hitting != 0)
		{
			if (Hitting < 5)
				g.drawImage(Flame[UserDirection][Hitting - 1], UserX + OffsetX + FlameOffset[UserDirection], UserY + OffsetY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Player[UserDirection * 2 + 5], UserX + OffsetX, UserY + OffsetY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(Player[UserDirection * 2 + (UserFrame / 2)], UserX + OffsetX, UserY + OffsetY, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < ActiveMonsters.size(); i++)
		{
			byte[] m = (byte[]) ActiveMonsters.elementAt(i);
			// Death frames follow the countdown: -1..-2 gives frame 4, -3..-5 frame 5, and -6..-8
			// frame 6.
			if (m[5] < 0)
				g.drawImage(MonsterGraphics[m[0]][(-m[5] / 3) + 4], m[1] + OffsetX, m[2] + OffsetY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(MonsterGraphics[m[0]][(m[4]) + (m[3] * 2)], m[1] + OffsetX, m[2] + OffsetY, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < frontimages[UserScreen].length / 3; i++)
			g.drawImage(tileset[frontimages[UserScreen][i * 3]], frontimages[UserScreen][i * 3 + 1] + OffsetX, frontimages[UserScreen][i * 3 + 2] + OffsetY, Graphics.TOP | Graphics.LEFT);

		// Status Bar
		g.setColor(0);
		g.setClip(0, 0, getWidth(), getHeight());
		g.fillRect(0, 8 * 15, 8 * 16, 8);

		// Score System
		for (int i = 0; i < ScoreString.length(); i++)
			g.drawImage(Numbers[ScoreString.charAt(i) - 48], i * 5 + StatusBarOffset, 8 * 15, Graphics.TOP | Graphics.LEFT);

		// UserHealth picks both the colour and the number of 3x6 bars.
		g.setColor(HealthColours[UserHealth]);
		for (int i = 0; i < UserHealth; i++)
			g.fillRect(20 + i * 4 + StatusBarOffset, 121, 3, 6);

		g.drawImage(heart, 40 + StatusBarOffset, 8 * 15, Graphics.TOP | Graphics.LEFT);
		// Lives is drawn as a single digit, so it must stay within 0..9.
		g.drawImage(Numbers[Lives], 48 + StatusBarOffset, 8 * 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Options, OptionsLocation, 8 * 15, Graphics.TOP | Graphics.LEFT);

		if (CarryingKey)
			g.drawImage(KeyGraphic, 53 + StatusBarOffset, 8 * 15, Graphics.TOP | Graphics.LEFT);

		if (GameOver == 1)
		{
			g.setFont(getFont(langA[2]));
			drawText(g, langT[2], getWidth() / 2, getHeight() / 2);
		}
		
		if (paused)
		{
			g.setFont(getFont(langA[0]));
			drawText(g, langT[0], getWidth() / 2, getHeight() / 2);
		}
	}

	/**
	 * Draws text centred on x over an orange box sized to the text.
	 */
	public void drawText(Graphics g, String text, int x, int y)
	{
		Font f = g.getFont();
		int width = f.stringWidth(text);
		int height = f.getHeight();
		g.setColor(255 << 16 | 204 << 8 | 51);
		g.fillRect(x - (width / 2) - 1, y - 2, width + 1, height + 1);
		g.setColor(0);
		g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Left-pads text with zeros to the given length and returns longer text unchanged; for
	 * example, 25 becomes 0025 and 12345 stays 12345.
	 */
	private String ExtendString(String text, int length)
	{
		while (text.length() < length)
			text = "0" + text;

		return (text);
	}

	/**
	 * Game-loop thread that starts itself on construction. DieNow is checked once per tick, so
	 * setting it stops the loop after the current tick.
	 */
	private static class EnvironmentThread extends Thread
	{
		private final GoldenWarrior4Canvas canvas; 
		public boolean DieNow;

		public EnvironmentThread(GoldenWarrior4Canvas canvas)
		{
			this.canvas = canvas;
			DieNow = false;
			start();
		}

		/**
		 * GameOver states: 0 playing, 1 lost, 2 level complete with scrolling text, 3 text
		 * finished and waiting for a key, 4 showing the final bonus and score. Each state gets a
		 * new thread, which first waits until a key press sets FirstMove.
		 */
		public void run()
		{
			// Main Loop
			while (!canvas.FirstMove)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (Exception e)
				{
				}
			}

			// Loss state: the thread waits 6 seconds once per remaining GameOver count (a single
			// wait from state 1), then reports that the game ended.
			if (canvas.GameOver == 1)
			{
				canvas.UnifiedMethod(-1, null);
				while (canvas.GameOver > 0)
				{
					try
					{
						Thread.sleep(6000);	
					}
					catch (Exception e1)
					{
					}
					canvas.GameOver--;
				}
				DieNow = true;
				canvas.UnifiedMethod(101, null);
				return;
			}
			else if (canvas.GameOver == 2)
			{
				// Level complete: plays the tune and scrolls the end text one character per
				// TextSleepTimer, then moves to state 3 to wait for a key.
				canvas.playSound(canvas.Sounds[0]);
				canvas.ScrollText = 0;
				while (canvas.ScrollText < canvas.langT[1].length())
				{
					try
					{
						canvas.UnifiedMethod(-1, null);
						Thread.sleep(canvas.TextSleepTimer);
					}
					catch (Exception e1)
					{
					}
					canvas.ScrollText++;
				}
				DieNow = true;
				canvas.GameOver++;
				canvas.UnifiedMethod(-1, null);
				return;
			}
			else if (canvas.GameOver == 4)
			{
				try
				{
					canvas.UnifiedMethod(-1, null);
					Thread.sleep(5000);
				}
				catch (Exception e1)
				{
				}
				canvas.UnifiedMethod(101, null);
				DieNow = true;
				return;
			}
			while (true)
			{
				// Pausing ends this thread on its next tick.
				if (canvas.paused)
					DieNow = true;

				if (DieNow)
					return;

				// Each tick runs the steps in this order: input, attack and knockback, screen
				// change, monsters, monster hits, then pickups. Because the screen change runs
				// first, a new screen's monsters are already set up before the hit tests run.
				canvas.UnifiedMethod(2, null);
				canvas.UnifiedMethod(3, null);
				canvas.UnifiedMethod(4, null);
				canvas.UnifiedMethod(5, null);
				canvas.UnifiedMethod(6, null);
				canvas.UnifiedMethod(7, null);

				if (canvas.GameOver == 2)
				{
					try
					{
						// The level data is released before the end image is loaded, which frees
						// memory; nothing reads it again until the next loadLevel.
						canvas.map = null;
						canvas.backimages = null;
						canvas.frontimages = null;
						canvas.movedirections = null;
						canvas.monsterdata = null;
						System.gc();
						canvas.endScreen = Image.createImage("/end.png");
					}
					catch (Exception e)
					{
					}
					canvas.UnifiedMethod(-1, null);
					DieNow = true;
					try
					{
						// The scroll starts by itself after 10 seconds; a key press in state 2 can
						// start it earlier, and then this timer starts nothing.
						Thread.sleep(10000);
						if (canvas.ScrollText < 0)
							canvas.UnifiedMethod(10, null);
					}
					catch (Exception e)
					{
					}
					return;
				}

				canvas.UserFrame++;
				if (canvas.UserFrame == 4) // 4 Frames
					canvas.UserFrame = 0;

				// The bonus drops by 1 per tick of roughly 100 ms, so 5000 runs out after about
				// 500 seconds of play.
				if (canvas.TimeBonus > 0)
					canvas.TimeBonus--;

				// Paint The Screen
				canvas.UnifiedMethod(-1, null);
				try
				{
					// Gives roughly ten ticks per second, plus the time the steps themselves take.
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
