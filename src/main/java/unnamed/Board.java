package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only game board: a 16x16 grid of units, shot state and per-tile shading, plus the cursor
 * impact animation and kamikaze markers. Screen tiles are 13 px with the grid origin at (15,19) on
 * screen; the back buffer has its origin at (0,0).
 */
public final class Board {

    public static Unit[][]    cells;      // cells[x][y] -- unit occupying each cell of the 16x16 grid
    public static boolean[][] revealed;   // revealed[x][y] -- cells already shot at
    public static byte[][] tileShade;     // per-cell 0/1/2 decoration index

    // Cursor and its impact animation
    public static int cursorX;
    public static int cursorY;
    /**
     * Set to GameCanvas2.now on every cursor move; 0 means no move yet, so the next select is
     * never blocked.
     */
    public static long  lastHighlightClock = 0L;  // clock of the last cursor move
    public static int     highlightHopMs = 1000;  // ms per animation frame
    /**
     * Chooses blast frames (true) or fire frames (false) in drawExplosion and the 150 or 100 ms
     * frame length.
     */
    public static boolean selectionValid = false; // cursor cell is empty or holds a sunk unit

    // Kamikaze markers: position and whether a live enemy unit borders it
    public static int markCount = 0;
    /**
     * Fixed 20 slots; addKamikaze does not check markCount, so a 21st marker throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[]     markX  = new int[20];
    public static int[]     markY  = new int[20];
    public static boolean[] markAlert  = new boolean[20];

    /** Allocate the 16x16 grids and reset the highlight clock and markers. */
    public static void init() {
        lastHighlightClock = 0L;
        markCount = 0;
        cells = new Unit[16][16];
        revealed = new boolean[16][16];
        tileShade = new byte[16][16];
    }

    /** Empty the grids, reset the highlight clock and markers, and roll a random 0-2 shade per tile. */
    public static void clearBoard() {
        lastHighlightClock = 0L;
        markCount = 0;
        for (int cx = 0; cx < 16; cx++)
            for (int cy = 0; cy < 16; cy++) {
                Board.cells[cx][cy] = null;
                Board.revealed[cx][cy] = false;
                // The mask keeps the value non-negative, so the shade is always 0, 1 or 2; it
                // shifts the tile source by 0, 13 or 26 px.
                Board.tileShade[cx][cy] = (byte) ((ByteUtil.random.nextInt() & 0xFFFF) % 3);
            }
    }

    /** Mark a kamikaze target. */
    public static void addKamikaze(int cx, int cy) {
        markX[markCount] = cx;
        markY[markCount] = cy;
        markAlert[markCount] = false;
        // The alert must be known before the announcement below picks its frame, and markCount is
        // bumped only afterwards so updateAlert sees this slot.
        Board.updateAlert(markCount);
        // Announce it; the message frame depends on whether a live enemy unit borders it.
        GameCanvas2.showDialog(Game.units[0],
                markAlert[markCount] ? Game.texts[173] : Game.texts[172],
                Game.texts[132],
                null, 0x606060, 2000L, 5000L, 0);
        markCount++;
    }

    /** Alert test for one marker slot: does a live enemy unit stand in the 3x3 around
     *  (markX,markY)? */
    private static void updateAlert(int i) {
        int cx = markX[i];
        int cy = markY[i];
        markAlert[i] = false;
        for (int ax = cx - 1; ax <= cx + 1; ax++)
            for (int ay = cy - 1; ay <= cy + 1; ay++) {
                Unit su;
                // Neighbours off the grid are skipped, so markers on an edge or corner test fewer
                // than nine cells.
                if (ay < 0 || ay >= 16 || ax < 0 || ax >= 16 || (su = Board.cells[ax][ay]) == null) continue;
                // skip sunk units and units of the first entry
                if (su.size == su.hits || su.owner == Game.units[0]) continue;
                markAlert[i] = true;
                return;
            }
    }

    /** Recompute every marker's alert flag against the current board. */
    public static void updateAlerts() {
        for (int i = 0; i < markCount; i++) Board.updateAlert(i);
    }

    /** Resolve one shot landing on a tile: hits the unit there, or counts a miss for the
     *  first entry. Ignores out-of-range coords and tiles already revealed. */
    public static void revealAt(int cx, int cy) {
        if (cx < 0 || cx >= 16 || cy < 0 || cy >= 16) return;
        Board.selectCell(cx, cy);  // show the shot cursor before the impact
        if (Board.revealed[cx][cy]) return;

        Unit unit;
        // A cell holding a unit with no owner counts as empty water here.
        if ((unit = Board.cells[cx][cy]) != null && unit.owner != null) {
            unit.hit();
            // In mode 1 the first entry's hit position is stored as the next target.
            if (Game.gameMode == 1 && Game.selectedUnit == Game.units[0]) {
                Game.cursorX = cx;
                Game.cursorY = cy;
            }
        } else if (Game.selectedUnit == Game.units[0]) {
            // A miss by the first entry counts in missCount; a miss by any other entry changes
            // nothing but the reveal.
            Game.missCount++;
        }
        // Set only after hit() so a second shot on the same cell returns early above and cannot
        // hit twice.
        Board.revealed[cx][cy] = true;
        Board.drawCell(cx, cy);
    }

    /** Move the cursor to (cx,cy) and restart its impact animation. A second move in the
     *  same tick is ignored unless the previous cell was empty or sunk; landing on a live
     *  unit starts the alert effect. */
    private static void selectCell(int cx, int cy) {
        // Blocks repeat selects in the same tick while the last cell was a live unit, so one alert
        // effect plays per tick.
        if (lastHighlightClock == GameCanvas2.now && !selectionValid) return;

        // Clearing the clock lets the test below start the alert effect even when this select
        // happens in the same tick.
        if (selectionValid) lastHighlightClock = 0L;  // allow same-frame re-highlight
        selectionValid = Board.cells[cx][cy] == null || Board.cells[cx][cy].hits == Board.cells[cx][cy].size;
        if (lastHighlightClock != GameCanvas2.now && !selectionValid)
            MusicCanvas.playTrack(MusicCanvas.speechPlayer, Settings.sfxVolume);

        Board.cursorX = cx;
        Board.cursorY = cy;
        lastHighlightClock = GameCanvas2.now;
        highlightHopMs = selectionValid ? 150 : 100;
    }

    /** Draw the impact animation at the cursor: blast frames for an empty or sunk cell,
     *  fire frames otherwise. */
    public static void drawExplosion(Graphics graphics) {
        try {
            // frames since the last cursor move
            int tick = (int) (GameCanvas2.now - lastHighlightClock) / highlightHopMs;
            int frame;
            int drawX;
            int drawY;

            if (Board.selectionValid) {
                if (tick < 0 || tick >= Layout.blastHeights.length) return;
                frame = tick;
                // Centres the frame on the tile: cell 2 gives 15+26+6 = 47, minus half the frame
                // width.
                drawX = 15 + Board.cursorX * 13 + 6 - Layout.blastWidths[frame] / 2;
                drawY = 19 + Board.cursorY * 13 + 6 - Layout.blastHeights[frame] / 2;
                graphics.setClip(drawX, drawY, Layout.blastWidths[frame], Layout.blastHeights[frame]);
                graphics.drawImage(Game.effectSheet, drawX - Layout.blastOffsetX[frame], drawY - Layout.blastOffsetY[frame], 0x14);
            } else {
                if (tick < 0 || tick >= Layout.fireHeights.length) return;
                frame = tick;
                drawX = 15 + Board.cursorX * 13 + 6 - Layout.fireWidths[frame] / 2;
                drawY = 19 + Board.cursorY * 13 + 6 - Layout.fireHeights[frame] / 2;
                graphics.setClip(drawX, drawY, Layout.fireWidths[frame], Layout.fireHeights[frame]);
                graphics.drawImage(Game.effectSheet, drawX - Layout.fireOffsetX[frame], drawY - Layout.fireOffsetY[frame], 0x14);
            }
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }

    /** A kamikaze strike landed on (cx,cy): a unit there is hit on all its cells,
     *  otherwise a first-time miss is counted for the first entry. */
    public static void hitKamikaze(int cx, int cy) {
        try {
            // Out-of-range coordinates do nothing, not even a cursor move.
            if (cx >= 0 && cx < 16 && cy >= 0 && cy < 16) {
                Board.selectCell(cx, cy);  // show the shot cursor before the impact
                if (Board.cells[cx][cy] != null && Board.cells[cx][cy].owner != null) {
                    // Hits every unrevealed cell of the unit, so one strike can sink it outright.
                    Board.revealUnit(Board.cells[cx][cy]);
                } else if (!Board.revealed[cx][cy] && Game.selectedUnit == Game.units[0]) {
                    Game.missCount++;
                }
                Board.revealed[cx][cy] = true;
                Board.drawCell(cx, cy);
            }
        } catch (Exception e) {
            System.out.println("Exception hitKamikaze");
            e.printStackTrace();
        }
    }

    /** Hit every unrevealed cell occupied by the given unit. */
    public static void revealUnit(Unit k) {
        for (int cy = 0; cy < 16; cy++) {
            for (int cx = 0; cx < 16; cx++) {
                // Cells already revealed are skipped so each cell hits the unit at most once.
                if (Board.cells[cx][cy] == k && !Board.revealed[cx][cy]) {
                    k.hit();
                    Board.revealed[cx][cy] = true;
                    Board.drawCell(cx, cy);
                }
            }
        }
    }

    // Pulsing rings around the kamikaze markers.
    public static void drawMarkers(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < markCount; i++) {
            graphics.setColor(markAlert[i] ? 0xFF8080 : 0x40FF40);
            Board.drawCircle(graphics,
                    15 + markX[i] * 13 + 6,
                    19 + markY[i] * 13 + 6,
                    43 + (Game.sineTable[(int) (GameCanvas2.now >>> 2) & 0xFF] * 13 >> 10));
        }
    }

    /** Circle outline of the given diameter centred on (cx,cy). */
    private static void drawCircle(Graphics graphics, int cx, int cy, int diameter) {
        graphics.drawArc(cx - diameter / 2, cy - diameter / 2, diameter, diameter, 0, 360);
    }

    /** The aim reticle: a pulsing circle plus crosshair lines. weapon 2 shifts it half a
     *  cell and adds an inner ring; weapon 5 draws in magenta with an inner ring. */
    public static void drawTarget(Graphics graphics, int cx, int cy) {
        graphics.setColor(0xBB0000);  // dark red
        graphics.setClip(15, 19, 209, 209);
        int size = 0;
        int px = cx * 13 + 15 + 6;  // tile center x
        int py = cy * 13 + 19 + 6;  // tile center y

        if (Game.weapon == 2) {
            // Moves the centre to the tile's top-left corner, that is the meeting point of four
            // cells.
            px -= 6;
            py -= 6;
            Board.drawCircle(graphics, px, py, 52 - 13 + (Game.sineTable[(int) (GameCanvas2.now >>> 1) & 0xFF] * 13 >> 10));
            size = 52;
        } else if (Game.weapon == 5) {
            graphics.setColor(0xBB00BB);
            Board.drawCircle(graphics, px, py, 13 + (Game.sineTable[(int) (GameCanvas2.now >>> 1) & 0xFF] * 13 >> 10));
            size = 39;
        } else if (Game.weapon == 4) {
            size = 39;
        } else {
            size = 13;
        }
        // The pulse is added on top of the mode's base size, so in modes 2 and 5 the outer ring
        // sits outside the inner one.
        size += Game.sineTable[(int) (GameCanvas2.now >>> 1) & 0xFF] * 13 >> 10;
        Board.drawCircle(graphics, px, py, size);
        // crosshair lines from the circle edge outward
        graphics.drawLine(0, py, px - size / 2, py);
        graphics.drawLine(px + size / 2, py, 240, py);
        graphics.drawLine(px, 0, px, py - size / 2);
        graphics.drawLine(px, py + size / 2, px, 233);
    }

    // Redraws the whole board background into the buffer.
    public static void renderBoard() {
        synchronized (Main.lock) {
            Graphics graphics;
            (graphics = Game.boardGraphics).setClip(0, 0, Game.boardImage.getWidth(), Game.boardImage.getHeight());
            graphics.setColor(0x4D86);
            graphics.fillRect(0, 0, Game.boardImage.getWidth(), Game.boardImage.getHeight());
            for (int ty = 0; ty < 16; ty++) {
                for (int tx = 0; tx < 16; tx++) {
                    int touch = Board.tileShade[tx][ty] * 13;
                    graphics.setClip(tx * 13, ty * 13, 13, 13);
                    graphics.drawImage(Game.tileImage,
                            revealed[tx][ty]
                                    ? tx * 13 - (3 * 13) - touch
                                    : tx * 13 - touch,
                            ty * 13, 0);
                }
            }
        }
    }

    public static void drawUnits(Graphics graphics) {
        // While delayUntil lies ahead, units are hidden for 300 ms out of every 600 ms.
        if (Game.delayUntil > GameCanvas2.now && GameCanvas2.now % 600L < 300L) return;  // fleet-flash blink
        // Pass 0 then pass 1 over all units, so everything drawn in the first pass lies beneath
        // every unit of the second.
        for (int plane = 0; plane < 2; plane++)
            for (int unit = 0; unit < Game.units.length; unit++) {
                Army entry;
                if ((entry = Game.units[unit]) != null)
                    for (int t = 0; t < entry.unitCount; t++) {
                        Unit draw = entry.units[t];
                        // Entry 0's units are always drawn; other entries' only when sunk or when
                        // screenState is 5.
                        if (unit == 0 || draw.hits == draw.size || Game.screenState == 5)
                            draw.paint(graphics, plane == 0);
                    }
            }
    }

    // Restores one tile in the buffer.
    public static void drawCell(int tx, int ty) {
        // Same per-tile draw as renderBoard; the lock keeps it from interleaving with a full
        // redraw.
        synchronized (Main.lock) {
            Graphics graphics = Game.boardGraphics;
            int touch = Board.tileShade[tx][ty] * 13;
            graphics.setClip(tx * 13, ty * 13, 13, 13);
            graphics.drawImage(Game.tileImage,
                    revealed[tx][ty]
                            ? tx * 13 - (3 * 13) - touch
                            : tx * 13 - touch,
                    ty * 13, 0);
        }
    }

    /** Spark tiles for revealed-but-unsunk units: 4-step cycle, offset by cell+shade so
     *  neighbors don't pulse in lockstep. */
    public static void drawBlasts(Graphics graphics) {
        for (int modeAge = 0; modeAge < 16; modeAge++)
            for (int s = 0; s < 16; s++) {
                Unit ue;
                if ((ue = Board.cells[s][modeAge]) != null && Board.revealed[s][modeAge] && ue.hits != ue.size) {
                    // Only the low 16 bits of the clock are used, so the cycle jumps once about
                    // every 65.5 s; adding cell and shade keeps neighbours out of phase.
                    int i = (int) ((GameCanvas2.now & 0xFFFF) / 300L + s + modeAge + Board.tileShade[s][modeAge]) % Layout.sparkHeights.length;
                    int drawX = 15 + s * 13 + 6 - Layout.sparkWidths[i] / 2;
                    int drawY = 19 + modeAge * 13 + 6 - Layout.sparkHeights[i] / 2;
                    graphics.setClip(drawX, drawY, Layout.sparkWidths[i], Layout.sparkHeights[i]);
                    graphics.drawImage(Game.effectSheet, drawX - Layout.sparkOffsetX[i], drawY - Layout.sparkOffsetY[i], 0x14);
                }
            }
    }
}
