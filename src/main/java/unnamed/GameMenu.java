/*
 * Centres a fixed-size menu box on a 240 by 320 area, builds four screens of TextBase entries from
 * Game.texts and Settings values, and forwards painting and key input to whichever screen is
 * current. handleCommand turns a command byte and a value into changes to Settings, the music
 * players and GameCanvas2 state; the command codes given to entries in buildScreens match its
 * cases. setupLayout calls buildScreens, and paint rebuilds the screens whenever currentScreen is
 * null, so a cleared menu is rebuilt on its next paint. Sound effect and music volumes are kept
 * mutually exclusive: turning one on zeroes the other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {

	// Menu layout geometry and screen state
	public static boolean active;

	/**
	 * Top-left of the inner box; paint draws the current screen here.
	 */
	public static int screenX;

	public static int screenY;

	public static int margin;

	public static int boxWidth;

	public static int boxHeight;

	/**
	 * Top-left of the outer frame, one margin outside the inner box.
	 */
	public static int boxLeft;

	public static int boxTop;

	public static int outerWidth;

	public static int outerHeight;

	public static TextBase currentScreen;

	public static TextBase menuScreen;

	public static TextBase pauseScreen;

	public static TextBase mainScreen;

	public static TextBase optionsScreen;

	public static TextBase gameScreen;

	/**
	 * Music volume row of gameScreen, kept so that handleCommand can update its shown value.
	 */
	public static ValueEntry playerHud = null;

	/**
	 * Sound effect volume row of gameScreen, updated by handleCommand in the same way.
	 */
	public static ValueEntry timerHud = null;

	/**
	 * With the sizes fixed at 168 by 160, the 106 floors do not apply; the box sits at (36, 80),
	 * the frame at (24, 68), and the frame measures 192 by 184.
	 */
	public static void setupLayout() {
		margin = 12;
		active = true;
		boxWidth = 168;
		boxHeight = 160;
		if (boxWidth < 106) {
			boxWidth = 106;
		}
		if (boxHeight < 106) {
			boxHeight = 106;
		}

		screenX = (240 - boxWidth) / 2;
		screenY = (320 - boxHeight) / 2;
		boxLeft = screenX - margin;
		boxTop = screenY - margin;
		outerWidth = boxWidth + margin + margin;
		outerHeight = boxHeight + margin + margin;

		// Falls back to /characters2.png when /e cannot be loaded.
		try {
			Game.portraits = Image.createImage("/e");
		} catch (Exception e) {
		}
		if (Game.portraits == null) {
			try {
				Game.portraits = Image.createImage("/characters2.png");
			} catch (Exception e) {
			}
		}

		buildScreens();
	}

	/**
	 * Rebuilds the screens first if they were cleared; any exception from painting is dropped so
	 * that a failing screen cannot stop the frame.
	 */
	public static void paint(Graphics g) {
		if (g == null) {
			return;
		}
		if (currentScreen == null) {
			buildScreens();
		}
		try {
			currentScreen.paint(g, screenX, screenY);
		} catch (Exception e) {
		}
	}

	/**
	 * One fixed key code dismisses a screen that has a handler instead of being forwarded to it;
	 * every other key goes to the screen.
	 */
	public static void handleKey(int keyCode, int action) {
		if (currentScreen == null) {
			return;
		}
		if (currentScreen.handler != null && keyCode == 2147483401) {
			currentScreen.dismiss();
			return;
		}
		currentScreen.handleInput(keyCode, action);
	}

	// Drops the active and root menu screens.
	public static void clearScreen() {
		currentScreen = null;
		menuScreen = null;
	}

	// Closes the menu and applies a game canvas screen id.
	private static void setMode(int screenId) {
		clearScreen();
		GameCanvas2.state = screenId;
	}

	public static void handleCommand(byte command, int value) {
		switch (command) {
		// Command -1 clears the menu and asks GameCanvas2 to exit.
		case -1:
			clearScreen();
			GameCanvas2.exitRequested = true;
			break;
		case 11:
			// The shown value is the volume divided by 10, so 70 shows 7. A non-zero sound effect
			// volume turns music off and stops the battle player in canvas state 3, or the menu
			// player in any other state.
			Settings.sfxVolume = (byte) value;
			timerHud.value = value / 10;
			if (value != 0) {
				Settings.musicVolume = 0;
				if (playerHud != null) {
					playerHud.value = 0;
				}
				if (GameCanvas2.state == 3 && MusicCanvas.battlePlayer != null) {
					MusicCanvas.stopPlayer(MusicCanvas.battlePlayer);
				}
				if (GameCanvas2.state != 3 && MusicCanvas.menuPlayer != null) {
					MusicCanvas.stopPlayer(MusicCanvas.menuPlayer);
				}
			}
			break;
		// Modes 42 and 63 both refresh the game and switch the canvas to screen 3. Mode 63 also
		// sets stockMode from the quick battle's weapon stock first.
		case 42:
			Game.gameMode = 1;
			Game.startLevel(true);
			setMode(3);
			break;
		case 46:
			break;
		case 56:
			// Leaves the menu for canvas state 2 and stores the settings.
			GameCanvas2.panelTarget = 13631488;
			GameCanvas2.state = 2;
			Settings.save();
			break;
		case 63:
			Game.stockMode = Settings.weaponStock;
			Game.gameMode = 0;
			Game.startLevel(true);
			setMode(3);
			break;
		case 64:
			Settings.enemyCount = (byte) value;
			Settings.save();
			break;
		case 65:
			Settings.weaponStock = (byte) value;
			Settings.save();
			break;
		// swapTileOwners runs before the field is overwritten, so it receives both the old and
		// the new level.
		case 66:
			Game.swapTileOwners(Settings.playerColor, (byte) value);
			Settings.playerColor = (byte) value;
			Settings.save();
			break;
		case 67:
			Settings.playerCharacter = (byte) value;
			// The character's name comes from text resources 152 onward, one per character value.
			Settings.setName(Game.texts[152 + value]);
			Settings.save();
			break;
		case 68:
			// Volume 0 stops the player that belongs to the current canvas state.
			if (value == 0) {
				if (GameCanvas2.state == 3) {
					MusicCanvas.stopPlayer(MusicCanvas.battlePlayer);
				}
				if (GameCanvas2.state != 3) {
					MusicCanvas.stopPlayer(MusicCanvas.menuPlayer);
				}
			} else {
				// This check reads the stored music volume before it is overwritten below, so a
				// player is only started when music was off; a change between two non-zero levels
				// only adjusts the volume.
				if (Settings.musicVolume == 0 && GameCanvas2.state == 3) {
					MusicCanvas.playLooped(MusicCanvas.battlePlayer, value);
				}
				if (Settings.musicVolume == 0 && GameCanvas2.state != 3) {
					MusicCanvas.playLooped(MusicCanvas.menuPlayer, value);
				}
				// Turning music on forces sound effects off, the reverse of command 11.
				Settings.sfxVolume = 0;
				if (timerHud != null) {
					timerHud.value = 0;
				}
			}
			Settings.musicVolume = (byte) value;
			playerHud.value = value / 10;
			if (GameCanvas2.state == 3) {
				MusicCanvas.setVolume(MusicCanvas.battlePlayer, value);
			}
			if (GameCanvas2.state != 3) {
				MusicCanvas.setVolume(MusicCanvas.menuPlayer, value);
			}
			break;
		case 69:
			Settings.textureMode = (byte) value;
			Settings.save();
			break;
		case 70:
			Settings.volume = (byte) value;
			Settings.save();
			break;
		// Returns to the pause screen and saves, then reuses command 56 for the screen change.
		// Settings.save therefore runs twice.
		case 71:
			currentScreen = pauseScreen;
			Settings.save();
			handleCommand((byte) 56, 0);
			break;
		// These commands, like 46 above, change nothing here.
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 100:
		case 110:
		case 111:
			break;
		case 112:
			// Only marks the canvas for repaint.
			GameCanvas2.dirty = true;
			break;
		}
	}

	// Option row built from the label at resource index 14.
	private static TextBase soundEntry() {
		return optionEntry(Game.texts[14], (byte) 2, (byte) 0, 0);
	}

	private static TextBase pairEntry(byte[] title, byte[] detail) {
		return new TextBase(title, detail);
	}

	/**
	 * Builds a single-label entry and passes selected, index and category to its setOption.
	 */
	private static TextBase optionEntry(byte[] label, byte category, byte selected, int index) {
		TextBase e = new TextBase(label);
		e.setOption(selected, index, category);
		return e;
	}

	/**
	 * The byte is stored with setStyle; the values used in buildScreens are command codes that
	 * handleCommand handles.
	 */
	private static TextBase textEntry(byte[] text, byte signal) {
		TextBase e = new TextBase(text);
		e.setStyle(signal);
		return e;
	}

	private static TextBase scrollEntry(byte[] title, byte[] detail) {
		return new ScrollText(title, detail);
	}

	private static TextBase scrollEntryById(short titleIndex, short detailIndex) {
		return new ScrollText(Game.texts[titleIndex], Game.texts[detailIndex]);
	}

	private static TextBase iconEntry(short labelIndex, int actionA, int actionB, byte[] track) {
		return new IconEntry(Game.texts[labelIndex], actionA, actionB, track, false);
	}

	private static TextBase valueEntry(byte[] label, byte action, int value) {
		return new ValueEntry(label, 133, 2, true, action, value);
	}

	private static TextBase valueEntryAt(byte[] label, int optionCount, int selectedIndex, byte action, int value) {
		return new ValueEntry(label, optionCount, selectedIndex, false, action, value);
	}

	private static TextBase valueEntryWide(byte[] label, int optionCount, int displayIndex, int anchor, byte action, int value) {
		return new ValueEntry(label, optionCount, displayIndex, anchor, null, false, action, value);
	}

	private static TextBase valueEntryById(short labelIndex, int optionCount, int selectedIndex, int anchor, byte action, int value) {
		return new ValueEntry(Game.texts[labelIndex], optionCount, selectedIndex, anchor, null, false, action, value);
	}

	private static TextBase imageEntry(byte[] imagePath, Image image, int labelIndex, int optionCount, byte action, int value) {
		return new ValueEntry(imagePath, image, labelIndex, optionCount, action, value);
	}

	/**
	 * Builds all screens and makes mainScreen both the current and the root screen. An exception
	 * abandons the remaining steps silently, and GameCanvas2.initMenu runs in either case.
	 */
	public static void buildScreens() {
		try {
			BitmapFont.selectFont(0);

			// Quick battle page: start command 63 and rows for enemy count (64), weapon stock (65)
			// and volume (70), each started from its Settings value.
			TextBase page = pairEntry(Game.texts[168], Game.texts[168]);
			page.addChild(textEntry(Game.texts[175], (byte) 63));
			page.addChild(valueEntryWide(Game.texts[135], 1, 3, 1, (byte) 64, Settings.enemyCount));
			page.addChild(valueEntryAt(Game.texts[176], 43, 4, (byte) 65, Settings.weaponStock));
			page.addChild(valueEntryAt(Game.texts[37], 32, 5, (byte) 70, Settings.volume));
			page.addChild(soundEntry(), 4);

			// Root menu; resource 21 is followed by a percentage derived from the level.
			mainScreen = pairEntry(Game.texts[138], Game.texts[139]);
			mainScreen.addChild(page);
			// countTiles is scaled as a fraction of 256. For example, 128 shows as "50%".
			byte[] progressLabel = new StringBuffer().append(new String(Game.texts[21]))
					.append(" (").append(Game.countTiles(Settings.playerColor + 1) * 100 / 256).append("%)")
					.toString().getBytes();
			mainScreen.addChild(textEntry(progressLabel, (byte) 42));
			mainScreen.addChild(textEntry(Game.texts[25], (byte) 56), 4);

			// Player page: name, colour (66) and character portrait (67).
			pauseScreen = pairEntry(Game.texts[166], Game.texts[167]);
			TextBase pauseInfo = iconEntry((short) 122, 10, 4, Settings.playerName);
			pauseScreen.addChild(pauseInfo);
			pauseScreen.addChild(new ValueEntry(Game.texts[26], (byte) 66, Settings.playerColor), 2);
			pauseScreen.addChild(imageEntry(Game.texts[164], Game.portraits, 60, 63, (byte) 67, Settings.playerCharacter));
			valueEntryWide(Game.texts[39], 0, Integer.MAX_VALUE, 1, (byte) 0, Settings.mostTiles);
			pauseScreen.addChild(textEntry(Game.texts[25], (byte) 56), 3);

			// Sound page: the sound effect (11) and music (68) rows are editable and kept for
			// handleCommand.
			gameScreen = pairEntry(Game.texts[136], Game.texts[136]);
			ValueEntry sound = (ValueEntry) valueEntryById((short) 169, 0, 11, 10, (byte) 11, Settings.sfxVolume);
			sound.editable = true;
			timerHud = sound;
			gameScreen.addChild(sound);
			ValueEntry music = (ValueEntry) valueEntryById((short) 118, 0, 11, 10, (byte) 68, Settings.musicVolume);
			music.editable = true;
			playerHud = music;
			gameScreen.addChild(music);
			gameScreen.addChild(valueEntry(Game.texts[12], (byte) 69, Settings.textureMode));
			gameScreen.addChild(textEntry(Game.texts[25], (byte) 56), 4);

			// Information page made of scrolling text entries.
			optionsScreen = pairEntry(Game.texts[48], Game.texts[48]);
			optionsScreen.addChild(scrollEntryById((short) 167, (short) 49));
			optionsScreen.addChild(scrollEntryById((short) 145, (short) 52));
			optionsScreen.addChild(scrollEntryById((short) 191, (short) 53));
			optionsScreen.addChild(scrollEntryById((short) 47, (short) 50));
			// Resource 11 followed by the MIDlet version in the last 10 bytes.
			byte[] aboutText = new byte[Game.texts[11].length + 10];
			try {
				System.arraycopy(Game.texts[11], 0, aboutText, 0, Game.texts[11].length);
				String version = Main.midlet.getAppProperty("MIDlet-Version");
				byte[] versionBytes = version.getBytes();
				System.arraycopy(versionBytes, 0, aboutText, aboutText.length - 10, versionBytes.length);
			} catch (Exception ex) {
			}
			optionsScreen.addChild(scrollEntry(Game.texts[10], aboutText));
			optionsScreen.addChild(textEntry(Game.texts[25], (byte) 56), 4);

			currentScreen = mainScreen;
			menuScreen = mainScreen;
		} catch (Exception e) {
		}
		GameCanvas2.initMenu();
	}
}
