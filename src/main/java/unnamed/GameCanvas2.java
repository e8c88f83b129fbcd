/*
 * The game's main canvas, driven by a number held in `state`: 14 is the splash, 0 is the logo and
 * loading screen, 2 is the main menu, 1 is a submenu and 3 is play. `run` advances timers and
 * animation once per frame on its own thread, `paint` draws whatever `state` selects, and
 * `keyPressed` routes keys by the same value. All of this runs through static fields shared by the
 * frame thread, the paint callback and the key callback. `loadResources` must set `ready` before
 * anything is drawn. A modal dialog, opened through `showDialog`, is drawn over any state and
 * takes all keys while it is open.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends MusicCanvas implements Runnable, CommandListener {

    public static boolean paused = false;
    /**
     * When set, the frame loop ends and the MIDlet is destroyed.
     */
    public static boolean exitRequested = false;
    /**
     * `loadAll` clears this as its first step, so the full load runs at most once even if the
     * splash state is re-entered.
     */
    public static boolean needsLoad = true;
    /**
     * Counts loading steps for `drawProgressBar`, where 18 steps fill the bar.
     */
    public static int loadProgress = 0;
    /**
     * `keyPressed` discards `pendingInput` once this time is earlier than the current frame's
     * `now`.
     */
    public static long lastInputTime = 0L;

    public static byte[] pendingInput = null;
    /**
     * Stays -1 until `loadResources` sets it to 14. `paint` also draws states 51 to 53 the same
     * way as the menus.
     */
    public static int state = -1;

    /**
     * The frame loop exits when this is true, and `resumeGame` clears it before starting a new
     * thread.
     */
    public static boolean stopped;
    /**
     * `paint` returns at once until `loadResources` has finished.
     */
    public static boolean ready;
    /**
     * Starts at `Long.MAX_VALUE` so the splash cannot expire before `loadResources` sets it to
     * 2000 ms.
     */
    public static long splashTimer = Long.MAX_VALUE;
    /**
     * Milliseconds left on the logo and loading screen, set to 5000 when the splash ends.
     */
    public static long holdTimer = Long.MAX_VALUE;
    public static Image titleImage;
    public static Image logoImage;

    /**
     * Timestamp of the current frame, set by `run`, or by `paint` if it is still zero. Dialog
     * timing and hold timers compare against it.
     */
    public static long now;
    public static long lastTime;
    /**
     * Milliseconds between the last two frames, and the scale for every animation step.
     */
    public static long frameDelta;

    // 16.16 fixed point
    public static int slideY = -200 << 16;

    public static Image bgImage;
    public static Image menuImage;

    // 16.16 fixed point
    public static int panelY = 320 << 16;
    /**
     * `stepPanel` moves `panelY` toward this value. It is 208 px at rest and 242 px after a
     * main-menu item is chosen.
     */
    public static int panelTarget = 208 << 16;

    /**
     * While `now` is before this time, `drawMenuPanel` shifts the left ornament by `19*upDir/2`
     * px, which is 9 or -9 after integer division.
     */
    public static long upHoldUntil = 0L;
    public static int upDir = 0;
    /**
     * Same as `upHoldUntil`, but for the right ornament.
     */
    public static long downHoldUntil = 0L;
    public static int downDir = 0;

    /**
     * Parallel arrays for eight background shapes. `starX` is in 1/256 px units, `starY` and
     * `starSize` are in pixels, and `starSpeed` scales the leftward drift.
     */
    public static int[] starY;
    public static int[] starX;
    public static int[] starSize;
    public static int[] starSpeed;
    public static int[] starColor;

    /**
     * While true, `paint` overlays `drawDialog` and `keyPressed` only drives the dialog.
     */
    public static boolean dialogOpen = false;
    public static byte[] dialogLines;
    /**
     * The button labels. A null left label means the dialog has no buttons, and a non-null right
     * label gives two choices.
     */
    public static byte[] dialogLeft;
    public static byte[] dialogRight;
    /**
     * 0 or 1, choosing the left or the right button, and toggled by the left and right keys.
     */
    public static int dialogSelected = 0;
    /**
     * Index of the first wrapped line shown.
     */
    public static int dialogScroll = 0;
    /**
     * Number of text rows shown. `drawDialog` recomputes it on every paint.
     */
    public static int dialogVisible = 0;
    public static int dialogBg = -1;
    /**
     * When set, the dialog frame takes this army's team colour and name, and its portrait is
     * drawn.
     */
    public static Army dialogArmy = null;
    public static long dialogStart = 0L;
    /**
     * The dialog is not drawn until `now` reaches `dialogStart + dialogDelay`.
     */
    public static long dialogDelay = 0L;
    public static int dialogArg = 0;
    /**
     * Output of `ByteUtil.wrapLines` holding two entries per wrapped line, so `length/2` is the
     * line count.
     */
    public static short[] wrappedLines;

    /**
     * Parallel menu tables with room for 7 entries, of which `initMenu` fills 5. Each entry is a
     * text index, a screen to open and a command, where 0 means no command.
     */
    public static int[] menuTextIds = new int[7];
    public static TextBase[] menuScreens = new TextBase[7];
    public static int[] menuCommands = new int[7];
    public static int menuCount = 0;
    public static int menuSelected = 0;

    /**
     * While set, `keyPressed` ignores every key.
     */
    public static boolean keysBlocked = false;
    public static boolean hintShown;
    public static boolean dirty;
    public static boolean bannerDrawn;

    public final void pointerDragged(int x, int y) {
    }

    /**
     * The delay is assigned after delegating because the 6-argument overload resets `dialogDelay`
     * to zero.
     */
    public static void showDialog(Army army, byte[] lines, byte[] leftText, byte[] rightText, int bg, long delay, long duration, int arg) {
        showDialog(army, lines, leftText, rightText, bg, arg);
        dialogDelay = delay;
    }

    public static void showDialog(Army army, byte[] lines, byte[] leftText, byte[] rightText, int bg) {
        showDialog(army, lines, leftText, rightText, bg, 0);
    }

    /**
     * Re-wraps the text to 186 px only when a different array object is passed, since the
     * comparison is by identity. The selection defaults to the right button when one exists. The
     * row count set here is only provisional because `drawDialog` recalculates it.
     */
    public static void showDialog(Army army, byte[] lines, byte[] leftText, byte[] rightText, int bg, int arg) {
        if (dialogLines != lines) {
            wrappedLines = ByteUtil.wrapLines(186, lines);
            dialogScroll = 0;
        }

        dialogArmy = army;
        dialogBg = bg;
        dialogLines = lines;
        dialogLeft = leftText;
        dialogRight = rightText;
        dialogSelected = 0;
        dialogArg = arg;
        dialogStart = now;
        dialogDelay = 0L;
        dialogScroll = 0;
        if (rightText != null) {
            dialogSelected = 1;
        }

        dialogVisible = 3;
        if (leftText == null) {
            dialogVisible = 5;
        }

        dialogOpen = true;
        Main.canvas.repaint();
    }

    /**
     * Only a dialog with at least one button closes on confirm, so a text-only dialog stays open.
     * The chosen button and `dialogArg` reach `Game.onMenuAction` only during play (state 3).
     */
    private static void confirmDialog() {
        if (dialogLeft != null || dialogRight != null) {
            dialogOpen = false;
            if (state != 3) {
                return;
            }

            Game.onMenuAction(dialogSelected, dialogArg);
        }
    }

    /**
     * Reads 193 entries from resource "/k", each a 16-bit length followed by that many bytes, into
     * `Game.texts`. If reading fails, the loop stops and the entries not yet read keep their
     * previous values.
     */
    private static void loadTexts() {
        try {
            DataInputStream in = new DataInputStream(Main.midlet.getClass().getResourceAsStream("/k"));
            for (int i = 0; i < 193; ++i) {
                int len = in.readShort();
                Game.texts[i] = new byte[len];
                in.readFully(Game.texts[i]);
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries "/n" for the logo and falls back to "/splash.png" if that yields nothing. Four font
     * entries are registered and font 0 is selected. `ready` is set last, so `paint` only starts
     * once the splash timer and state 14 are in place.
     */
    public static void loadResources() {
        ready = false;

        try {
            logoImage = Image.createImage("/n");
        } catch (Exception ignored) {
        }
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/splash.png");
            } catch (Exception ignored) {
            }
        }

        try {
            titleImage = Image.createImage("/l");
        } catch (Exception ignored) {
        }

        BitmapFont.init(Main.midlet, 4);
        BitmapFont.addFontEntry(Layout.frameSourceA, Layout.frameSourceB);
        BitmapFont.addFontEntry(Layout.frameSourceC, Layout.frameSourceD);
        BitmapFont.addFontEntry(Layout.frameSourceE, Layout.frameSourceF);
        BitmapFont.addFontEntry(Layout.pathBytes, Layout.emptySource);
        BitmapFont.selectFont(0);

        splashTimer = 2000L;
        state = 14;
        ready = true;
    }

    /**
     * Fills a 238 px bar in proportion to `loadProgress` out of 18; for example, progress 9 gives
     * 9*238/18 = 119 px. The three nested rectangles make a bevel, and at progress 0 their widths
     * are 0 or less, so nothing is filled.
     */
    private static void drawProgressBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 308, 240, 12);
        g.setColor(3355443);
        g.fillRect(1, 309, 238, 10);
        g.setColor(16777215);
        g.fillRect(1, 309, loadProgress * 238 / 18, 10);
        g.setColor(10066329);
        g.fillRect(2, 310, loadProgress * 238 / 18 - 1, 9);
        g.setColor(14540253);
        g.fillRect(2, 310, loadProgress * 238 / 18 - 2, 8);
    }

    /**
     * Repaints synchronously so the progress bar updates even though loading blocks the frame
     * thread.
     */
    public static void tickLoading() {
        ++loadProgress;
        Main.canvas.repaint();
        Main.canvas.serviceRepaints();
    }

    /**
     * Called from the frame thread right after the state has changed to 0, so each `tickLoading`
     * shows the logo and the growing bar. This method advances the bar seven times itself. The
     * stars are created before any menu frame calls `moveStars` or `drawBackground`, and
     * `initMenu` runs after `GameMenu.setupLayout` because it stores GameMenu screens.
     */
    private static void loadAll() {
        needsLoad = false;
        tickLoading();

        System.gc();
        Settings.load();
        tickLoading();

        loadAllMusic();
        tickLoading();

        loadTexts();
        tickLoading();

        // Fills `Game.sineTable` with 256 shorts from "/m". `drawMenuItems` later indexes this
        // table to animate its markers.
        try {
            DataInputStream in = new DataInputStream(Main.midlet.getClass().getResourceAsStream("/m"));
            for (int i = 0; i < 256; ++i) {
                Game.sineTable[i] = in.readShort();
            }
            in.close();
        } catch (Exception ignored) {
        }
        tickLoading();

        initStars();

        GameMenu.setupLayout();
        initMenu();
        tickLoading();

        try {
            bgImage = Image.createImage("/i");
            menuImage = Image.createImage("/j");
        } catch (Exception ignored) {
        }
        tickLoading();

        Game.loadImages();
    }

    /**
     * Rebuilds the five entries from zero. The last entry has no screen and command -1. If the
     * campaign has not started, the cursor starts on the second entry; otherwise `menuSelected`
     * keeps its value.
     */
    public static void initMenu() {
        menuCount = 0;
        menuTextIds[menuCount] = 138;
        menuScreens[menuCount] = GameMenu.mainScreen;
        menuCommands[menuCount++] = 0;
        menuTextIds[menuCount] = 166;
        menuScreens[menuCount] = GameMenu.pauseScreen;
        menuCommands[menuCount++] = 0;
        menuTextIds[menuCount] = 136;
        menuScreens[menuCount] = GameMenu.gameScreen;
        menuCommands[menuCount++] = 0;
        menuTextIds[menuCount] = 48;
        menuScreens[menuCount] = GameMenu.optionsScreen;
        menuCommands[menuCount++] = 0;
        menuTextIds[menuCount] = 151;
        menuScreens[menuCount] = null;
        menuCommands[menuCount++] = -1;
        if (!Settings.started) {
            menuSelected = 1;
        }
    }

    /**
     * Gives each shape an x from -240 to 479 px (stored shifted left by 8), a y from 0 to 319, a
     * size from 28 to 55 and a speed from 240 to 479. The colour has blue 255, red from 179 to 242
     * and green from 219 up to a clamp at 255.
     */
    private static void initStars() {
        starX = new int[8];
        starY = new int[8];
        starSize = new int[8];
        starSpeed = new int[8];
        starColor = new int[8];

        for (int i = 0; i < 8; ++i) {
            starX[i] = ((ByteUtil.random.nextInt() & '\uffff') % 720 - 240) << 8;
            starY[i] = (ByteUtil.random.nextInt() & '\uffff') % 320;
            starSize[i] = ((ByteUtil.random.nextInt() & '\uffff') % 560 + 560) / 20;
            starSpeed[i] = (ByteUtil.random.nextInt() & '\uffff') % 240 + 240;

            int shade = 0 + (ByteUtil.random.nextInt() & 63);
            int r = 179 + shade;
            int g = 219 + shade;
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            starColor[i] = (r << 16) + (g << 8) + 255;
        }
    }

    /**
     * Each call starts a new thread running `run`.
     */
    public final void startThread() {
        Thread thread = new Thread(this);
        thread.start();
        repaint();
    }

    /**
     * `stopped` is cleared before the thread starts, otherwise the new loop would exit after one
     * frame. When volume is non-zero, play (state 3) resumes the battle music and any other state
     * resumes the menu music.
     */
    public final void resumeGame() {
        stopped = false;
        if (Settings.musicVolume != 0 && state == 3) {
            playLooped(battlePlayer, Settings.musicVolume);
        }

        if (Settings.musicVolume != 0 && state != 3) {
            playLooped(menuPlayer, Settings.musicVolume);
        }

        startThread();
    }

    // Moves the menu panel toward its target position.
    private static void stepPanel() {
        if (panelY < panelTarget) {
            panelY = (int) ((long) panelY + frameDelta * 2048L);
            if (panelY <= panelTarget) {
                return;
            }
        } else {
            if (panelY <= panelTarget) {
                return;
            }
            panelY = (int) ((long) panelY - frameDelta * 2048L);
            if (panelY >= panelTarget) {
                return;
            }
        }

        panelY = panelTarget;
    }

    /**
     * Slides the GameMenu box upward at `frameDelta << 13`, or 1/8 px per ms, until it sits fully
     * above the top edge at `-outerHeight`, and clamps it there.
     */
    private void stepMenu() {
        stepPanel();
        if (slideY > (-GameMenu.outerHeight << 16)) {
            slideY = (int) ((long) slideY - (frameDelta << 13));
        }
        if (slideY < (-GameMenu.outerHeight << 16)) {
            slideY = -GameMenu.outerHeight << 16;
        }

        moveStars();
        repaint();
    }

    /**
     * `frameDelta` spans the whole previous frame including its sleep, and the next sleep is 80 ms
     * minus that, never less than 20 ms. Each frame swallows any `Throwable` so one failure does
     * not end the loop.
     */
    public final void run() {
        now = System.currentTimeMillis() * 1L;
        do {
            try {
                lastTime = now;
                now = System.currentTimeMillis() * 1L;
                frameDelta = now - lastTime;
                long wait = 80L - frameDelta;
                if (wait < 20L) {
                    wait = 20L;
                }
                ByteUtil.sleep(wait);
                switch (state) {
                    // When the splash runs out, the state moves to 0 and the full load runs right
                    // away on this thread, before the logo hold starts counting.
                    case 14:
                        splashTimer -= frameDelta;
                        if (splashTimer < 0L) {
                            holdTimer = 5000L;
                            state = 0;
                            if (needsLoad) {
                                loadAll();
                            }
                        }
                        break;
                    // After the hold expires, the menu starts and both splash images are released
                    // so the memory can be reclaimed.
                    case 0:
                        holdTimer -= frameDelta;
                        if (holdTimer < 0L) {
                            state = 2;
                            titleImage = null;
                            logoImage = null;
                            System.gc();
                            ByteUtil.sleep(200L);
                        }
                        break;
                    // The reverse of `stepMenu`: slides the GameMenu box down to `outerHeight/10`
                    // and clamps it there.
                    case 1:
                        stepPanel();
                        if (slideY < GameMenu.outerHeight / 10 << 16) {
                            slideY = (int) ((long) slideY + (frameDelta << 13));
                        }
                        if (slideY > GameMenu.outerHeight / 10 << 16) {
                            slideY = GameMenu.outerHeight / 10 << 16;
                        }

                        moveStars();
                        repaint();
                        break;
                    case 2:
                        stepMenu();
                        break;
                    case 3:
                        Game.tickFrame();
                        break;
                }

                serviceRepaints();
            } catch (Throwable ignored) {
            }
        } while (!stopped && !exitRequested);

        if (exitRequested) {
            Main.midlet.destroyApp(true);
        }
    }

    /**
     * Drift is `speed*frameDelta >> 7` in 1/256 px units; speed 256 over 80 ms moves 160 units,
     * about 0.6 px. Once a shape passes x -240 px, it wraps forward by 184320 (720 px) and gets a
     * new y, size, speed and colour.
     */
    private static void moveStars() {
        for (int i = 0; i < 8; ++i) {
            starX[i] -= starSpeed[i] * frameDelta >> 7;
            if (starX[i] >> 8 < -240) {
                starX[i] += 184320;
                starY[i] = (ByteUtil.random.nextInt() & '\uffff') % 320;
                starSize[i] = ((ByteUtil.random.nextInt() & '\uffff') % 560 + 560) / 20;
                starSpeed[i] = (ByteUtil.random.nextInt() & '\uffff') % 240 + 240;
                int shade = 0 + (ByteUtil.random.nextInt() & 63);
                int r = 179 + shade;
                int g = 219 + shade;
                if (r > 255) {
                    r = 255;
                }
                if (g > 255) {
                    g = 255;
                }
                starColor[i] = (r << 16) + (g << 8) + 255;
            }
        }
    }

    /**
     * Fills the sky colour and draws each shape as three overlapping ellipses. It then draws the
     * same 120 px region of `bgImage` at x 0 with transform 0 and at x 120 with transform 2, and
     * finally the score line.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(9681913);
        g.fillRect(0, 0, 240, 320);

        for (int i = 0; i < 8; ++i) {
            g.setColor(starColor[i]);
            g.fillArc(starX[i] >> 8, starY[i], starSize[i] * 3, starSize[i], 0, 360);
            g.fillArc((starX[i] >> 8) + (starSize[i] * 3 / 2), starY[i] - starSize[i] / 2, starSize[i], starSize[i], 0, 360);
            g.fillArc((starX[i] >> 8) + (starSize[i] * 1 / 3), starY[i] + (starSize[i] * 1 / 3), (starSize[i] * 5) / 3, starSize[i], 0, 360);
        }

        MusicCanvas.drawRegion(g, bgImage, 0, 0, 120, 320, 0, 0, 0, 20);
        MusicCanvas.drawRegion(g, bgImage, 0, 0, 120, 320, 2, 120, 0, 20);
        drawTitle(g);
    }

    /**
     * Centres the label and score pair at y 41; for example, widths of 100 and 40 give x =
     * (240-140)/2 = 50. The loop relies on `toDecimalBytes` returning at least seven bytes.
     */
    private static void drawTitle(Graphics g) {
        byte[] base = ByteUtil.toDecimalBytes(Settings.totalScore);
        // Turns zero bytes in the last seven positions of the score digits into '0' characters, so an
        // unset field draws as a digit.
        for (int i = 1; i <= 7; ++i) {
            if (base[base.length - i] == 0) {
                base[base.length - i] = 48;
            }
        }

        int total = 240 - BitmapFont.measureText(Game.texts[38]) - BitmapFont.measureText(base);
        int x = total / 2;
        BitmapFont.drawTwoPart(g, Game.texts[38], base, x, 41);
    }

    /**
     * Tiles a 15 px strip across the clipped panel interior, then resets the clip so the items and
     * frame pieces can draw outside it. The items go between the fill and the frame. The two
     * ornaments at x 20 and x 162 are nudged briefly by `startHold`.
     */
    private static void drawMenuPanel(Graphics g) {
        g.setClip(66, panelY >> 16, 108, 70);
        for (int x = 58; x < 167; x += 15) {
            MusicCanvas.drawRegion(g, menuImage, 184, 0, 15, 70, 0, x, panelY >> 16, 20);
        }

        g.setClip(0, 0, 240, 320);
        drawMenuItems(g);
        MusicCanvas.drawRegion(g, menuImage, 0, 0, 38, 70, 0, 35, panelY >> 16, 20);
        MusicCanvas.drawRegion(g, menuImage, 0, 0, 38, 70, 2, 167, panelY >> 16, 20);
        MusicCanvas.drawRegion(g, menuImage, 38, 43, 47, 11, 0, 73, panelY >> 16, 20);
        MusicCanvas.drawRegion(g, menuImage, 38, 43, 47, 11, 2, 120, panelY >> 16, 20);
        MusicCanvas.drawRegion(g, menuImage, 38, 54, 47, 9, 0, 73, (panelY >> 16) + 70 - 9, 20);
        MusicCanvas.drawRegion(g, menuImage, 38, 54, 47, 9, 2, 120, (panelY >> 16) + 70 - 9, 20);
        MusicCanvas.drawRegion(g, menuImage, 38, 0, 126, 43, 0, 47, (panelY >> 16) + 70, 20);
        MusicCanvas.drawRegion(g, menuImage, 164, 0, 20, 58, 0, 49, (panelY >> 16) - 58 + 10, 20);
        MusicCanvas.drawRegion(g, menuImage, 164, 0, 20, 58, 2, 171, (panelY >> 16) - 58 + 10, 20);
        MusicCanvas.drawRegion(g, menuImage, 93, 50, 58, 19, 0, 20, (panelY >> 16) - 58 - 9 + 10, 20);
        MusicCanvas.drawRegion(g, menuImage, 93, 50, 58, 19, 2, 162, (panelY >> 16) - 58 - 9 + 10, 20);

        int leftOffset = 0;
        int rightOffset = 0;
        if (upHoldUntil > now) {
            leftOffset = 19 * upDir / 2;
        }
        if (downHoldUntil > now) {
            rightOffset = 19 * downDir / 2;
        }

        MusicCanvas.drawRegion(g, menuImage, 93, 50, 58, 19, 0, 20, (panelY >> 16) + leftOffset, 20);
        MusicCanvas.drawRegion(g, menuImage, 93, 50, 58, 19, 2, 162, (panelY >> 16) + rightOffset, 20);
    }

    /**
     * Shows three rows with the selected entry in the middle. `base` points at the entry before
     * it, wrapping modulo `menuCount`; with 5 entries and selection 0, the rows show 4, 0 and 1.
     */
    private static void drawMenuItems(Graphics g) {
        BitmapFont.selectFont(3);
        int y = 0;
        int visible = 3;

        int base = menuSelected + menuCount - 1;
        for (int i = 0; i < visible; ++i) {
            int index = (base + i) % menuCount;
            int rowY = 35 + (i - 1) * BitmapFont.fontHeight + (panelY >> 16) - y - BitmapFont.fontHeight / 2;
            BitmapFont.drawBytes(g, Game.texts[menuTextIds[index]], 120, rowY, 17);
            // Only on the main menu, '>' and '<' (bytes 62 and 60) frame the middle row. They sway
            // by a table value indexed by `now/4`, which cycles every 1024 ms.
            if (state == 2 && i == 1) {
                int textWidth = BitmapFont.measureText(Game.texts[menuTextIds[index]]);
                int offset = Game.sineTable[(int) (now >> 2 & 255L)] >> 7;
                BitmapFont.drawChar(g, (byte) 62, 120 - textWidth / 2 - 5 - offset, rowY, 17);
                BitmapFont.drawChar(g, (byte) 60, 120 + textWidth / 2 + 5 + offset, rowY, 17);
            }
        }

        BitmapFont.selectFont(0);
    }

    /**
     * Exceptions from state drawing are swallowed so the dialog can still be drawn on top.
     */
    public final void paint(Graphics realG) {
        if (!ready) {
            return;
        }

        Graphics g = wrapGraphics(realG);

        if (now == 0L) {
            now = System.currentTimeMillis();
        }

        try {
            switch (state) {
                case 14:
                    if (titleImage != null) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(titleImage, 120, 160, 3);
                    }
                    break;
                case 0:
                    Game.paintLogo(g);
                    drawProgressBar(g);
                    break;
                case 2:
                case 1:
                case 51:
                case 52:
                case 53:
                    drawBackground(g);
                    // The GameMenu box is drawn while in state 1, or while it is still sliding
                    // away after leaving that state.
                    if (state == 1 || slideY != (-GameMenu.outerHeight << 16)) {
                        GameMenu.screenY = slideY >> 16;
                        GameMenu.boxTop = GameMenu.screenY - GameMenu.margin;
                        Game.paintButton(g, GameMenu.boxLeft, GameMenu.boxTop, GameMenu.outerWidth, GameMenu.outerHeight, -1, 0, null);
                        GameMenu.paint(g);
                    }
                    drawMenuPanel(g);
                    break;
                case 3:
                    Game.paint(g);
            }
        } catch (Exception ignored) {
        }

        if (dialogOpen) {
            drawDialog(g);
        }
    }

    /**
     * The row count is the wrapped line count, clamped to at least 3 and at most `149/fontHeight`,
     * less 2 rows when there are buttons. With a 16 px font and buttons, that is 9-2 = 7, so 12
     * lines show as 7 rows. The box grows by two more rows to hold the buttons.
     */
    private static void drawDialog(Graphics g) {
        if (dialogStart + dialogDelay > now) {
            return;
        }

        int oldFont = BitmapFont.selectFont(0);

        dialogVisible = wrappedLines.length / 2;
        int maxLines = (240 - 91) / BitmapFont.fontHeight;
        if (dialogLeft != null) {
            maxLines -= 2;
        }
        if (dialogVisible > maxLines) {
            dialogVisible = maxLines;
        }
        if (dialogVisible < 3) {
            dialogVisible = 3;
        }

        int boxHeight = BitmapFont.fontHeight * dialogVisible + 4;
        if (dialogLeft != null) {
            boxHeight += BitmapFont.fontHeight * 2;
        }

        int color = dialogArmy == null ? 16777215 : Army.teamColors[dialogArmy.color];
        byte[] map = dialogArmy == null ? null : dialogArmy.name;
        if (dialogArmy != null) {
            Game.paintTile(g, 157, 28, dialogArmy.character, dialogArmy.color);
        }

        Game.paintButton(g, 22, 95, 196, boxHeight, dialogBg, color, map);
        int drawnLines = Game.paintTextList(g, dialogLines, wrappedLines, false, 0, dialogScroll, false, 27, 95, 192, dialogVisible * BitmapFont.fontHeight, false);
        int lineCount = wrappedLines.length / 2;
        int remaining = lineCount - drawnLines - dialogScroll;
        int areaHeight = dialogVisible * BitmapFont.fontHeight;
        // The scrollbar is proportional to the text shown. With 12 lines, 7 drawn and a 112 px
        // area, it is 65 px tall (plus 1), and with scroll 2 it is offset 18 px.
        int barHeight = drawnLines * areaHeight / lineCount;
        int barHeight2 = barHeight + 1;
        int barOffset = dialogScroll * areaHeight / lineCount;

        if (remaining > 0 || dialogScroll > 0) {
            g.setColor(16777215);
            g.fillRect(214, 97 + barOffset, 2, barHeight2);
        }

        int arrowBase;
        // Each arrow is five lines converging on x 210. The lower one points down past the text
        // area when lines remain below, and the upper one points up at the top when the view is
        // scrolled.
        if (remaining > 0) {
            arrowBase = 95 + dialogVisible * BitmapFont.fontHeight - 1;
            int mid = 210;
            int topY = arrowBase + 5;
            g.drawLine(208, arrowBase, mid, topY);
            g.drawLine(209, arrowBase, mid, topY);
            g.drawLine(210, arrowBase, mid, topY);
            g.drawLine(211, arrowBase, mid, topY);
            g.drawLine(212, arrowBase, mid, topY);
        }

        if (dialogScroll > 0) {
            arrowBase = 102;
            int mid = 210;
            int topY = 97;
            g.drawLine(208, arrowBase, mid, topY);
            g.drawLine(209, arrowBase, mid, topY);
            g.drawLine(210, arrowBase, mid, topY);
            g.drawLine(211, arrowBase, mid, topY);
            g.drawLine(212, arrowBase, mid, topY);
        }

        if (dialogLeft != null) {
            if (dialogRight != null) {
                // The selected half is highlighted with the frame colour ORed with grey, or XORed
                // for a white frame. The highlight is 94 px wide and starts at x 25 for the left
                // button or x 121 for the right.
                g.setColor(color | 5263440);
                if (color == 16777215) {
                    g.setColor(color ^ 5263440);
                }

                g.fillRect(24 + dialogSelected * 192 / 2 + 1, 95 + boxHeight - BitmapFont.fontHeight - 3, 94, BitmapFont.fontHeight);
                BitmapFont.drawBytes(g, dialogLeft, 72, 95 + boxHeight - BitmapFont.fontHeight - 4, 17);
                BitmapFont.drawBytes(g, dialogRight, 168, 95 + boxHeight - BitmapFont.fontHeight - 4, 17);
            } else {
                BitmapFont.drawBytes(g, dialogLeft, 120, 95 + boxHeight - BitmapFont.fontHeight - 4, 17);
            }
        }

        // Restores the font that was active before drawing, because `selectFont` returns the
        // previous one.
        BitmapFont.selectFont(oldFont);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public final void keyPressed(int keyCode) {
        if (keysBlocked) {
            return;
        }

        // While a dialog is open, every key is consumed here, and the screen underneath gets none.
        // Left and right both toggle between the two buttons. Scrolling down stops when the last
        // line reaches the bottom row.
        if (dialogOpen) {
            int action;
            if ((action = mapKey(keyCode)) == -3) {
                dialogSelected ^= 1;
            } else if (action == -4) {
                dialogSelected ^= 1;
            } else if (action == -1) {
                if (dialogScroll > 0) {
                    --dialogScroll;
                }
            } else if (action == -2) {
                if (wrappedLines != null && dialogScroll < wrappedLines.length / 2 - dialogVisible) {
                    ++dialogScroll;
                }
            } else if (action == -5) {
                confirmDialog();
            }

            Main.canvas.repaint();
            return;
        }

        if (pendingInput != null && lastInputTime < now) {
            pendingInput = null;
        }

        switch (state) {
            // Zeroing both timers ends the current screen on the next frame. Skipping the splash
            // still restarts the logo hold at 5000 ms, so skipping the logo needs a second key
            // press.
            case 14:
            case 0:
                splashTimer = 0L;
                holdTimer = 0L;
                break;
            // Selection may briefly reach -1 or `menuCount`; the modulo at the end wraps it, so -1
            // with 5 entries becomes 4. On confirm, the panel is pushed down and the chosen screen
            // opens. Choosing the main screen before the campaign has started shows an intro
            // dialog and opens the pause screen instead.
            case 2: {
                int action;
                startHold(action = mapKey(keyCode));
                if (action == -2) {
                    ++menuSelected;
                } else if (action == -1) {
                    --menuSelected;
                } else if (action == -5) {
                    panelTarget = 242 << 16;
                    if (menuScreens[menuSelected] == GameMenu.mainScreen && !Settings.started) {
                        GameMenu.currentScreen = GameMenu.pauseScreen;
                        Settings.started = true;
                        Settings.startCampaign();
                        showDialog(null, Game.texts[126], Game.texts[132], null, 6316128);
                    } else {
                        GameMenu.currentScreen = menuScreens[menuSelected];
                        if (GameMenu.currentScreen == GameMenu.pauseScreen && !Settings.started) {
                            Settings.started = true;
                            Settings.startCampaign();
                        }
                    }

                    if (menuCommands[menuSelected] != 0) {
                        GameMenu.handleCommand((byte) menuCommands[menuSelected], 0);
                    }

                    state = 1;
                }

                menuSelected = (menuSelected + menuCount) % menuCount;
                break;
            }
            case 1: {
                // Passes the raw key code, since `startHold` does its own mapping.
                startHold(keyCode);
                TextBase item = null;
                if (GameMenu.currentScreen != null && GameMenu.currentScreen.items != null) {
                    item = GameMenu.currentScreen.items[GameMenu.currentScreen.index];
                }

                // On a slot that can spawn, the raw confirm code or the '5' key opens a dialog
                // with a temporary army built from the player's character and colour. Any other
                // key goes to `handleKey` with both its raw and its mapped code.
                if (item instanceof SpawnSlot && ((SpawnSlot) item).canSpawn && (keyCode == -5 || keyCode == 53)) {
                    Army army;
                    showDialog(army = new Army(0, Game.texts[152 + Settings.playerCharacter], Settings.playerColor, Settings.playerCharacter, -1), Game.texts[181 + Settings.playerCharacter], Game.texts[132], null, 6316128);
                } else {
                    GameMenu.handleKey(keyCode, mapKey(keyCode));
                }
                break;
            }
            case 3: {
                int action;
                Game.onKeyPressed(action = mapKey(keyCode));
                break;
            }
        }

        repaint();
    }

    /**
     * Keys '1' to '6' and '8' become the action codes that callers read: '2' and '8' move up and
     * down, '4' and '6' move left and right, and '5' confirms. Every other code is returned
     * unchanged, so a device key already equal to one of these codes acts the same way.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case 49:
                return -6;
            case 50:
                return -1;
            case 51:
                return -7;
            case 52:
                return -3;
            case 53:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                return keyCode;
        }
    }

    /**
     * Starts a 100 ms ornament nudge: up and down move the left ornament, left and right move the
     * right one, and confirm lifts both by 9 px.
     */
    private static void startHold(int keyCode) {
        int action;
        if ((action = mapKey(keyCode)) == -2) {
            upDir = 1;
            upHoldUntil = now + 100L;
        } else if (action == -1) {
            upDir = -1;
            upHoldUntil = now + 100L;
        } else if (action == -3) {
            downDir = 1;
            downHoldUntil = now + 100L;
        } else if (action == -4) {
            downDir = -1;
            downHoldUntil = now + 100L;
        } else if (action == -5) {
            upDir = -1;
            downDir = -1;
            upHoldUntil = now + 100L;
            downHoldUntil = now + 100L;
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void hideNotify() {
    }

    /**
     * Repaints when the canvas becomes visible again.
     */
    public final void showNotify() {
        repaint();
    }
}
