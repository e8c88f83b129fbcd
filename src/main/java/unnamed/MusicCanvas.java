/*
 * Full-screen GameCanvas base with static helpers for three MIDP Players created from resources:
 * two MIDI tracks set to loop forever and one MP3 clip. loadAllMusic creates all three, advancing
 * GameCanvas2's loading indicator after each, then starts the menu track at the saved music
 * volume. Tracks are started through playTrack, which rebuilds the player first, and stopped
 * through stopPlayer, which always pauses for 250 ms afterwards.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class MusicCanvas extends GameCanvas {

	public static Player menuPlayer = null;

	public static Player battlePlayer = null;

	public static Player speechPlayer = null;

	public MusicCanvas() {
		// Passing false keeps normal key events delivered to the canvas.
		super(false);
		setFullScreenMode(true);
	}

	public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height,
			int transform, int x_dest, int y_dest, int anchor) {
		g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public static void startMusic() {
		playWarning();
	}

	private static void loadBattleMusic() {
		try {
			battlePlayer = Manager.createPlayer(Main.midlet.getClass().getResourceAsStream("/g"),
					"audio/midi");
			// A loop count of -1 repeats the track until it is stopped.
			battlePlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}

	private static void loadMenuMusic() {
		try {
			menuPlayer = Manager.createPlayer(Main.midlet.getClass().getResourceAsStream("/h"),
					"audio/midi");
			menuPlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}

	public static void loadSpeech() {
		try {
			speechPlayer = Manager.createPlayer(Main.midlet.getClass().getResourceAsStream("/f"),
					"audio/mp3");
		} catch (Exception e) {
		}
	}

	public static void loadAllMusic() {
		loadBattleMusic();
		GameCanvas2.tickLoading();
		loadMenuMusic();
		GameCanvas2.tickLoading();
		loadSpeech();
		GameCanvas2.tickLoading();
		playLooped(menuPlayer, Settings.musicVolume);
	}

	public static void playLooped(Player p, int volume) {
		playTrack(p, volume);
	}

	/**
	 * A volume of 0 plays nothing. A player already in STARTED state (400) is left running. Any
	 * other known player is closed and recreated from its resource, then rewound and started. The
	 * volume is set again after start because some players apply it only once they are running.
	 */
	public static void playTrack(Player p, int volume) {
		if (volume == 0) {
			return;
		}
		try {
			if (p != null && p.getState() == Player.STARTED) {
				return;
			}
			if (p != null) {
				p.close();
			}
			// p is matched by reference against the static fields, and the field is replaced by a
			// freshly created player that the local then follows; the speech clip is stopped
			// before any track is recreated.
			if (p == menuPlayer) {
				stopPlayer(speechPlayer);
				loadMenuMusic();
				p = menuPlayer;
			}
			if (p == battlePlayer) {
				stopPlayer(speechPlayer);
				loadBattleMusic();
				p = battlePlayer;
			}
			if (p == speechPlayer) {
				stopPlayer(speechPlayer);
				loadSpeech();
				p = speechPlayer;
			}
			setVolume(p, volume);
		} catch (Exception e) {
		}
		try {
			p.setMediaTime(0L);
		} catch (Exception e) {
		}
		try {
			p.start();
			setVolume(p, volume);
		} catch (Exception e) {
		}
	}

	public static void setVolume(Player p, int volume) {
		if (p == null) {
			return;
		}
		try {
			// VolumeControl levels run from 0 to 100; a player without the control throws, and the
			// exception is ignored.
			VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
			vc.setLevel(volume);
		} catch (Exception e) {
		}
	}

	public static void stopPlayer(Player p) {
		if (p == null) {
			return;
		}
		try {
			// Stopping a STARTED player leaves it PREFETCHED, so the second check then releases
			// its resources as well.
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			if (p.getState() == Player.PREFETCHED) {
				p.deallocate();
			}
		} catch (Exception e) {
		}
		ByteUtil.sleep(250L);
	}

	/**
	 * Plays the platform warning sound only while sound effects are on.
	 */
	public static void playWarning() {
		if (Settings.sfxVolume == 0) {
			return;
		}
		AlertType.WARNING.playSound(Main.display);
	}

	// Returns the given graphics unchanged.
	public static Graphics wrapGraphics(Graphics g) {
		return g;
	}
}
