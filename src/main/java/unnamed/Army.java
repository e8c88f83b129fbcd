/*
 * Runs one side of the game: it places a fleet of units on the shared 16 by 16 Board, keeps a
 * per-move-type stock in counts, and picks attacks in chooseMove. createUnits fills units through
 * Unit.place and sets remaining to the total cell count, which Unit.hit then counts down.
 * chooseMove first sets the static aggressive and threatened flags, then fills the shared
 * scoreGrid through scoreTile, scoreNeighbors and threatAt, and only then ranks candidate targets
 * with scoreMove and scoreLine before handing the best one to Game.queueAttack. The static
 * candidate order, score grid and flags are shared by every Army.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Army {

  public Army(final int side, final byte[] name, final byte color, final byte character, final int moves) {
    this.side = side;
    this.moves = moves;
    this.name = name;
    this.color = color;
    this.character = character;
    // Slot 5 starts at 0 in the field initializer, so this line is what gives the army its 2 by 2
    // type 5 unit; slot 4 is not read by createUnits.
    unitSlots[3] = unitSlots[2] = unitSlots[1] = unitSlots[5] = 1;
  }

  /**
   * Passes each own unit to Board.revealUnit, then either ends the turn, advances it when this is
   * the army at Game.units[0] outside game mode 3, or does neither; the dialog is shown in every
   * case.
   */
  public final void finishTurn() {
    for (int i = 0; i < unitCount; i++) {
      Board.revealUnit(units[i]);
    }

    if (Game.isOneUnitLeft() || Game.endPending) {
      Game.endTurn();
    } else if (this == Game.units[0] && Game.gameMode != 3) {
      GameCanvas2.hintShown = false;
      Game.advanceTurn();
    }
    GameCanvas2.showDialog(this, Game.texts[131], Game.texts[132], null, 6316128, 0L, 5000L, 0);
  }

  /**
   * counts[0] is always reset to 300, while types 1..5 are set according to the mode.
   */
  public final void initCounts(final int mode) {
    counts[0] = 300;
    int extra = 0;
    switch (mode) {
      case 0: // '\0'
        break;

      // No break here: mode 2 falls through into mode 1, so types 1..5 get 6 each, mode 1 gives 3
      // and mode 0 gives 0.
      case 2: // '\002'
        extra += 3;

      case 1: // '\001'
        extra += 3;
        break;

      case 3: // '\003'
        counts[5] = counts[4] = counts[3] = counts[2] = counts[1] = 0;
        Game.rng.setSeed(Game.stockSeed);
        // Mode 3 spreads 10 to 29 rolls over types 1..5 from a fixed seed, so the same stockSeed
        // always gives the same stock.
        int rolls = 10 + (Game.rng.nextInt() & 0xffff) % 20;
        for (int j = 0; j < rolls; j++) {
          counts[(Game.rng.nextInt() & 0xffff) % 5 + 1]++;
        }

        return;

      case 4: // '\004'
        counts[5] = counts[4] = counts[3] = counts[2] = counts[1] = 0;
        Game.rng.setSeed(Game.stockSeed);
        int k = 0;
        // Mode 4 hands out exactly Game.bonusWeapons extra moves, seeded by stockSeed.
        while (k < Game.bonusWeapons) {
          counts[(Game.rng.nextInt() & 0xffff) % 5 + 1]++;
          k++;
        }
        return;

      // Any other mode leaves counts 1..5 as they were.
      default:
        return;
    }
    counts[5] = extra;
    counts[4] = extra;
    counts[3] = extra;
    counts[2] = extra;
    counts[1] = extra;
  }

  /**
   * Sets moveIndex to -1. When screenState is 1 and lastAttackTier is set, only type 0 is refilled
   * and types 1..5 keep what is left; otherwise the whole stock is rebuilt from Game.stockMode.
   */
  public final void prepareCounts() {
    moveIndex = -1;
    if (Game.screenState == 1 && Game.lastAttackTier != -1) {
      counts[0] = 300;
      return;
    } else {
      initCounts(Game.stockMode);
      return;
    }
  }

  /**
   * clearUnits must run first so totalSize and unitCount restart at zero; units has 10 slots, so
   * slots 1, 2, 3 and 5 together must stay at or below 10.
   */
  public final void createUnits() {
    clearUnits();
    for (int i = 0; i < unitSlots[1]; i++) {
      addUnit(1, this);
    }

    for (int j = 0; j < unitSlots[2]; j++) {
      addUnit(2, this);
    }

    for (int k = 0; k < unitSlots[3]; k++) {
      addUnit(3, this);
    }

    for (int l = 0; l < unitSlots[5]; l++) {
      addUnit(5, this);
    }
    // remaining drops by one per hit in Unit.hit and reaches 0 once the hits equal this total.
    remaining = totalSize;
  }

  private void addUnit(final int type, final Army army) {
    // place must run before size is read, because markCells inside it sets size; a type 3 unit,
    // for example, adds 4 to totalSize.
    units[unitCount] = new Unit(type, army);
    units[unitCount].place();
    totalSize += units[unitCount].size;
    unitCount++;
  }

  private void clearUnits() {
    totalSize = unitCount = remaining = 0;
  }

  public final void chooseMove() {
    threatened = false;
    int bestScore = Integer.MIN_VALUE;
    byte bestRow = 0;
    byte bestCol = 0;
    int bestType = 0;
    int bestLine = 0;
    int shuffleIndex = 0;
    int lineIndex = 0;
    int damaged = 0;
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        Unit unit;
        // Counts cells, not units, of enemy units that are hit but not fully hit: a 4-cell unit
        // with 2 hits adds 4.
        if ((unit = Board.cells[x][y]) != null && unit.owner != this && unit.hits != unit.size && unit.hits != 0) {
          damaged++;
        }
        // Shuffles the 256 row/column pairs so that ties and the scan order vary between turns.
        int swapIndex = ByteUtil.random.nextInt() & 0xff;
        final byte tmp = rowOf[shuffleIndex];
        rowOf[shuffleIndex] = rowOf[swapIndex];
        rowOf[swapIndex] = tmp;
        final byte tmpCol = colOf[shuffleIndex];
        colOf[shuffleIndex] = colOf[swapIndex];
        colOf[swapIndex] = tmpCol;
        shuffleIndex++;
      }

    }

    // aggressive is true with a chance of aggression/256, about one in four for aggression 64.
    aggressive = (ByteUtil.random.nextInt() & 0xff) < aggression;
    if (damaged > 0) {
      // With two units alive the modulus is 1, so threatened is always set; with more alive units
      // the chance falls to about one in (alive - 1).
      threatened = (ByteUtil.random.nextInt() & 0xffff) % (Game.countAliveUnits() - 1) == 0;
      // The mask yields at most 21, so more than 21 damaged cells always force threatened.
      if (damaged > (ByteUtil.random.nextInt() & 0x15)) {
        threatened = true;
      }
    }
    int moveType;
    // When threatened, types 1 and 2 are excluded, and otherwise type 3 is; only types with stock
    // left qualify, and type 0 qualifies in both branches while counts[0] > 0.
    if (threatened) {
      do {
        moveType = (ByteUtil.random.nextInt() & 0xffff) % 5;
      } while (counts[moveType] <= 0 || moveType == 2 || moveType == 1);
      if (moveType == 3) {
        aggressive = false;
      }
    } else {
      do {
        moveType = (ByteUtil.random.nextInt() & 0xffff) % 5;
      } while (counts[moveType] <= 0 || moveType == 3);
    }
    if (moveType == 4) {
      aggressive = false;
    }
    // The grid is filled after the flags are set because scoreTile and threatAt read them;
    // scoreMove then reads it through getScore.
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        scoreGrid[x][y] = scoreTile(x, y);
      }
    }

    // Line moves pick one of the 64 edge entries; the others pick one of the 256 cells
    final int candidates = moveType == 1 ? 64 : 256;
    for (int n = 0; n < candidates; n++) {
      final byte row = rowOf[n];
      final byte col = colOf[n];
      // Revealed cells are skipped, except for line moves, whose target is the edge index n rather
      // than row and col.
      if (!Board.revealed[row][col] || moveType == 1) {
        if (moveType == 1) {
          lineIndex = n;
        }
        int score = scoreMove(row, col, moveType, lineIndex);
        if (moveType != 0) {
          // Non-zero types get random jitter below (255 - aggression) / 4: with aggression 55 that
          // is 0 to 49, so higher aggression leaves scores less noisy.
          score += (ByteUtil.random.nextInt() & 0xffff) % ((255 - aggression) / 4);
        }
        // A tie replaces the current best with a chance of one in four.
        if (score > bestScore || score == bestScore && (ByteUtil.random.nextInt() & 3) == 0) {
          bestScore = score;
          bestRow = row;
          bestCol = col;
          bestType = moveType;
          bestLine = lineIndex;
        }
      }
    }

    // A line attack is sent with 17, outside the 0..15 board, as its row and column, and bestLine
    // carries its target.
    if (bestType == 1) {
      bestRow = bestCol = 17;
    }
    Game.queueAttack(side, bestRow, bestCol, bestType, bestLine, Game.turnCounter);
  }

  /**
   * An unrevealed own cell returns Integer.MIN_VALUE, so it never beats a real score; otherwise
   * the cached scoreGrid values are summed over the shape of the move type.
   */
  private int scoreMove(final int x, final int y, final int type, final int line) {
    final boolean revealed = Board.revealed[x][y];
    Unit unit;
    if ((unit = Board.cells[x][y]) != null && unit.owner == this && !revealed) {
      return Integer.MIN_VALUE;
    }
    switch (type) {
      case 1: // '\001'
        return scoreLine(line);

      case 2: // '\002'
        // Twelve cells: two each in rows y-2 and y+1, and four each in rows y-1 and y from x-2 to
        // x+1; the sum is halved.
        return (getScore(x - 1, y - 2) + getScore(x, y - 2) + getScore(x - 2, y - 1) +
            getScore(x - 1, y - 1) + getScore(x, y - 1) + getScore(x + 1, y - 1) + getScore(x - 2, y)
            + getScore(x - 1, y) + getScore(x, y) + getScore(x + 1, y) + getScore(x - 1, y + 1) + getScore(x, y + 1)) / 2;

      case 0: // '\0'
        return getScore(x, y);

      case 3: // '\003'
        return getScore(x, y);

      case 4: // '\004'
        // Plus shape: the cell and its four neighbours.
        return getScore(x, y) + getScore(x, y - 1) + getScore(x - 1, y) + getScore(x + 1, y) + getScore(x, y + 1);
    }
    return 0;
  }

  // Walks inward from one of the 64 edge positions until a unit stops the line
  private int scoreLine(int line) {
    int stepY = 0;
    int stepX = 0;
    int x;
    int y;
    if (line < 16) {
      x = line;
      y = 0;
      stepY = 1;
    } else if (line < 32) {
      x = 15;
      y = line - 16;
      stepX = -1;
    } else if (line < 48) {
      x = 48 - line - 1;
      y = 15;
      stepY = -1;
    } else {
      x = 0;
      y = 64 - line - 1;
      stepX = 1;
    }
    int total = 0;
    int steps = 0;
    do {
      final Unit unit = Board.cells[x][y];
      final boolean revealed = Board.revealed[x][y];
      steps++;
      if (!revealed) {
        total += getScore(x, y);
      }
      // Stops on a unit that is not fully hit, or on any unit on a revealed cell; each visited
      // cell adds 1 through steps, so stopping on the third cell adds 3 plus the unrevealed
      // scores.
      if (unit != null && (unit.hits != unit.size || revealed)) {
        return total + steps;
      }
      x += stepX;
      y += stepY;
    } while (x >= 0 && x < 16 && y >= 0 && y < 16);
    return total + steps;
  }

  /**
   * Positions off the board count 0, which lets scoreMove shapes overhang the edge.
   */
  private static int getScore(final int x, final int y) {
    if (x < 0 || x >= 16 || y < 0 || y >= 16) {
      return 0;
    } else {
      return scoreGrid[x][y];
    }
  }

  /**
   * Unrevealed own cells get -500, so moves covering them rank low, and unrevealed enemy cells get
   * +500 only when aggressive; revealed cells always score 0.
   */
  private int scoreTile(final int x, final int y) {
    if (x < 0 || x >= 16 || y < 0 || y >= 16) {
      return 0;
    }
    int score = 0;
    final boolean revealed = Board.revealed[x][y];
    Unit unit;
    if ((unit = Board.cells[x][y]) != null && !revealed) {
      if (unit.owner == this) {
        score -= 500;
      } else if (aggressive) {
        score += 500;
      }
    }
    if (!revealed) {
      score += scoreNeighbors(x, y);
    }
    return score;
  }

  /**
   * threatAt returns 0, 1 or 100; masking with 0xfffe turns 1 into 0, so the products below count
   * only threat neighbours.
   */
  private int scoreNeighbors(final int x, final int y) {
    final int up = threatAt(x, y - 1);
    final int left = threatAt(x - 1, y);
    final int right = threatAt(x + 1, y);
    final int down = threatAt(x, y + 1);
    int total = up + left + right + down;
    final int upThreat = up & 0xfffe;
    final int leftThreat = left & 0xfffe;
    final int rightThreat = right & 0xfffe;
    final int downThreat = down & 0xfffe;
    // Only perpendicular pairs are multiplied, each worth 100 * 100 * 10 = 100000.
    total += (upThreat * leftThreat + upThreat * rightThreat + leftThreat * downThreat + rightThreat * downThreat) * 10;
    // Each threat neighbour is multiplied by the cell beyond it: a threat there adds 10000 and an
    // unrevealed cell adds 100, so an unrevealed cell with two threats straight above and
    // unrevealed elsewhere scores 103 + 10000 = 10103.
    total += upThreat * threatAt(x, y - 2);
    total += leftThreat * threatAt(x - 2, y);
    total += rightThreat * threatAt(x + 2, y);
    total += downThreat * threatAt(x, y + 2);
    return total;
  }

  /**
   * Unrevealed cells give 1 and revealed ones 0; while threatened, a revealed cell of an enemy
   * unit that is not fully hit gives 100.
   */
  private int threatAt(final int x, final int y) {
    if (x < 0 || x >= 16 || y < 0 || y >= 16) {
      return 0;
    }
    final int value = Board.revealed[x][y] ? 0 : 1;
    final Unit unit = Board.cells[x][y];
    if (threatened && unit != null && unit.owner != this && Board.revealed[x][y] && unit.hits != unit.size) {
      return value + 100;
    } else {
      return value;
    }
  }

  public static final int[] teamColors;
  public int side;
  public int moves;
  public int aggression = 0;
  public int color = 0;
  public byte character = 0;
  public boolean active = false;
  public Image icon = null;
  public byte[] name = null;
  /**
   * Holds at most 10 units; unitCount is the used prefix.
   */
  public Unit[] units = new Unit[10];
  public int unitCount = 0;
  public int totalSize = 0;
  public int remaining = 0;
  public int moveIndex = 0;
  /**
   * Stock per move type 0..5, as drawn in chooseMove.
   */
  public int[] counts = new int[6];
  public int[] unitSlots = { 0, 1, 1, 1, 1, 0 };
  public static final int[] barColors;
  /**
   * Shared candidate order: rowOf[i] and colOf[i] form one cell, and chooseMove swaps both arrays
   * at the same indices, so all 256 cells stay present exactly once.
   */
  public static byte[] rowOf;
  public static byte[] colOf;
  /**
   * Per-cell scores for the army that is currently choosing, shared by all armies and rebuilt on
   * each chooseMove.
   */
  public static int[][] scoreGrid;
  public static int maxValue = 32767;
  public static int nextId = 1;
  /**
   * These are static, so they are set at the start of each chooseMove and read by scoreTile and
   * threatAt during that same call.
   */
  public static boolean aggressive = false;
  public static boolean threatened = false;
  static {
    teamColors = new int[] { 16711680, 8453888, 28927, 16760832 };

    barColors = new int[] { 8421631, 16719904, 2162464, 2105599, 16776992 };

    rowOf = new byte[256];
    colOf = new byte[256];
    scoreGrid = new int[16][16];
    // Starts in row-major order: entry 17 is row 1, column 1.
    for (int i = 0; i < 256; i++) {
      rowOf[i] = (byte) (i / 16);
      colOf[i] = (byte) (i & 0xf);
    }

  }

}
