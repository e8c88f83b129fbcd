/*
 * Models one placed unit on the 16 by 16 Board: place tries random positions until canPlace finds
 * free in-bounds cells, then markCells writes the unit into Board.cells and sets size to its cell
 * count. hit records one strike, counting down owner.remaining and updating stats and dialogs.
 * paint draws the unit from the Game.sprites sheet in 13-pixel cells, coloured by its owner's
 * colour. The static heights and widths tables, indexed by type, drive the bounds checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit {

  public Unit(final int type, final Army army) {
    this.type = type;
    owner = army;
  }

  /**
   * Picks a sprite region and fill box for the type and orientation, then draws through a clip so
   * only that region of the sheet shows; any exception is swallowed and drawing stops.
   */
  public final void paint(final Graphics g, final boolean shadow) {
    try {
      int srcX = 0;
      int srcY = 0;
      int cellsWide = 0;
      int cellsHigh = 0;
      int offsetX = Layout.frameIndexA[type];
      int offsetY = Layout.frameIndexB[type];
      int fillWidth = Layout.frameIndexC[type];
      int fillHeight = Layout.frameIndexD[type];
      // Orientation 1 lays the unit along x, several cells wide and one high, and uses the Layout
      // offsets as given.
      if (orientation == 1) {
        cellsHigh = 1;
        srcX = 0;
        srcY = 0;
        switch (type) {
          case 3: // '\003'
            srcX = 0;
            srcY = 5;
            cellsWide = 4;
            break;

          case 2: // '\002'
            srcX = 0;
            srcY = 0;
            cellsWide = 3;
            break;

          case 1: // '\001'
            srcX = 2;
            srcY = 4;
            cellsWide = 2;
            break;

          case 5: // '\005'
            srcX = 1;
            srcY = 1;
            cellsWide = 2;
            cellsHigh = 2;
            break;

          default:
            break;
        }
      } else {
        // Other orientations lay it along y, so the Layout x and y offsets and fill sizes are
        // swapped; type 5 is square and restores them.
        cellsWide = 1;
        int tmp = 0;
        tmp = offsetX;
        offsetX = offsetY;
        offsetY = tmp;
        tmp = fillWidth;
        fillWidth = fillHeight;
        fillHeight = tmp;
        switch (type) {
          case 3: // '\003'
            srcX = 0;
            srcY = 1;
            cellsHigh = 4;
            break;

          case 2: // '\002'
            srcX = 3;
            srcY = 0;
            cellsHigh = 3;
            break;

          case 1: // '\001'
            srcX = 1;
            srcY = 3;
            cellsHigh = 2;
            break;

          case 5: // '\005'
            srcX = 1;
            srcY = 1;
            cellsWide = 2;
            cellsHigh = 2;
            offsetX = Layout.frameIndexA[type];
            offsetY = Layout.frameIndexB[type];
            fillWidth = Layout.frameIndexC[type];
            fillHeight = Layout.frameIndexD[type];
            break;

          default:
            break;
        }
      }
      // Converts grid units to pixels at 13 per cell, so srcY 5 becomes 65.
      srcX *= 13;
      srcY *= 13;
      // Shifts to the board origin; the shift is undone at the end.
      g.translate(15, 19);
      // A unit that is not fully hit draws a black shadow 3 pixels down and right, using the sheet
      // region 78 pixels (six cells) lower, then restores srcY.
      if (hits != size) {
        if (shadow) {
          g.setColor(0);
          g.setClip(column * 13 + 3, row * 13 + 3, cellsWide * 13, cellsHigh * 13);
          g.fillRect(column * 13 + offsetX + 3, row * 13 + offsetY + 3, fillWidth, fillHeight);
          srcY += 78;
          // Drawing the whole sheet at minus srcX and srcY puts that sheet point on the unit's
          // cell, and the clip hides the rest; anchor 20 is TOP | LEFT.
          g.drawImage(Game.sprites, column * 13 - srcX + 3, row * 13 - srcY + 3, 20);
          srcY -= 78;
        }
        // Live units use the light owner colour and fully hit ones the dark colour, indexed by
        // owner.color.
        g.setColor(lightColors[owner.color]);
      } else {
        g.setColor(darkColors[owner.color]);
      }
      if (!shadow) {
        g.setClip(column * 13, row * 13, cellsWide * 13, cellsHigh * 13);
        g.fillRect(column * 13 + offsetX, row * 13 + offsetY, fillWidth, fillHeight);
        // Fully hit units draw from the lower sheet region, the same one the shadow uses.
        if (hits == size) {
          srcY += 78;
        }
        g.drawImage(Game.sprites, column * 13 - srcX, row * 13 - srcY, 20);
      }
      g.translate(-15, -19);
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * The stats check must come before hits++ because it reads the old count.
   */
  public final void hit() {
    // Stats count only hits by the army at Game.units[0] on other armies: the first hit adds to
    // shipsFound, and the hit that makes hits equal size adds to shipsSunk.
    if (Game.selectedUnit == Game.units[0] && owner != Game.units[0]) {
      if (hits == 0) {
        Game.shipsFound++;
      } else if (hits == size - 1) {
        Game.shipsSunk++;
      }
      Game.hitCount++;
    }
    owner.remaining--;
    hits++;
    if (hits == size) {
      int i;
      // When another army finishes a unit of Game.units[0], i is 0..7, and a dialog from texts
      // 5..8 shows for i up to 3, about half the time.
      if (owner == Game.units[0] && Game.selectedUnit != Game.units[0] && (i = ByteUtil.random.nextInt() & 7) <= 3) {
        GameCanvas2.showDialog(Game.selectedUnit, Game.texts[5 + i], Game.texts[132], null, 6316128, 1000L, 5000L, 0);
      }
      Board.updateAlerts();
    }
    // An army other than Game.units[0] that reaches remaining 0 triggers one of texts 140..143.
    if (owner != Game.units[0] && owner.remaining == 0) {
      final int j = ByteUtil.random.nextInt() & 3;
      GameCanvas2.showDialog(Game.selectedUnit, Game.texts[140 + j], Game.texts[132], null, 6316128, 1000L, 5000L, 0);
    }
  }

  /**
   * Retries random positions until canPlace accepts one and does not return before that; the
   * locals become fields only in markCells.
   */
  public final void place() {
    do {
      final int orientation = ByteUtil.random.nextInt() & 1;
      final int column = (ByteUtil.random.nextInt() & 0xffff) % 16;
      final int row = (ByteUtil.random.nextInt() & 0xffff) % 16;
      if (canPlace(column, row, orientation)) {
        markCells(column, row, orientation);
        return;
      }
    } while (true);
  }

  /**
   * Orientation 0 extends along the second index of Board.cells and other orientations along the
   * first; size ends as the cell count, so type 3 adds 1 + 1 + 2 = 4 for cells at offsets 0..3.
   */
  private void markCells(final int column, final int row, final int orientation) {
    int col = column;
    int r = row;
    this.column = col;
    this.row = r;
    this.orientation = orientation;
    size = 0;
    Board.cells[col][r] = this;
    if (type == 5) {
      size = 4;
      Board.cells[col][r + 1] = this;
      Board.cells[col + 1][r] = this;
      Board.cells[col + 1][r + 1] = this;
      return;
    }
    if (orientation == 0) {
      switch (type) {
        case 3: // '\003'
          size++;
          Board.cells[col][r + 3] = this;
          size++;
          Board.cells[col][r + 2] = this;
          size += 2;
          Board.cells[col][r + 1] = this;
          return;

        case 2: // '\002'
          size++;
          Board.cells[col][r + 2] = this;
          size += 2;
          Board.cells[col][r + 1] = this;
          return;

        case 1: // '\001'
          size += 2;
          Board.cells[col][r + 1] = this;
          return;

        case 4: // '\004'
          return;
      }
    } else {
      switch (type) {
        case 3: // '\003'
          size++;
          Board.cells[col + 3][r] = this;
          size++;
          Board.cells[col + 2][r] = this;
          size += 2;
          Board.cells[col + 1][r] = this;
          return;

        case 2: // '\002'
          size++;
          Board.cells[col + 2][r] = this;
          size += 2;
          Board.cells[col + 1][r] = this;
          return;

        case 1: // '\001'
          size += 2;
          Board.cells[col + 1][r] = this;
          return;

        case 4: // '\004'
          return;
      }
    }
  }

  /**
   * Bounds are checked first so the cell checks below never index past 15: for type 3 at
   * orientation 0, heights 1 and widths 4 allow a column up to 15 and a row up to 12.
   */
  private boolean canPlace(final int column, final int row, final int orientation) {
    if (orientation == 0) {
      if (column + heights[type] > 16) {
        return false;
      }
      if (row + widths[type] > 16) {
        return false;
      }
    } else {
      if (column + widths[type] > 16) {
        return false;
      }
      if (row + heights[type] > 16) {
        return false;
      }
    }
    // Every cell the unit would cover must be empty; overlapping any unit rejects the spot.
    switch (type) {
      case 3: // '\003'
        if (orientation == 0) {
          if (Board.cells[column][row] != null || Board.cells[column][row + 1] != null || Board.cells[column][row + 2] != null ||
              Board.cells[column][row + 3] != null) {
            return false;
          }

        } else if (Board.cells[column][row] != null || Board.cells[column + 1][row] != null || Board.cells[column + 2][row] != null ||
            Board.cells[column + 3][row] != null) {
          return false;
        }
        break;

      case 2: // '\002'
        if (orientation == 0) {
          if (Board.cells[column][row] != null || Board.cells[column][row + 1] != null || Board.cells[column][row + 2] != null) {
            return false;
          }

        } else if (Board.cells[column][row] != null || Board.cells[column + 1][row] != null || Board.cells[column + 2][row] != null) {
          return false;
        }
        break;

      case 1: // '\001'
        if (orientation == 0) {
          if (Board.cells[column][row] != null || Board.cells[column][row + 1] != null) {
            return false;
          }

        } else if (Board.cells[column][row] != null || Board.cells[column + 1][row] != null) {
          return false;
        }
        break;

      case 5: // '\005'
        if (Board.cells[column][row] != null || Board.cells[column][row + 1] != null || Board.cells[column + 1][row] != null ||
            Board.cells[column + 1][row + 1] != null) {
          return false;
        }

        break;
    }
    return true;
  }

  public int type = 0;
  public Army owner = null;
  public int column = 0;
  public int row = 0;
  public int orientation = 0;
  /**
   * The number of cells covered, set by markCells; hit counts the unit as finished when hits
   * reaches it.
   */
  public int size = 0;
  public int hits = 0;
  /**
   * Footprint per type used by canPlace: heights across the unit and widths along it; index 0 is
   * 0.
   */
  public static final int[] heights;
  public static final int[] widths;
  public static final int[] lightColors;
  public static final int[] darkColors;
  static {
    heights = new int[] { 0, 1, 1, 1, 1, 2 };

    widths = new int[] { 0, 2, 3, 4, 5, 2 };

    lightColors = new int[] { 16724016, 3211056, 3158271, 16777008 };

    darkColors = new int[] { 8329240, 1605400, 1579135, 8355608 };
  }

}
