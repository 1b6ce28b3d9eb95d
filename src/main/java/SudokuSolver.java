/*
 * Generates and solves sudoku puzzles whose only clues are cages, which are groups of cells held
 * by CandidateGrid objects and indexed per cell through cageIds. generatePuzzle first fills a
 * random solved grid with the DigitSet-based backtracking in searchGrid. It then splits the cells
 * into cages by random growth in one of three modes, clears a copy of the board and rebuilds it by
 * deduction: initCandidates seeds per-cell bitmasks from each cage, the apply*Hints methods cut
 * them with sum rules over rows, columns, boxes and bands, and propagateForced places forced
 * digits. What deduction leaves open goes to searchCandidates, and a layout is kept once it leads
 * to a single solution. The searches, hint methods and builders share instance state (grid,
 * candidates, cages, cageIds, solutionCount, the node budget, scratch DigitSets and the index,
 * subIndex, sRow and sCol counters), so cages and cageIds must be set before any hint or search
 * method runs.
 */
import java.util.Random;

public class SudokuSolver
{
  /**
   * Cage-building modes for generatePuzzle: MODE_SIMPLE grows cages with targets of 1 to 3 cells,
   * MODE_MEDIUM also merges single cells into small neighbouring cages, and MODE_HARD first links
   * neighbouring 1-2-3 and 9-8-7 digits, then grows cages with targets of 2 to 4 cells.
   */
  public static final int MODE_SIMPLE = 0;
  public static final int MODE_MEDIUM = 1;
  public static final int MODE_HARD = 2;

  /**
   * Number of cage slots. A builder that fills the last slot starts its whole partition over.
   */
  public static final int CAGE_COUNT = 60;


  /**
   * Number of cage slots in use; the hint and print methods loop over cages 0 to groupCount-1.
   * Cages emptied by tryMoveCell stay counted with n = 0.
   */
  private int groupCount;
  /**
   * Fewest candidates seen during a search scan; 10 marks "no empty cell", since a cell has at
   * most 9 candidates.
   */
  private int bestCount;
  /**
   * Scan cursors of searchGrid and searchCandidates. Being fields, they are overwritten by nested
   * calls, and searchCandidates also stores propagateForced's result in sRow.
   */
  private int sRow;
  private int sCol;
  /**
   * Shared loop counters for the cage merge pass, assignValue, assignCandidate and undoAssignment.
   * A method looping on them must not call another of these inside that loop.
   */
  private int index;
  private int subIndex;
  /**
   * Board the current search writes into; solveWithCandidates, generatePuzzle and solveSpecified
   * set it.
   */
  private byte[][] grid;
  /**
   * Stop rule for both searches: with 1 a search returns at its first solution, otherwise it
   * returns once more than one is found. With 0 it also returns 0 at any cell that still needs a
   * choice.
   */
  private int solutionCount;

  /**
   * Cage objects indexed by the ids stored in cageIds; generatePuzzle and solveSpecified set both
   * fields from their arguments.
   */
  CandidateGrid[]
    cages;
  byte[][]
    cageIds;
  int eqCount;

  /**
   * nodeLimit caps the search nodes in searchCandidates; -1 turns the cap off.
   */
  private long nodeLimit = -1, nodeCount;

  /**
   * Per-cell candidate bitmasks for searchCandidates; bit bitValues[v] set means digit v is still
   * possible.
   */
  private CandidateGrid2 candidates;

  /**
   * Per-cell candidate digit sets for searchGrid, built by fillCandidateSets.
   */
  private DigitSet[][] candidateSets;

  boolean[][]
    bArray = new boolean[9][9];

  /**
   * One generator shared by every instance, so all random choices in builders and searches draw
   * from it.
   */
  private static Random
    random = new Random();

  /**
   * Sets of box indexes that applyUnitHints treats as one region: k boxes hold 9k cells summing to
   * 45k.
   */
  int[][] boxPairs = {{0, 1}, {0, 3}, {1, 2}, {1, 4}, {2, 3}, {3, 6}, {3, 4}, {4, 5}, {4, 7}, {5, 8}, {6, 7}, {7, 8}};
  int[][] boxTriples = {{0, 1, 2}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {3, 4, 5}, {6, 7, 8}, {0, 1, 3}, {3, 6, 7}, {1, 3, 4},
      {3, 4, 7}, {3, 4, 6}, {0, 1, 4}, {0, 3, 4}, {1, 2, 4}, {1, 2, 5}, {1, 4, 5}, {2, 4, 5}, {4, 5, 6},
      {4, 7, 8}, {5, 7, 8}};
  int[][] boxQuads = {{0, 1, 3, 4}, {0, 1, 2, 3}, {0, 3, 4, 7}, {0, 1, 4, 7}, {0, 3, 6, 7}, {3, 4, 6, 7}, {5, 6, 7, 8},
      {2, 5, 7, 8}, {3, 6, 7, 8}, {3, 4, 5, 8}, {1, 3, 4, 7}, {1, 2, 4, 5}, {1, 4, 7, 8}, {1, 4, 5, 8},
      {1, 2, 5, 8}, {1, 3, 4, 5}, {2, 3, 4, 5}, {2, 4, 5, 7}, {4, 5, 7, 8}};
  int[][] boxQuints = {{0, 1, 2, 3, 4}, {1, 2, 3, 4, 5}, {2, 3, 4, 5, 6}, {3, 4, 5, 6, 7}, {4, 5, 6, 7, 8}, {0, 3, 4, 6, 7},
      {4, 5, 6, 7, 8}, {1, 2, 4, 5, 7}, {1, 3, 4, 5, 7}, {0, 3, 6, 7, 8}, {0, 1, 2, 5, 6}};

  /**
   * maxIter is how many cage layouts generatePuzzle tries on one solved grid before drawing a new
   * one. targetStart is how many digits deduction must place before a layout is worth a search.
   */
  public int maxIter;
  public int variant;
  public int targetStart;

  /**
   * Scratch state for maxCellsInUnit: countCells is consumed as a copy, and the three tally arrays
   * are zeroed again before it returns.
   */
  DigitSet  countCells = new DigitSet(81);
  int[]  rowCounts = new int[9], colCounts = new int[9];
  int[]  boxCounts = new int[9];
  /**
   * Running sums of applyGroupHints and the unit maximum it last computed.
   */
  int  boxTotal, rowTotal, colTotal, maxInUnit;
  /**
   * Scratch cell sets (keys 1 to 81) shared by the hint methods. Each method clears the ones it
   * uses at the start of every unit, so they carry nothing between calls.
   */
  DigitSet  boxCells = new DigitSet(81), rowCells = new DigitSet(81);
  DigitSet  colCells = new DigitSet(81), colOutsideCells = new DigitSet(81);

  /**
   * Static tables of both candidate classes are set up here, before any cage or mask lookup can
   * read them.
   */
  public SudokuSolver()
  {
    CandidateGrid2.init();
    CandidateGrid.initialize();
  }

  // Throws when the given condition holds.
  static void assertTrue(boolean condition)
  {
    if (condition)
    {
      // Integer division by zero throws ArithmeticException, which is how a failed check surfaces.
      int a = 1/0;
    }
  }

  /**
   * searchGrid with a count of 1 explores every branch before it returns 0, so on a solvable board
   * the first call succeeds and its solution stays in board. The loop ends only on a nonzero
   * count.
   */
  public void fillGrid(byte[][] board)
  {
    while (solveWithCandidates(board, 1, null) == 0);
  }

  boolean markCell(DigitSet lg, CandidateGrid cg, int row, int col)
  {
    // Cells are keyed 1 to 81 (row*9 + col + 1) in every cell DigitSet here; the key is used only
    // after the range check. A cell joins the cage only while it is still free in lg, and it
    // leaves lg only when place accepts it.
    int key = row * 9 + col + 1;

    if (row < 0 || col < 0 || row > 8 || col > 8)
    {
      return false;
    }

    if (lg.contains(key) && cg.place(row, col))
    {
      lg.remove(key);
      return true;
    }

    return false;
  }

  /**
   * Moves the cell at (row0, col0) into the cage of its neighbour (row, col). That cage must have
   * fewer than minNondeg cells, an id above 3, and accept the cell through place. On success
   * cageIds is rewritten and the old cage's n is set to 0, so callers pass only cells whose cage
   * holds exactly one cell. For example, with minNondeg 4 a neighbour cage of 3 cells can grow to
   * 4, but one of 4 cells refuses.
   */
  boolean tryMoveCell(CandidateGrid[] cages,
                      byte[][] cageIds,
                      int row,
                      int col,
                      int row0,
                      int col0,
                      int minNondeg)
  {
    if (row < 0 || col < 0 || row > 8 || col > 8)
    {
      return false;
    }

    // Cages 0 to 3 never absorb cells here. In buildHardCages those are the cages built by
    // linkCells.
    if (cages[cageIds[row][col]].n >= minNondeg)
    {
      return false;
    }
    else if (cageIds[row][col] > 3)
    {
      // cg keeps the old id before cageIds is overwritten, so the emptied cage can still be
      // reached.
      byte cg = cageIds[row0][col0];

      if (!cages[cageIds[row][col]].place(row0, col0))
      {
        return false;
      }
      else
      {
        cageIds[row0][col0] = cageIds[row][col];
        cages[cg].n = 0;

        return true;
      }
    }

    return false;
  }

  /**
   * Covers all 81 cells with randomly grown cages. Each round takes a random free cell as seed and
   * picks a target size. For up to 20 steps it tries one random orthogonal neighbour of the
   * current cell, then moves the current cell to the one the cage picks through chooseIndex and
   * chosenCol. A cage can end below its target when its 20 steps run out.
   */
  private void buildSimpleCages(byte[][] grid,
                                        byte[][] cageIds,
                                        CandidateGrid[] cages)
  {
    DigitSet lg = new DigitSet(81);

    for (int i = 0; i < CAGE_COUNT; i++)
    {
      // Fresh cage objects on every call, so a rebuilt partition keeps nothing from the previous
      // one.
      cages[i] = new CandidateGrid(grid, cageIds, i);
    }

    lg.fill(true);

    int g = 0;
    while (lg.getCount() > 0)
    {
      // The seed leaves lg at once, so a later markCell from a neighbour cannot add it a second
      // time.
      int key = lg.randomDigit();
      lg.remove(key);
      int r = (key - 1) / 9;
      int c = (key - 1) % 9;

      // t1 is the target size from 1 to 3. The do-while stops at the target or after 20 steps,
      // whichever comes first; for example, t1 = 3 with two failed steps and two successes ends
      // after four steps with 3 cells.
      int t1 = randomBelow(3) + 1;
      int i = 0;
      cages[g].place(r, c);

      do
      {
        int d = randomBelow(4);

        if (d == 0)
        {
          markCell(lg, cages[g], r - 1, c);
        }
        else if (d == 1)
        {
          markCell(lg, cages[g], r, c - 1);
        }
        else if (d == 2)
        {
          markCell(lg, cages[g], r + 1, c);
        }
        else if (d == 3)
        {
          markCell(lg, cages[g], r, c + 1);
        }

        r = cages[g].chooseIndex();
        c = cages[g].chosenCol();
        i++;
      }
      while ((cages[g].n < t1) && (i < 20));

      // The last cage slot is used, so there are too many cages. The whole partition is rebuilt,
      // and the loop at the top recreates every cage.
      if (g >= CAGE_COUNT - 1)
      {
        buildSimpleCages(grid, cageIds, cages);

        return;
      }
      g++;
    }

    // Cages occupy slots 0 to g-1.
    groupCount = g;
  }

  /**
   * Grows cages as buildSimpleCages does, then merges each single-cell cage into an orthogonal
   * neighbour's cage of at most 3 cells. Neighbours are tried up, down, left, right, and the first
   * that accepts wins.
   */
  private void buildMediumCages(byte[][] grid,
                          byte[][] cageIds,
                          CandidateGrid[] cages)
  {
    DigitSet lg = new DigitSet(81);

    for (int i = 0; i < CAGE_COUNT; i++)
    {
      cages[i] = new CandidateGrid(grid, cageIds, i);
    }

    lg.fill(true);

    int g = 0;
    while (lg.getCount() > 0)
    {
      int key = lg.randomDigit();
      lg.remove(key);
      int r = (key - 1) / 9;
      int c = (key - 1) % 9;

      int t1 = randomBelow(3) + 1;
      int i = 0;
      cages[g].place(r, c);

      do
      {
        int d = randomBelow(4);

        if (d == 0)
        {
          markCell(lg, cages[g], r - 1, c);
        }
        else if (d == 1)
        {
          markCell(lg, cages[g], r, c - 1);
        }
        else if (d == 2)
        {
          markCell(lg, cages[g], r + 1, c);
        }
        else if (d == 3)
        {
          markCell(lg, cages[g], r, c + 1);
        }

        r = cages[g].chooseIndex();
        c = cages[g].chosenCol();
        i++;
      }
      while ((cages[g].n < t1) && (i < 20));

      if (g >= CAGE_COUNT - 1)
      {
        // The inner call has already built, set groupCount and merged, so this call must return
        // without running its own merge pass over the rebuilt cages.
        buildMediumCages(grid, cageIds, cages);

        return;
      }
      g++;
    }

    groupCount = g;

    // Uses the index and subIndex fields as loop counters; tryMoveCell does not touch them. A cell
    // whose neighbours are all too large, or have ids up to 3, keeps its single-cell cage.
    for (index = 0; index < 9; index++)
    {
      for (subIndex = 0; subIndex < 9; subIndex++)
      {
        if ((cages[cageIds[index][subIndex]].n == 1))
        {
          if (!tryMoveCell(cages, cageIds, index - 1, subIndex, index, subIndex, 4))
          {
            if (!tryMoveCell(cages, cageIds, index + 1, subIndex, index, subIndex, 4))
            {
              if (!tryMoveCell(cages, cageIds, index, subIndex - 1, index, subIndex, 4))
              {
                if (tryMoveCell(cages, cageIds, index, subIndex + 1, index, subIndex, 4));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Tries to put the free cell (r, c) into cg together with a free orthogonal neighbour holding
   * digit and, unless altDigit is -1, a second free neighbour holding altDigit. Neighbours are
   * checked up, down, left, right, and the first match wins. Digits are read from the grid field,
   * not from the builder's argument, so that field must hold the solved digits. Nothing changes
   * unless every needed neighbour is found.
   */
  private boolean linkCells(CandidateGrid cg,
                            DigitSet lg,
                            int r,
                            int c,
                            int digit,
                            int altDigit)
  {

    int r1 = -1, c1 = -1, r2 = -1, c2 = -1;

    if (!lg.containsCell(r, c))
    {
      return false;
    }

    if ((r > 0) && (grid[r - 1][c] == digit) && lg.containsCell(r - 1, c))
    {
      r1 = r - 1;
      c1 = c;
    }
    else if ((r < 8) && (grid[r + 1][c] == digit) && lg.containsCell(r + 1, c))
    {
      r1 = r + 1;
      c1 = c;
    }
    else if ((c > 0) && (grid[r][c - 1] == digit) && (lg.containsCell(r, c - 1)))
    {
      r1 = r;
      c1 = c - 1;
    }
    else if ((c < 8) && (grid[r][c + 1] == digit) && (lg.containsCell(r, c + 1)))
    {
      r1 = r;
      c1 = c + 1;
    }
    else
    {
      return false;
    }

    // Pair mode: a two-cell cage such as a 1 beside a 2.
    if (altDigit == -1)
    {
      lg.remove(r * 9 + c + 1);
      lg.remove(r1 * 9 + c1 + 1);
      cg.place(r, c);
      cg.place(r1, c1);
      return true;
    }

    if ((r > 0) && (grid[r - 1][c] == altDigit) && lg.containsCell(r - 1, c))
    {
      r2 = r - 1;
      c2 = c;
    }
    else if ((r < 8) && (grid[r + 1][c] == altDigit) && lg.containsCell(r + 1, c))
    {
      r2 = r + 1;
      c2 = c;
    }
    else if ((c > 0) && (grid[r][c - 1] == altDigit) && (lg.containsCell(r, c - 1)))
    {
      r2 = r;
      c2 = c - 1;
    }
    else if ((c < 8) && (grid[r][c + 1] == altDigit) && (lg.containsCell(r, c + 1)))
    {
      r2 = r;
      c2 = c + 1;
    }
    else
    {
      return false;
    }

    lg.remove(r * 9 + c + 1);
    lg.remove(r1 * 9 + c1 + 1);
    lg.remove(r2 * 9 + c2 + 1);
    cg.place(r, c);
    cg.place(r1, c1);
    cg.place(r2, c2);
    return true;
  }

  /**
   * Starts with up to four linked cages: a 1 with neighbouring 2 and 3, another 1 with a 2, a 9
   * with neighbouring 8 and 7, and another 9 with an 8. The rest of the board is covered by random
   * growth with larger targets, and single cells are then merged into neighbour cages of at most 4
   * cells.
   */
  private void buildHardCages(byte[][] grid,
                             byte[][] cageIds,
                             CandidateGrid[] cages)
  {
    DigitSet lg = new DigitSet(81);
    // eq3Target starts at 0, so the size-5 target branch is never taken in this loop. eq4Count
    // counts down the cages that reach four cells; once five have, targets drop from 2 to 4 down
    // to 2 to 3.
    int eq3Target = 0, eq4Count = 5;

    for (int i = 0; i < CAGE_COUNT; i++)
    {
      cages[i] = new CandidateGrid(grid, cageIds, i);
    }

    lg.fill(true);

    boolean nineLinked1 = false, nineLinked2 = false;
    boolean oneLinked2 = false, oneLinked1 = false;

    int g = 0;

    // Row-major scan. Until the triple link with a 1 succeeds, each 1-cell tries only that link,
    // and the pair link is tried only afterwards; the same holds for 9. Each flag stops its kind
    // after one success, and g advances only when a cage was formed.
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        if ((grid[row][col] == 1) && !oneLinked1)
        {
          oneLinked1 = linkCells(cages[g], lg, row, col, 2, 3);

          if (oneLinked1)
          {
            g++;
          }
        }
        else if ((grid[row][col] == 1) && !oneLinked2)
        {
          oneLinked2 = linkCells(cages[g], lg, row, col, 2, -1);

          if (oneLinked2)
          {
            g++;
          }
        }
        else if ((grid[row][col] == 9) && !nineLinked1)
        {
          nineLinked1 = linkCells(cages[g], lg, row, col, 8, 7);

          if (nineLinked1)
          {
            g++;
          }
        }
        else if ((grid[row][col] == 9) && !nineLinked2)
        {
          nineLinked2 = linkCells(cages[g], lg, row, col, 8, -1);

          if (nineLinked2)
          {
            g++;
          }
        }
      }
    }

    // Cells taken by the links are already out of lg, so the random cages cover only what is left.
    while (lg.getCount() > 0)
    {
      int key = lg.randomDigit();
      lg.remove(key);
      int r = (key - 1) / 9;
      int c = (key - 1) % 9;

      int t1;

      if (eq3Target > 0)
      {
        t1 = 5;
      }
      else if (eq4Count > 0)
      {
        t1 = randomBelow(3) + 2;
      }
      else
      {
        t1 = randomBelow(2) + 2;
      }

      int i = 0;
      cages[g].place(r, c);

      do
      {
        int ad = randomBelow(4);

        if (ad == 0)
        {
          markCell(lg, cages[g], r - 1, c);
        }
        else if (ad == 1)
        {
          markCell(lg, cages[g], r, c - 1);
        }
        else if (ad == 2)
        {
          markCell(lg, cages[g], r + 1, c);
        }
        else if (ad == 3)
        {
          markCell(lg, cages[g], r, c + 1);
        }
        r = cages[g].chooseIndex();
        c = cages[g].chosenCol();
        i++;
      }
      while ((cages[g].n < t1) && (i < 20));

      if (cages[g].n == 5)
      {
        eq3Target--;
      }

      if (cages[g].n == 4)
      {
        eq4Count--;
      }

      assertTrue(eq3Target < 0);
      assertTrue(eq4Count < 0);

      if ((++g) >= CAGE_COUNT)
      {
        buildHardCages(grid, cageIds, cages);

        return;
      }
    }

    groupCount = g;

    // Merge pass with limit 5: neighbour cages of up to 4 cells can absorb a single cell. Targets
    // here are at least 2, so single cells arise only when growth stalls.
    for (index = 0; index < 9; index++)
    {
      for (subIndex = 0; subIndex < 9; subIndex++)
      {
        if ((cages[cageIds[index][subIndex]].n == 1))
        {
          if (!tryMoveCell(cages, cageIds, index - 1, subIndex, index, subIndex, 5))
          {
            if (!tryMoveCell(cages, cageIds, index + 1, subIndex, index, subIndex, 5))
            {
              if (!tryMoveCell(cages, cageIds, index, subIndex - 1, index, subIndex, 5))
              {
                if (tryMoveCell(cages, cageIds, index, subIndex + 1, index, subIndex, 5));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Leaves a solved grid in grid and a cage layout in cageIds and matrix whose cages alone lead to
   * a single solution. Each attempt copies the solution, builds cages for the mode, clears the
   * copy and reruns the deduction rounds on it. A layout is accepted when deduction places all 81
   * cells, or when it places more than targetStart and a node-limited search finds exactly one
   * solution.
   */
  public void generatePuzzle(byte[][] grid, byte[][] cageIds,
                          CandidateGrid[] matrix, int mode)
  {
    int hintCount, result;
    int count = 0, noh = 0;
    CandidateGrid2 lm0 = new CandidateGrid2(), lm1 = new CandidateGrid2();
    byte[][] tempGrid = new byte[9][9];

    this.cages = matrix;
    this.cageIds = cageIds;

    // A budget of 1000 search nodes per attempt: an attempt that runs out gets -2 and is simply
    // retried with new cages.
    nodeLimit = 1000;
    maxIter = 50;
    targetStart = 9;

    fillGrid(grid);

    do
    {
      // After more than maxIter rejected layouts, the solution itself is redrawn.
      if (count > maxIter)
      {
        count = 0;

        clearGrid(grid);
        fillGrid(grid);
      }

      copyGrid(tempGrid, grid);

      if (mode == MODE_SIMPLE)
      {
        buildSimpleCages(tempGrid, cageIds, matrix);
      }
      else if (mode == MODE_MEDIUM)
      {
        buildMediumCages(tempGrid, cageIds, matrix);
      }
      else if (mode == MODE_HARD)
      {
        buildHardCages(tempGrid, cageIds, matrix);
      }

      // The copy is emptied so that deduction and search place digits into a blank board.
      clearGrid(tempGrid);

      initCandidates(cageIds, lm0, matrix);

      int hidden = 0;

      // Each round runs every sum rule and then places forced digits; rounds repeat until one
      // places nothing, and hidden totals the placements. The null flag array means these
      // placements are not marked for undo.
      do
      {
        applyCellHints(lm0);

        applyGroupHints(lm0);

        applyUnitHints(lm0, boxPairs);
        applyUnitHints(lm0, boxTriples);
        applyUnitHints(lm0, boxQuads);
        applyUnitHints(lm0, boxQuints);

        applyBandHints(lm0, 2);
        applyBandHints(lm0, 3);
        applyBandHints(lm0, 4);
        applyBandHints(lm0, 5);
        applyBandHints(lm0, 6);

        hintCount = propagateForced(lm0, tempGrid, lm1, null);

        hidden += hintCount;

      }
      while (hintCount > 0);

      this.grid = tempGrid;
      // Stopping at two solutions is enough to tell a unique layout from one that is not.
      solutionCount = 2;
      candidates = lm0;
      cages = matrix;
      this.cageIds = cageIds;

      nodeCount = 0;
      noh = noh + hidden;

      // Example with targetStart 9: an attempt where deduction places 9 digits or fewer is
      // rejected outright as -1, one with 10 or more goes to the search, and only a result of 1
      // ends the loop.
      if (hidden == 81)
      {
        result = 1;
      }
      else if (hidden > targetStart)
      {
        result = searchCandidates();
      }
      else
      {
        result = -1;
      }

      count++;
    }
    while (result != 1);
  }

  /**
   * Solves a given cage layout from a blank initGrid. groups is the number of cages in use and
   * limit becomes the search's stop rule. Returns 0 when there is no solution or deduction runs
   * into contradictory sums; otherwise it returns the search's count, which with limit 1 stops at
   * 1 and with a larger limit stops once it passes 1.
   */
  public int solveSpecified(byte[][] initGrid, byte[][] cageIds, CandidateGrid[] matrix, int groups, int limit)
  {
    CandidateGrid2 lg0 = new CandidateGrid2(), lg1 = new CandidateGrid2();
    int hintCount;
    this.cages = matrix;
    this.cageIds = cageIds;

    // -1 turns the node budget off, so this search runs to completion.
    nodeLimit = -1;
    groupCount = groups;

    clearGrid(initGrid);

    initCandidates(cageIds, lg0, matrix);

    int hidden = 0;

    try
    {
      do
      {
        applyCellHints(lg0);
        applyGroupHints(lg0);

        applyUnitHints(lg0, boxPairs);
        applyUnitHints(lg0, boxTriples);
        applyUnitHints(lg0, boxQuads);
        applyUnitHints(lg0, boxQuints);

        applyBandHints(lg0, 2);
        applyBandHints(lg0, 3);
        applyBandHints(lg0, 4);
        applyBandHints(lg0, 5);
        applyBandHints(lg0, 6);

        hintCount = propagateForced(lg0, initGrid, lg1, null);

        hidden += hintCount;
      }
      while (hintCount > 0);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      // A remaining sum below 0 or past the mask tables: the cage sums contradict each other.
      return 0;
    }

    this.grid = initGrid;
    solutionCount = limit;
    candidates = lg0;
    this.cages = matrix;
    this.cageIds = cageIds;
    nodeCount = 0;

    // hidden is the number of digits placed by deduction alone, before any search.
    System.out.println("hints = " + hidden);
    return searchCandidates();
  }

  /**
   * The first argument is a cage-id grid, and both callers pass cageIds. Every cell starts with
   * all digits and keeps only those its cage's lookupMask allows, so all cells of one cage start
   * with the same mask.
   */
  public void initCandidates(byte[][] grid, CandidateGrid2 cands,
                             CandidateGrid[] cGrid)
  {
    for (int r = 0; r < 9; r++)
    {
      for (int c = 0; c < 9; c++)
      {
        cands.cells[r][c] = CandidateGrid2.allBits;
        cands.cells[r][c] &= cGrid[grid[r][c]].lookupMask();
      }
    }
  }


  /**
   * For each row, column and box, sums the cages that resolveUnit reports for it. When fewer than
   * six cells are left uncovered, those cells must make up the rest of 45 (1+2+...+9). For
   * example, 7 covered cells summing to 38 leave 2 cells that sum to 7, which sumMasks[2][7]
   * restricts.
   */
  void applyCellHints(CandidateGrid2 lm)
  {
    // For unit number unit, the box, row and column each get their own reported sum and
    // covered-cell set; all six are reset per unit.
    for (int unit = 0; unit < 9; unit++)
    {
      int colSum = 0;
      int rowSum = 0;
      int boxSum = 0;
      boxCells.fill(false);
      rowCells.fill(false);
      colCells.fill(false);

      for (int b = 0; b < groupCount; b++)
      {
        int value = cages[b].resolveUnit(unit, boxCells);

        if (value != 0)
        {
          boxSum += value;
        }

        value = cages[b].resolveRow(unit, rowCells);

        if (value != 0)
        {
          rowSum += value;
        }

        value = cages[b].resolveColumn(unit, colCells);

        if (value != 0)
        {
          colSum += value;
        }
      }

      int boxFree = 9 - boxCells.getCount();

      // Only 1 to 5 uncovered cells are restricted. With none left, the loop below finds no cell
      // to change.
      if (boxFree < 6)
      {
        int rest = 45 - boxSum;

        for (int k = 0; k < 9; k++)
        {
          // k walks the box column by column: box 5 with k 7 gives row 7, column 5.
          int row = boxRowOf(unit, k);
          int col = boxColOf(unit, k);

          if (!boxCells.containsCell(row, col))
          {
            lm.cells[row][col] &= CandidateGrid.sumMasks[boxFree][rest];
          }
        }
      }

      int rowFree = 9 - rowCells.getCount();

      if (rowFree < 6)
      {
        int rest = 45 - rowSum;

        for (int k = 0; k < 9; k++)
        {
          if (!rowCells.containsCell(unit, k))
          {
            lm.cells[unit][k] &= CandidateGrid.sumMasks[rowFree][rest];
          }
        }
      }

      int colFree = 9 - colCells.getCount();

      if (colFree < 6)
      {
        int rest = 45 - colSum;

        for (int k = 0; k < 9; k++)
        {
          if (!colCells.containsCell(k, unit))
          {
            lm.cells[k][unit] &= CandidateGrid.sumMasks[colFree][rest];
          }
        }
      }
    }
  }

  // Returns the largest number of cells the set holds in any one row, column or box.
  int maxCellsInUnit(DigitSet lg)
  {
    // Starts at 1, so an empty set reports 1. The counting runs on the copy in countCells, leaving
    // lg intact.
    int most = 1;
    countCells.copyFrom(lg);

    while (!countCells.isEmpty())
    {
      int key = countCells.randomDigit();
      countCells.remove(key);
      key--;
      int r = key / 9, c = key % 9;
      rowCounts[r]++;
      colCounts[c]++;
      boxCounts[boxIndex(r, c)]++;
    }

    // One pass reads row r, column r and box r, then zeroes them for the next call.
    for (int r = 0; r < 9; r++)
    {
      if (rowCounts[r] > most)
      {
        most = rowCounts[r];
      }

      if (colCounts[r] > most)
      {
        most = colCounts[r];
      }

      if (boxCounts[r] > most)
      {
        most = boxCounts[r];
      }

      colCounts[r] = 0;
      boxCounts[r] = 0;
      rowCounts[r] = 0;
    }

    return most;
  }

  /**
   * Per unit, the cages reported by eliminateOutsideBox sum to boxTotal (rows and columns alike).
   * The cells they cover, collected in boxCells, must therefore sum to boxTotal - 45. For example,
   * a total of 52 leaves 7 for those cells.
   */
  public boolean applyGroupHints(CandidateGrid2 lm)
  {
    for (int unit = 0; unit < 9; unit++)
    {
      colTotal = 0;
      rowTotal = 0;
      boxTotal = 0;
      boxCells.fill(false);
      rowCells.fill(false);
      colCells.fill(false);

      for (int b = 0; b < groupCount; b++)
      {
        short value = cages[b].eliminateOutsideBox(unit, boxCells);

        if (value != 0)
        {
          boxTotal += value;
        }

        value = cages[b].eliminateOtherRows(unit, rowCells);

        if (value != 0)
        {
          rowTotal += value;
        }

        value = cages[b].eliminateOtherCols(unit, colCells);

        if (value != 0)
        {
          colTotal += value;
        }
      }

      // Box cells are restricted for counts of 1 to 5, row and column cells only for 1 to 4.
      // pairMasks is indexed by cell count, the most of those cells in one unit, and their sum;
      // for example, 3 cells with two in one row and a total of 52 use pairMasks[3][2][7].
      byte count = boxCells.getCount();

      if ((count > 0) && (count <= 5))
      {
        int rest = boxTotal - 45;
        maxInUnit = maxCellsInUnit(boxCells);

        while (!boxCells.isEmpty())
        {
          short key = boxCells.randomDigit();
          boxCells.remove(key);
          // Keys are 1-based, so key 23 is cell 22: row 2, column 4.
          short cell = (short) (key - 1);
          int row = cell / 9;
          int col = cell % 9;
          lm.cells[row][col] &= CandidateGrid.pairMasks[count][maxInUnit][rest];
        }
      }

      count = rowCells.getCount();

      if ((count > 0) && (count < 5))
      {
        int rest = rowTotal - 45;
        maxInUnit = maxCellsInUnit(rowCells);

        while (!rowCells.isEmpty())
        {
          short key = rowCells.randomDigit();
          rowCells.remove(key);
          short cell = (short) (key - 1);
          int row = cell / 9;
          int col = cell % 9;
          lm.cells[row][col] &= CandidateGrid.pairMasks[count][maxInUnit][rest];
        }
      }

      count = colCells.getCount();

      if ((count > 0) && (count < 5))
      {
        int rest = colTotal - 45;
        maxInUnit = maxCellsInUnit(colCells);

        while (!colCells.isEmpty())
        {
          short key = colCells.randomDigit();
          colCells.remove(key);
          short cell = (short) (key - 1);
          int row = cell / 9;
          int col = cell % 9;
          lm.cells[row][col] &= CandidateGrid.pairMasks[count][maxInUnit][rest];
        }
      }
    }

    // The result is always false; the work is the masking of lm.
    return false;
  }

  /**
   * For each region eq[i] of eqs boxes, makes two sum checks. Sums from resolveUnitMasked are
   * taken from 45 per box, and the result applies to the cells whose bits stay unset in i1. Sums
   * from eliminateOthersInSet are reduced by 45 per box, and the result applies to the 1 to 4
   * cells collected in rowCells.
   */
  public void applyUnitHints(CandidateGrid2 lm, int[][] eq)
  {
    int eqs = eq[0].length;
    // Six slots cover every region list here, the largest having five boxes. Bit a+1 of i1[z]
    // marks position a of box eq[i][z] as taken, and unset positions become the free cells.
    short[] i1 = new short[6];
    short[] i2 = new short[6];

    for (int i = 0; i < eq.length; i++)
    {
      int outsideSum = 0;
      int insideSum = 0;
      boxCells.fill(false);
      rowCells.fill(false);

      for (int a = 0; a < 6; a++)
      {
        i1[a] = 0;
      }

      for (int b = 0; b < groupCount; b++)
      {
        // i2 is cleared for every cage and merged into i1 only when that cage reports a positive
        // sum.
        for (int a = 0; a < 6; a++)
        {
          i2[a] = 0;
        }

        int resolved = cages[b].resolveUnitMasked(eq[i], i2, boxCells);

        if (resolved > 0)
        {
          insideSum += resolved;

          for (int a = 0; a < eqs; a++)
          {
            i1[a] |= i2[a];
          }
        }

        short outside = cages[b].eliminateOthersInSet(eq[i], rowCells);

        if (outside != 0)
        {
          outsideSum += outside;
        }
      }

      // Example: a pair of boxes with 16 cells covered by cages summing 83 leaves 2 free cells
      // that must sum to 90 - 83 = 7.
      int free = eqs * 9 - boxCells.getCount();

      if ((free > 0) && (free <= 5))
      {
        int rest = 45 * eqs - insideSum;

        colCells.fill(false);

        for (int a = 0; a < 9; a++)
        {
          for (int z = 0; z < eqs; z++)
          {
            if (!CandidateGrid2.hasBit(i1[z], a + 1))
            {
              colCells.add(boxRowOf(eq[i][z], a) * 9 + boxColOf(eq[i][z], a) + 1);
            }
          }
        }

        int most = maxCellsInUnit(colCells);

        while (!colCells.isEmpty())
        {
          int key = colCells.randomDigit();
          colCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[free][most][rest];
        }
      }

      byte count = rowCells.getCount();

      if ((count > 0) && (count < 5))
      {
        // Example: outsideSum 95 over two boxes leaves 95 - 90 = 5 for the cells in rowCells.
        int rest = outsideSum - eqs * 45;
        int most = maxCellsInUnit(rowCells);

        while (!(rowCells.isEmpty()))
        {
          int key = rowCells.randomDigit();
          rowCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[count][most][rest];
        }
      }
    }
  }



  /**
   * Applies the same two checks to bands of eq consecutive rows starting at row i and, separately,
   * eq consecutive columns, with 45*eq as the band total. Callers pass eq from 2 to 6, and i runs
   * from 0 to 9-eq, so with eq 2 the last band is rows 7 and 8.
   */
  public void applyBandHints(CandidateGrid2 lm, int eq)
  {
    short[] i1 = new short[6];
    short[] i2 = new short[6];
    // maxCellsInUnit empties countCells, so the band's free cells are kept in a set of their own.
    DigitSet freeCells = new DigitSet(81);

    for (int i = 0; i < 10 - eq; i++)
    {
      int colOutside = 0;
      int colInside = 0;
      int rowOutside = 0;
      int rowInside = 0;
      boxCells.fill(false);
      colCells.fill(false);
      rowCells.fill(false);
      colOutsideCells.fill(false);

      for (int a = 0; a < 6; a++)
      {
        i1[a] = 0;
      }

      for (int a = 0; a < 6; a++)
      {
        i2[a] = 0;
      }

      for (int b = 0; b < groupCount; b++)
      {
        int t = cages[b].resolveBlock(i, eq, i1, boxCells);

        if (t > 0)
        {
          rowInside += t;
        }

        short outside = cages[b].eliminateOutsideRowRange(i, eq, rowCells);

        if (outside != 0)
        {
          rowOutside += outside;
        }

        t = cages[b].resolveColumnRange(i, eq, i2, colCells);

        if (t > 0)
        {
          colInside += t;
        }

        outside = cages[b].eliminateOutsideColRange(i, eq, colOutsideCells);

        if (outside != 0)
        {
          colOutside += outside;
        }
      }

      // Row band: bit a+1 of i1[z] marks column a of row i+z as covered, and the other cells go
      // into freeCells. Example: rows 3 and 4 (i 3, eq 2) with 15 cells covered by cages summing
      // 70 leave 3 cells summing 90 - 70 = 20.
      int free = 9 * eq - boxCells.getCount();

      if ((free > 0) && (free <= 5))
      {
        int rest = 45 * eq - rowInside;

        freeCells.fill(false);

        for (int a = 0; a < 9; a++)
        {
          for (int z = 0; z < eq; z++)
          {
            if (!CandidateGrid2.hasBit(i1[z], a + 1))
            {
              freeCells.add((i + z) * 9 + a + 1);
            }
          }
        }

        int most = maxCellsInUnit(freeCells);

        while (!freeCells.isEmpty())
        {
          int key = freeCells.randomDigit();
          freeCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[free][most][rest];
        }
      }

      // Cells collected by eliminateOutsideRowRange must sum to rowOutside - 45*eq; only sets of 1
      // to 4 cells are restricted.
      byte count = rowCells.getCount();

      if ((count > 0) && (count < 5))
      {
        int rest = rowOutside - 45 * eq;

        int most = maxCellsInUnit(rowCells);

        while (!rowCells.isEmpty())
        {
          int key = rowCells.randomDigit();
          rowCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[count][most][rest];
        }
      }


      // The column band mirrors the row case: key a*9 + (i+z) + 1 is row a of column i+z.
      free = 9 * eq - colCells.getCount();

      if ((free > 0) && (free <= 5))
      {
        int rest = 45 * eq - colInside;

        freeCells.fill(false);

        for (int a = 0; a < 9; a++)
        {
          for (int z = 0; z < eq; z++)
          {
            if (!CandidateGrid2.hasBit(i2[z], a + 1))
            {
              freeCells.add(a * 9 + (i + z) + 1);
            }
          }
        }

        int most = maxCellsInUnit(freeCells);

        while (!freeCells.isEmpty())
        {
          int key = freeCells.randomDigit();
          freeCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[free][most][rest];
        }
      }


      count = colOutsideCells.getCount();

      if ((count > 0) && (count < 5))
      {
        int rest = colOutside - 45 * eq;

        int most = maxCellsInUnit(colOutsideCells);

        while (!colOutsideCells.isEmpty())
        {
          int key = colOutsideCells.randomDigit();
          colOutsideCells.remove(key);
          key--;
          int r = key / 9;
          int c = key % 9;
          lm.cells[r][c] &= CandidateGrid.pairMasks[count][most][rest];
        }
      }
    }
  }

  /**
   * Gives every cell all nine digits, then applies each nonzero digit in lm through assignValue,
   * so its row, column and box lose it.
   */
  public void fillCandidateSets(byte[][] lm, DigitSet[][] cg,
                                byte[][] cageIds)
  {
    DigitSet removed = new DigitSet(1);
    for (int r = 0; r < 9; r++)
    {
      for (int c = 0; c < 9; c++)
      {
        cg[r][c] = new DigitSet(9);
        cg[r][c].fill(true);
      }
    }

    for (int r = 0; r < 9; r++)
    {
      for (int c = 0; c < 9; c++)
      {
        if (lm[r][c] == 0)
        {
          continue;
        }
        assignValue(lm, cg, r, c, lm[r][c], removed, null, null);
      }
    }
  }

  /**
   * Searches lm in place with stop rule num, after building candidate sets from its digits. With
   * num 1, a found solution is left written into lm.
   */
  public int solveWithCandidates(byte[][] lm, int num, byte[][] cageIds)
  {
    candidateSets = new DigitSet[9][9];

    fillCandidateSets(lm, candidateSets, cageIds);

    grid = lm;
    solutionCount = num;

    return searchGrid();
  }

  /**
   * Copies s into g cell by cell; both must be at least 9 by 9.
   */
  public static void copyGrid(byte[][] g, byte[][] s)
  {
    for (int r = 0; r < 9; r++)
    {
      for (int c = 0; c < 9; c++)
      {
        g[r][c] = s[r][c];
      }
    }
  }

  /**
   * Depth-first search over candidateSets. It picks the empty cell with the fewest candidates (the
   * first in row-major order on ties), tries its digits in random order and recurses. Returns 0 on
   * a dead end and 1 when no empty cell remains; otherwise it returns the sum of its branches, cut
   * short per solutionCount.
   */
  private int searchGrid()
  {
    int count = 0;
    int c = -1;
    int r = -1;
    bestCount = 10;

    for (sRow = 0; sRow < 9; sRow++)
    {
      for (sCol = 0; sCol < 9; sCol++)
      {
        if ((grid[sRow][sCol] == 0) &&
            (candidateSets[sRow][sCol].getCount() < bestCount))
        {
          r = sRow;
          c = sCol;
          bestCount = candidateSets[sRow][sCol].getCount();

          if (bestCount == 0)
          {
            return 0;
          }
        }
      }
    }

    if (bestCount == 10)
    {
      return 1;
    }

    // A copy, so removing tried digits leaves the cell's own set for assignValue and
    // clearAssignment.
    DigitSet lgs = new DigitSet(candidateSets[r][c]);

    if ((solutionCount == 0) && (lgs.getCount() > 1))
    {
      return 0;
    }

    DigitSet changed = new DigitSet(81);

    while (lgs.getCount() > 0)
    {
      byte v = lgs.randomDigit();
      lgs.remove(v);

      changed.fill(false);
      assignValue(grid, candidateSets, r, c, v, changed, null, null);

      int found = searchGrid();

      if (found > 0)
      {
        count = count + found;

        // Returning here skips clearAssignment, which is how the solved digits stay in the grid.
        if ((count > 0) && (solutionCount == 1))
        {
          return count;
        }

        if (count > 1)
        {
          return count;
        }
      }

      // Undoes this try: clears the cell and gives v back to every set recorded in changed.
      clearAssignment(grid, candidateSets, r, c, changed);
    }

    return count;
  }

  /**
   * Same search over the bitmask candidates, with two additions. After each choice,
   * propagateForced repeats until it places nothing (0) or hits a conflict (-1). All placements
   * and removed bits are recorded in bLine and lm2 so undoAssignment can reverse them. Returns -2
   * when the node budget runs out.
   */
  private int searchCandidates()
  {
    int count = 0;
    int c = -1;
    int r = -1;
    bestCount = 10;

    if (nodeLimit > 0)
    {
      // Each call counts as one search node. With a positive nodeLimit the search gives up with -2
      // once the budget is spent, and every caller passes -2 straight up. A nodeLimit of -1 means no
      // budget.
      if ((++nodeCount) > nodeLimit)
      {
        return -2;
      }
    }

    for (sRow = 0; sRow < 9; sRow++)
    {
      for (sCol = 0; sCol < 9; sCol++)
      {
        if ((grid[sRow][sCol] == 0) &&
            (candidates.countCandidates(sRow, sCol) < bestCount))
        {
          r = sRow;
          c = sCol;
          bestCount = candidates.countCandidates(sRow, sCol);

          if (bestCount == 0)
          {
            return 0;
          }
        }
      }
    }

    if (bestCount == 10)
    {
      return 1;
    }

    // alf is a working copy of the chosen cell's mask, since candidates changes during the tries.
    short alf = candidates.cells[r][c];
    int n;

    if ((solutionCount == 0) && (bestCount > 1))
    {
      return 0;
    }

    // bLine and lm2 are fresh per call, so each recursion level undoes only its own changes.
    boolean[][] bLine = new boolean[9][9];

    CandidateGrid2 lm2 = new CandidateGrid2();

    while (alf != 0)
    {
      n = candidates.randomBitFrom(alf);
      // The tried digit's bit is cleared from alf, so each candidate is tried once.
      alf &= (~CandidateGrid2.bitValues[n]);
      lm2.clear();
      clearFlags(bLine);

      if (assignCandidate(grid, candidates, r, c, n, lm2, bLine))
      {
        do
        {
          sRow = propagateForced(candidates, grid, lm2, bLine);
        }
        while (sRow > 0);

        // -1 means a forced placement conflicted, so the branch is dropped without recursing.
        if (sRow != -1)
        {
          int found = searchCandidates();

          if (found > 0)
          {
            count = count + found;

            if ((count > 0) && (solutionCount == 1))
            {
              return count;
            }

            if (count > 1)
            {
              return count;
            }
          }

          // An exhausted budget abandons the whole search, and this level is not undone.
          if (found == -2)
          {
            return -2;
          }
        }
      }

      // Runs after every try that did not return, whether it succeeded or failed.
      undoAssignment(grid, candidates, r, c, lm2, bLine);

    }

    return count;
  }

  /**
   * Writes v at (x, y) and removes it from the candidate set of every cell in the same column, row
   * and box, the cell itself included. The key of each cell that actually lost v goes into r1, so
   * clearAssignment can put it back.
   */
  private void assignValue(byte[][] sArray, DigitSet[][] goArray,
                           int x, int y, int v, DigitSet r1,
                           byte[][] libsol, DigitSet[] bugging)
  {
    sArray[x][y] = (byte) v;

    for (index = 0; index < 9; index++)
    {
      if (goArray[index][y].remove(v))
      {
        r1.add(index * 9 + y + 1);
      }

      if (goArray[x][index].remove(v))
      {
        r1.add(x * 9 + index + 1);
      }
    }

    int b = boxIndex(x, y);

    // Box b spans rows b%3*3 to b%3*3+2 and columns b/3*3 to b/3*3+2, matching boxIndex.
    for (index = 0; index < 3; index++)
    {
      for (subIndex = 0; subIndex < 3; subIndex++)
      {
        if (goArray[b % 3 * 3 + subIndex][b / 3 * 3 + index].remove(v))
        {
          r1.add((b % 3 * 3 + subIndex) * 9 + (b / 3 * 3 + index) + 1);
        }
      }
    }
  }

  /**
   * Places v at (r, c). It then strips v from the row, column, box and cage, and limits the cell's
   * cage to its lookupMask. Every bit removed is ORed into lm2 so undoAssignment can restore it. The
   * index and subIndex fields serve as loop counters here. A caller looping on those fields must
   * not call this method inside the loop.
   */
  private boolean assignCandidate(byte[][] bArray, CandidateGrid2 lm, int r,
                                  int c, int v, CandidateGrid2 lm2,
                                  boolean[][] bLine)
  {
    // The cage id is read before anything changes.
    byte cg = cageIds[r][c];

    if (bLine != null)
    {
      // The cell is flagged before tryAdd, so the undo also clears it when the cage rejects v.
      bLine[r][c] = true;
    }

    bArray[r][c] = (byte) v;


    if (!cages[cg].tryAdd(v))
    {
      return false;
    }

    for (index = 0; index < 9; index++)
    {
      if ((lm.cells[index][c] & CandidateGrid2.bitValues[v]) != 0)
      {
        lm2.cells[index][c] |= CandidateGrid2.bitValues[v];
        lm.cells[index][c] &= ~CandidateGrid2.bitValues[v];
      }

      if ((lm.cells[r][index] & CandidateGrid2.bitValues[v]) != 0)
      {
        lm2.cells[r][index] |= CandidateGrid2.bitValues[v];
        lm.cells[r][index] &= ~CandidateGrid2.bitValues[v];
      }
    }

    int b = boxIndex(r, c);

    for (index = 0; index < 9; index++)
    {
      int rb = boxRowOf(b, index);
      int cb = boxColOf(b, index);

      // Cells on row r or column c already lost v in the loop above.
      if ((rb == r) || (cb == c))
      {
        continue;
      }

      if ((lm.cells[rb][cb] & CandidateGrid2.bitValues[v]) != 0)
      {
        lm2.addCandidate(rb, cb, v);
        lm.cells[rb][cb] &= ~CandidateGrid2.bitValues[v];
      }
    }

    // A digit stands once in its cage, so the cage's other cells lose it too.
    for (index = 0; index < cages[cg].n; index++)
    {
      int rc = cages[cg].rows[index];
      int cc = cages[cg].cols[index];

      if (lm.hasCandidate(rc, cc, v))
      {
        lm2.addCandidate(rc, cc, v);
        lm.removeCandidate(rc, cc, v);
      }
    }

    // A mask of -1 has every bit set, so ANDing with it would change nothing.
    short mask = cages[cg].lookupMask();

    if (mask != -1)
    {
      for (index = 0; index < cages[cg].n; index++)
      {
        // subIndex briefly holds the bits about to be cleared, so they can be recorded in lm2.
        subIndex = lm.cells[cages[cg].rows[index]][cages[cg].cols[index]] & (~mask);

        lm.cells[cages[cg].rows[index]][cages[cg].cols[index]] &= mask;

        if (lm2 != null)
        {
          lm2.cells[cages[cg].rows[index]][cages[cg].cols[index]] |= subIndex;
        }
      }
    }

    return true;
  }



  /**
   * Row of position r (0 to 8) in box b. Positions fill the box column by column, so position 5 of
   * box 4 is row 5, column 4.
   */
  public int boxRowOf(int b , int r )
  {
    return b % 3* 3 + r % 3;
  }

  public int boxColOf(int b , int r )
  {
    return b / 3* 3 + r / 3;
  }

  /**
   * Position of cell (i, j) inside its box, in the order boxRowOf and boxColOf use: (5, 4) gives 2
   * + 1*3 = 5.
   */
  public static int boxIndexAlt(int i, int j)
  {
    return (i % 3) + (j % 3) * 3;
  }

  /**
   * True when val appears nowhere else in row i, column j or the box of (i, j); the cell's own
   * value is ignored.
   */
  public boolean canPlace(byte[][] arr, int i, int j, int val, byte[][] bugging)
  {
    for (int a = 0; a < 9; a++)
    {
      if (a != j && arr[i][a] == val)
      {
        return false;
      }

      if (a != i && arr[a][j] == val)
      {
        return false;
      }
    }

    int b = boxIndex(i, j);

    for (int a = 0; a < 3; a++)
    {
      for (int z = 0; z < 3; z++)
      {
        int r = b % 3* 3 + z;
        int col = b / 3* 3 + a;

        if ((r != i || col != j) && arr[r][col] == val)
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Reads the digit before zeroing the cell, then returns it to the candidate set of every listed
   * cell, which empties set.
   */
  private void clearAssignment(byte[][] arr, DigitSet[][] maArray,
                               int i, int j, DigitSet set)
  {
    byte x = arr[i][j];
    arr[i][j] = 0;

    while (set.getCount() > 0)
    {
      int key = set.randomDigit();
      set.remove(key);
      key--;
      int r = key / 9;
      int c = key % 9;
      maArray[r][c].add(x);
    }
  }

  /**
   * Reverses one try of searchCandidates. Each cell flagged in bLine has its digit taken back from
   * its cage through undoAdd and is then cleared, and every bit recorded in lm2 is ORed back into
   * lm. The cage is updated before the cell is zeroed because undoAdd needs the digit.
   */
  private void undoAssignment(byte[][] grid, CandidateGrid2 lm,
                                int x, int y,
                              CandidateGrid2 lm2, boolean[][] bLine)
  {


    for (index = 0; index < 9; index++)
    {
      for (subIndex = 0; subIndex < 9; subIndex++)
      {
        if (bLine[index][subIndex])
        {
          cages[cageIds[index][subIndex]].undoAdd(grid[index][subIndex]);
          grid[index][subIndex] = 0;
        }
      }
    }

    for (index = 0; index < 9; index++)
    {
      for (subIndex = 0; subIndex < 9; subIndex++)
      {
        lm.cells[index][subIndex] |= lm2.cells[index][subIndex];
      }
    }
  }

  /**
   * Folds a negative draw to its absolute value before taking the remainder; for example, n = 4
   * with x = -10 gives 10 % 4 = 2.
   */
  public static int randomBelow(int n)
  {
    int x = random.nextInt();

    if (x < 0)
    {
      x *= -1;
    }

    return x % n;
  }

  /**
   * Boxes are numbered down, then across: rows choose b % 3 and columns b / 3, so (4, 7) is box 1
   * + 2*3 = 7.
   */
  public static int boxIndex(int i, int j)
  {
    return (i / 3) + (j / 3) * 3;
  }

  public static boolean sameBox(int r1, int c1, int r2, int c2)
  {
    return boxIndex(r1, c1) == boxIndex(r2, c2);
  }

  public static void clearGrid(byte[][] arr)
  {
    for (int i = 0; i < 9; i++)
    {
      for (int a = 0; a < 9; a++)
      {
        arr[i][a] = 0;
      }
    }
  }

  private void clearFlags(boolean[][] arr)
  {
    for (int i = 0; i < 9; i++)
    {
      for (int a = 0; a < 9; a++)
      {
        arr[i][a] = false;
      }
    }
  }

  static boolean sameGrid(byte[][] g0, byte[][] g1)
  {
    for (int i = 0; i < 9; i++)
    {
      for (int a = 0; a < 9; a++)
      {
        if (g0[i][a] != g1[i][a])
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Prints the grid with separators every three rows and columns; the filled-cell count is added
   * only when some cells are empty.
   */
  public void printGrid(byte[][] p)
  {
    int hint = 0;

    for (int i = 0; i < 9; i++)
    {
      if (i % 3 == 0)
      {
        System.out.println("---------------------------");
      }

      for (int j = 0; j < 9; j++)
      {
        if (j % 3 == 0)
        {
          System.out.print (" | ");
        }
        System.out.print (p[i][j] + " ");

        if (p[i][j] != 0)
        {
          hint++;
        }

      }

      System.out.print (" | ");
      System.out.println ();
    }

    System.out.println ("---------------------------");

    if (hint != 81)
    {
      System.out.println ("hints =  " + hint);
    }
  }

  /**
   * grid holds cage ids here. Prints each cell's cage val in grid layout, then counts used cages
   * by size 1 to 5; "total eqs" is the sum of those sizes, the number of cells those cages cover.
   */
  public void printConstraints(byte[][] grid)
  {
    int hint = 0;

    int[] groups = new int[5];

    for (int i = 0; i < 9; i++)
    {
      if (i % 3 == 0)
      {
        System.out.println("---------------------------");
      }

      for (int j = 0; j < 9; j++)
      {
        if (j % 3 == 0)
        {
          System.out.print (" | ");
        }
        System.out.print (cages[grid[i][j]].val + " ");

        if (grid[i][j] != 0)
        {
          hint++;
        }
      }

      System.out.print (" | ");
      System.out.println ();
    }

    System.out.println ("---------------------------");

    for (int i = 0; i < groupCount; i++)
    {

      if (cages[i].n > 0)
      {
        groups[cages[i].n - 1]++;
      }
    }

    int equations = 0;

    for (int i = 0; i < 5; i++)
    {
      System.out.println ("groups of " + (i+1) + " = " + groups[i]);
      equations += (i+1) * groups[i];
    }
    System.out.println ("total eqs " + equations);
  }

  /**
   * Like printConstraints, plus one line per cage slot with its size and val.
   */
  public void printGroups(byte[][] gr, CandidateGrid[] cages)
  {
    int hint = 0;

    int[] groups = new int[5];

    for (int i = 0; i < 9; i++)
    {
      if (i % 3 == 0)
      {
        System.out.println ("---------------------------");
      }

      for (int a = 0; a < 9; a++)
      {
        if (a % 3 == 0)
        {
          System.out.print (" | ");
        }
        System.out.print (cages[gr[i][a]].val + " ");

        if (gr[i][a] != 0)
        {
          hint++;
        }
      }

      System.out.print (" | ");
      System.out.println ();
    }

    System.out.println ("---------------------------");

    for (int i = 0; i < groupCount; i++)
    {
      System.out.println (" i " + i + "  " + cages[i].n + "  " +
                          cages[i].val);

      if (cages[i].n > 0)
      {
        groups[cages[i].n - 1]++;
      }
    }

    int eqs = 0;

    for (int i = 0; i < 5; i++)
    {
      System.out.println ("groups of " + (i+1) + " = " + groups[i]);
      eqs = eqs + (i+1) * groups[i];
    }
    System.out.println ("total eqs " + eqs);
  }

  /**
   * Same as printGrid, but the filled-cell count is always printed.
   */
  public void printGridCount(byte[][] p)
  {
    int hint = 0;

    for (int i = 0; i < 9; i++)
    {
      if (i % 3 == 0)
      {
        System.out.println("---------------------------");
      }

      for (int j = 0; j < 9; j++)
      {
        if (j % 3 == 0)
        {
          System.out.print (" | ");
        }
        System.out.print (p[i][j] + " ");

        if (p[i][j] != 0)
        {
          hint++;
        }

      }

      System.out.print (" | ");
      System.out.println ();
    }

    System.out.println ("---------------------------");
    System.out.println ("hints " + hint);
  }


  // Places every digit that has a single possible cell in a row, column or box,
  // and every cell with a single candidate; returns the number placed or -1 on a conflict.
  int propagateForced(CandidateGrid2 candidates, byte[][] grid,
                      CandidateGrid2 matrix, boolean[][] bugging)
  {
    // For each digit, candidateRows, candidateCols and candidateBoxes hold -2 while no cell of
    // unit i has it, the position while exactly one has, and -1 once two have. Example: digit 4
    // seen at column 2 and then column 6 of row i goes -2, 2, -1.
    int[] candidateRows = new int[9], candidateCols = new int[9];
    int[] candidateBoxes = new int[9];

    int lcnt = 0;

    for (int i = 0; i < 9; i++)
    {
      for (int a = 0; a < 9; a++)
      {
        candidateBoxes[a] = -2;
        candidateCols[a] = -2;
        candidateRows[a] = -2;
      }

      for (int r = 0; r < 9; r++)
      {
        for (int a = 0; a < 9; a++)
        {
          if ((candidateRows[a] != -1) && candidates.hasCandidate(i, r, a + 1))
          {
            if (candidateRows[a] == -2)
            {
              candidateRows[a] = r;
            }
            else
            {
              candidateRows[a] = -1;
            }
          }

          if ((candidateCols[a] != -1) && candidates.hasCandidate(r, i, a + 1))
          {
            if (candidateCols[a] == -2)
            {
              candidateCols[a] = r;
            }
            else
            {
              candidateCols[a] = -1;
            }
          }

          if ((candidateBoxes[a] != -1) &&
              candidates.hasCandidate(boxRowOf(i, r), boxColOf(i, r), a +1))
          {
            if (candidateBoxes[a] == -2)
            {
              candidateBoxes[a] = r;
            }
            else
            {
              candidateBoxes[a] = -1;
            }
          }
        }
      }

      // Only empty cells are placed. A filled cell keeps its other candidate bits, so the grid
      // check stops it from being written again.
      for (int a = 0; a < 9; a++)
      {
        if ((candidateRows[a] >= 0) && (grid[i][candidateRows[a]] == 0))
        {
          // lcnt counts attempts. A rejected placement returns -1 at once, and earlier placements
          // stay in place.
          lcnt++;
          if (!assignCandidate(grid, candidates, i, candidateRows[a],
                               a + 1, matrix, bugging))
          {
            return -1;
          }
        }

        if ((candidateCols[a] >= 0) && (grid[candidateCols[a]][i] == 0))
        {
          lcnt++;
          if (!assignCandidate(grid, candidates, candidateCols[a], i,
                               a + 1, matrix, bugging))
          {
            return -1;
          }
        }

        if ((candidateBoxes[a] >= 0) &&
            (grid[boxRowOf(i, candidateBoxes[a])]
             [boxColOf(i, candidateBoxes[a])] == 0))
        {
          lcnt++;
          if (!assignCandidate(grid, candidates, boxRowOf(i, candidateBoxes[a]),
                               boxColOf(i, candidateBoxes[a]), a + 1, matrix, bugging))
          {
            return -1;
          }
        }
      }

      // Cells of row i left with a single candidate.
      for (int a = 0; a < 9; a++)
      {
        if ((grid[i][a] == 0) && (candidates.countCandidates(i,
                                                             a) == 1))
        {
          lcnt++;
          if (!assignCandidate(grid, candidates, i, a,
                               candidates.randomCandidate(i, a), matrix, bugging))
          {
            return -1;
          }
        }
      }
    }

    return lcnt;
  }

  /**
   * Removes from lg the colours of the four orthogonal neighbours of (r, c) that already have one;
   * -1 marks an uncoloured cell.
   */
  private static void addNeighborValues(DigitSet lg, byte[][] grid,
                                        int r, int c)
  {
    if (r > 0 && grid[r - 1][c] != -1)
    {
      lg.remove(grid[r - 1][c]);
    }

    if (r < 8 && grid[r + 1][c] != -1)
    {
      lg.remove(grid[r + 1][c]);
    }

    if (c > 0 && grid[r][c - 1] != -1)
    {
      lg.remove(grid[r][c - 1]);
    }

    if (c < 8 && grid[r][c + 1] != -1)
    {
      lg.remove(grid[r][c + 1]);
    }
  }

  /**
   * Greedy colouring of the non-empty cages in slot order. Each cage takes a random colour from cs
   * that no orthogonally adjacent coloured cell uses, and all its cells get that colour in solgr.
   * Returns false, with solgr partly coloured, when a cage has all nine colours around it; there
   * is no backtracking.
   */
  public static boolean colorCages(CandidateGrid[] cAr, byte[][] solgr)
  {
    int b;
    DigitSet cs = new DigitSet(9);

    for (int i = 0; i < 9; i++)
    {
      for (int a = 0; a < 9; a++)
      {
        solgr[i][a] = -1;
      }
    }

    for (int hint = 0; hint < CAGE_COUNT; hint++)
    {
      if (cAr[hint].n == 0)
      {
        continue;
      }

      cs.fill(true);

      for (int i = 0; i < cAr[hint].n; i++)
      {
        addNeighborValues(cs, solgr, cAr[hint].rows[i], cAr[hint].cols[i]);
      }

      if (cs.isEmpty())
      {
        return false;
      }

      b = cs.randomDigit();

      for (int i = 0; i < cAr[hint].n; i++)
      {
        // Throws if a cell was already coloured by an earlier cage.
        assertTrue (solgr[cAr[hint].rows[i]][cAr[hint].cols[i]] != -1);
        solgr[cAr[hint].rows[i]][cAr[hint].cols[i]] = (byte) b;
      }
    }

    return true;
  }
}
