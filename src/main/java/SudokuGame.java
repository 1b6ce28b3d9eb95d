/*
 * Holds one 9x9 Sudoku session on a MIDP canvas and serves two variants: a standard puzzle with
 * givens, and a sum variant whose colored cages carry target totals. A game starts in one of three
 * ways: startGame generates a standard puzzle or loads a sum puzzle from a resource, loadBoard
 * restores the 328-byte record made by saveState, and startNewPuzzle opens an editor for the
 * player's own puzzle, which resetBoard later solves. The grids playerValues, solution, givens,
 * cageIds, cageColors and notes, together with state and stage, are shared by keyPressed, which
 * edits them and repaints, and by paint, which draws them in layers. Throughout, the first grid
 * index is the horizontal axis: cellX takes it and the Left/Right keys change it.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SudokuGame
{

  /**
   * Number of 81-byte puzzle records loadPuzzle assumes each puzzle resource holds; it picks one
   * index below this at random.
   */
  public static final int PUZZLE_COUNT = 500;
  private int canvasWidth;
  private int canvasHeight;
  private int offsetX;
  private int offsetY;
  private int boardSize;
  private int gridSize;
  /**
   * Side of one cell in pixels: the smaller of canvasWidth/9 and canvasHeight/9, so the square
   * board fits both ways.
   */
  private int cellSize;
  /**
   * Horizontal (x) index of the selected cell, since cellX takes it; moveRow wraps it within 0..8.
   */
  private int selectedRow;
  private int selectedCol;
  /**
   * 0, 1 or 2 for the small, medium or large font; paintSolution also uses it as a pixel offset.
   */
  private int fontLevel;
  private SudokuSolver solver;
  private SudokuSolver2 maker;
  /**
   * Indexed by cage id, which is the value stored in cageIds; empty slots have n == 0 and are
   * skipped when painting.
   */
  private CandidateGrid []cages = new CandidateGrid[SudokuSolver.CAGE_COUNT];
  /**
   * Digits the player entered, 0 for empty; in standard mode the given cells stay 0 here and are
   * held in givens.
   */
  private byte[][] playerValues;
  private byte[][] solution;
  private byte[][] givens;
  private byte[][] cageIds;
  /**
   * Color index 0..9 per cell, entered with the digit keys during cage editing or read from the
   * low nibble of a puzzle byte; it indexes CELL_COLORS.
   */
  private byte[][] cageColors;
  /**
   * Pencil marks per cell as a bit set in notes.cells; a zero value means the cell has no notes.
   */
  private CandidateGrid2 notes;
  public boolean sumMode;
  Image[] digitImages; // indexed by (type * 10) + digit, where digit = 0-9 and type is 0 or 1.
  /**
   * One of the MODE_ constants; keyPressed toggles it between MODE_DEFAULT and MODE_PENCIL.
   */
  public int state;
  /**
   * Chooses the text paint shows in MODE_MESSAGE: -2 instructions, -1 invalid board, 0 no
   * solution, 2 not unique, and 3 to 5 for the sum-mode checks; solver results are copied in and
   * clamped to 2.
   */
  public int errorCode;
  private int noteColumns;
  private long nowSeconds;
  private long startSeconds;
  private long elapsedSeconds;
  public boolean solved;
  /**
   * Meaning depends on context: in sum-mode editing 0 is cage coloring, 1 is sum entry and 2 is
   * solved; startGame stores the set or difficulty plus 3 for standard puzzles; -1 after a hint, a
   * shown solution or a solved custom board.
   */
  public int stage;
  public int cageStyle; // 0: cage borders, 1: filled cages
  /**
   * Number of cages solve built, handed to solveSpecified as the cage count.
   */
  private int cageCount;
  /**
   * Last color typed during cage coloring; FIRE paints it onto the selected cell so one color can
   * be spread by moving and pressing FIRE.
   */
  private int pendingValue = 0;
  /**
   * startGame, loadBoard and startNewPuzzle pick among these three fonts according to cellSize.
   */
  private static Font FONT_LARGE = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font FONT_MEDIUM = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static Font FONT_SMALL = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  Font currentFont;
  
  
  public static final int MODE_DEFAULT = 0;
  public static final int MODE_PENCIL = 1;
  public static final int MODE_SOLUTION_SHOWN = 2;
  public static final int MODE_EDITING = 3;
  public static final int MODE_MESSAGE = 4;
  public static final int COLOR_BACKGROUND = 0x00FFFF66;
  public static final int COLOR_WHITE = 0x00FFFFFF;
  public static final int COLOR_BLACK = 0x00000000;
  public static final int COLOR_YELLOW = 0x00FFFF00;
  public static final int COLOR_RED = 0x00FF0000;
  public static final int COLOR_ERROR = COLOR_RED;
  public static final int COLOR_SUM_BLUE = 0x003399FF;
  public static final int COLOR_NONE = 0;
  /**
   * Ten fill colors, one per digit key 0..9, indexed by the values in cageColors.
   */
  public static final int[] CELL_COLORS = { 0x00FFFFCC, 0x00CCFF99, 0x00FFFF99, 0x00CCCCFF, 0x00FF99CC, 0x00FFCC66, 0x00CCFFFF, 0x006699FF, 0x009966FF, 0x00CCFF33 };

  /**
   * gridSize stays 0 until startGame, loadBoard or startNewPuzzle runs, so clearValues and the
   * paint loops do nothing before then.
   */
  SudokuGame(int width, int height)
  {
    solved = false;
    solver = new SudokuSolver();
    maker = new SudokuSolver2();
    playerValues = new byte[9][9];
    solution = new byte[9][9];
    givens = new byte[9][9];
    cageIds = new byte[9][9];
    cageColors = new byte[9][9];
    digitImages = new Image[20];
    notes = new CandidateGrid2();
    canvasWidth = width;
    canvasHeight = height;
    // Loads twenty images, digits 0..9 in two styles, into slots type*10+digit.
    for(int i = 0; i < 10; i++)
    {
      loadDigitImage(0, i);
      loadDigitImage(1, i);
    }
    cageStyle = 0;
  }
  
  /* Loads a random puzzle of the given set into the solution and cage grids.
   * Each puzzle takes 81 bytes: the high nibble is the solution digit,
   * the low nibble the cage color.
   */
  void loadPuzzle(int id)
  {
    // If the resource is missing or unreadable, temp stays all zeros and the grids below are built
    // from zeros.
    byte[][] temp = new byte[9][9];
    // Record offset is idx*81 bytes; a short skip is turned into an EOFException, so it goes to
    // the same catch as a read error.
    int idx = SudokuSolver.randomBelow(PUZZLE_COUNT);
    String name = "puzzle." + id;
    InputStream dataStream = null;
    try
    {
      dataStream = getClass().getResourceAsStream(name);
      if(dataStream != null)
      {
        DataInputStream data = new DataInputStream(dataStream);
        if(data.skipBytes(idx * 81) != idx * 81) throw new EOFException();
        for(int i = 0; i < 9; i++) {
          // Each read fills one 9-byte row of temp, or throws at the end of the data.
          data.readFully(temp[i]);
        }
        dataStream.close();
      }
      else
      {
        System.out.println("Could not load data");
      }
    } catch(IOException ex)
    {
      System.out.println("Could not load data");
    }
    int i = 0;
    // The grids are cleared after the read, so a failed load still leaves empty grids rather than
    // the previous puzzle.
    SudokuSolver.clearGrid(playerValues);
    SudokuSolver.clearGrid(solution);
    SudokuSolver.clearGrid(givens);
    SudokuSolver.clearGrid(cageIds);
    SudokuSolver.clearGrid(cageColors);
    
    for(int j = 0; j < 9; j++)
    {
      for(int k = 0; k < 9; k++)
      {
        // Byte arithmetic sign-extends, so the shift followed by the mask is needed: for example
        // 0x93 gives color 3, then shifts to 0xF9, which masks to solution digit 9.
        cageColors[j][k] = (byte)(temp[j][k] & 0xf);
        temp[j][k] >>= 4;
        solution[j][k] = (byte)(temp[j][k] & 0xf);
      }
    }
    // Every cage slot is replaced with a fresh empty cage before flood filling, so cages from a
    // previous game do not survive.
    for(i = 0; i < SudokuSolver.CAGE_COUNT; i++) {
      cages[i] = new CandidateGrid(solution, cageIds, i);
    }
    // Each connected area of one color becomes a cage.
    SudokuSolver.copyGrid(temp, cageColors);
    // i counts the cages made; each cell not yet marked -1 starts a new cage, which collectRegion
    // fills with all cells of that color reachable through edges.
    i = 0;
    for(int j = 0; j < 9; j++)
    {
      for(int k = 0; k < 9; k++)
      {
        // 0xFF cast to byte is -1, the marker collectRegion writes into visited cells.
        if(temp[j][k] != (byte)0xFF)
        {
          collectRegion(temp, j, k, cages[i]);
          i++;
        }
      }
    }
  }
  
  /**
   * Recursive four-way flood fill: it marks the cell -1 before recursing, so no cell is placed
   * twice and the recursion ends; depth can reach 81 when one color covers the board.
   */
  void collectRegion(byte[][] data, int row, int col, CandidateGrid region)
  {
    byte value = data[row][col];
    data[row][col] = -1;
    region.place(row, col);
    if(row   > 0 && data[row-1][col  ] == value) { collectRegion(data, row-1, col  , region); }
    if(row   < 8 && data[row+1][col  ] == value) { collectRegion(data, row+1, col  , region); }
    if(col   > 0 && data[row  ][col-1] == value) { collectRegion(data, row  , col-1, region); }
    if(col   < 8 && data[row  ][col+1] == value) { collectRegion(data, row  , col+1, region); }
  }


  void loadDigitImage(int type, int digit)
  {
    // Builds the resource name from type and digit, e.g. type 1 digit 7 gives "/17.png" stored in
    // slot 17; on an IOException the slot stays null.
    String name = type + "";
    int index = 0;
    try
    {
      index = type * 10;
      name = name + digit;
      digitImages[index + digit] =  Image.createImage("/" + name + ".png");
    } catch(IOException ex)
    {
      System.out.println("ex + " + name);
    }
  }
  
  byte[] saveState()
  {
    // Layout: bytes 0-80 hold solution<<4 | playerValue per cell; bytes 81-242 hold two bytes of
    // notes per cell; bytes 243-323 hold cageIds; bytes 324-327 hold elapsed seconds.
    byte[] result = new byte[328];
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // The solution digit goes in the high nibble and the player digit in the low nibble;
        // solution 9 and value 5 give 0x95.
        result[i * 9 + j] = solution[i][j];
        result[i * 9 + j] <<= 4;
        result[i * 9 + j] |= playerValues[i][j]; // 4 bits + 4 bits
      }
    }
    
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // Low and high bytes of the cell's note bits; loadState only reads bit 0 of the high byte,
        // which it restores as candidate 9.
        result[81 + (i * 9 + j) * 2] = (byte)(notes.cells[i][j] & 0xFF);
        result[81 + (i * 9 + j) * 2 + 1] = (byte)((notes.cells[i][j] >> 8) & 0xFF);
        // Bit 1 of the high note byte marks a given cell in standard mode; loadState then copies
        // the solution digit back into givens.
        if(!sumMode && givens[i][j] != 0)
          result[81 + (i * 9 + j) * 2 + 1] |= 2;
        result[243 + i * 9 + j] = cageIds[i][j];
      }
    }
    // Byte 82 is also the high note byte of cell (0,0); it further carries the sum-mode flag in
    // bit 2 and stage+1 in its high nibble, which loadState reads back with a shift.
    if(sumMode)
      result[82] |= 0x04;
    int k = ((stage + 1) << 4);
    result[82] |= (byte)(k & 0xFF);
    // Adds the time since startSeconds before the total is written, so the saved count includes
    // the current session.
    updateElapsed();
    HighScores.writeInt(result, 324, (int)elapsedSeconds);
    return result;
  }
  
  private void loadState(byte[] savedData)
  {
    // givens is not cleared here, but the loop below assigns every cell of it.
    SudokuSolver.clearGrid(playerValues);
    SudokuSolver.clearGrid(solution);
    SudokuSolver.clearGrid(cageIds);
    SudokuSolver.clearGrid(cageColors);
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // savedData is read, not changed. Each of the first 81 bytes is shifted right by 4, and the
        // mask drops the sign bits the shift copies in. For example 0x95 becomes 0xF9, which masks
        // to 9.
        playerValues[i][j] = (byte)(savedData[i * 9 + j] & 0x0F);
        solution [i][j] = (byte)((savedData[i * 9 + j] >> 4) & 0x0F);
      }
    }
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // The low byte replaces the note bits outright; candidate 9 is then added back from the
        // high byte.
        notes.cells[i][j] = (short)(savedData[81 + (i * 9 + j) * 2] & 0xFF);
        if((savedData[81 + (i * 9 + j) * 2 + 1] & 1) != 0)
          notes.addCandidate(i, j, 9);
        if((savedData[81 + (i * 9 + j) * 2 + 1] & 2) != 0)
          givens[i][j] = solution[i][j];
        else
          givens[i][j] = 0;
        cageIds[i][j] = savedData[243 + i * 9 + j];
      }
    }
    if((savedData[82] & 4) != 0)
      sumMode = true;
    else
      sumMode = false;
    // The shift drops the flag and note bits: stage 4 was saved as 0x50, so with the sum flag byte
    // 82 is 0x54, which shifts to 5 and gives stage 4 again.
    stage = (savedData[82] >> 4) - 1;
    
    // Rebuild the cages
    for(int m = 0; m < SudokuSolver.CAGE_COUNT; m++)
    {
      cages[m] = new CandidateGrid(solution, cageIds, m);
    }
    // In sum mode the cages are refilled from the saved ids, and colorCages recomputes cageColors,
    // which was not saved.
    if(sumMode)
    {
      for(int m = 0; m < 9; m++)
      {
        for(int n = 0; n < 9; n++)
        {
          // Each saved id is used directly as an index into cages, so ids must lie below
          // CAGE_COUNT.
          cages[cageIds[m][n]].place(m, n);
        }
      }
      SudokuSolver.colorCages(cages, cageColors);
    }
    // The saved time replaces elapsedSeconds, so the clock goes on from it.
    elapsedSeconds = HighScores.readInt(savedData, 324);
  }
  
  /** Adds all cells connected to (row, col) with the same color to the cage.
   * Returns false if a cell could not be placed in the cage.
   */
  private boolean validateCage(CandidateGrid cage, byte[][] cageIds, int row, int col, DigitSet availableCells)
  {
    // valid stays true unless a place call fails somewhere in the region; the walk still continues
    // after a failure, so every same-colored neighbor is taken out of availableCells.
    boolean valid;
    valid = true;
    if(row > 0 && cageIds[row][col] == cageIds[row - 1][col]) 
    {
      if(availableCells.containsCell(row - 1, col))
      {
        availableCells.removeCell(row - 1, col);
        if(!cage.place(row - 1, col)) { valid = false; }
        if(!validateCage(cage, cageIds, row - 1, col, availableCells)) { valid = false; }
      }
    }
    if(col > 0 && cageIds[row][col] == cageIds[row][col - 1]) 
    {
      if(availableCells.containsCell(row, col - 1))
      {
        availableCells.removeCell(row, col - 1);
        if(!cage.place(row, col - 1)) { valid = false; }
        if(!validateCage(cage, cageIds, row, col - 1, availableCells)) { valid = false; }
      }
    }
    if(row < 8 && cageIds[row][col] == cageIds[row + 1][col])
    {
      if(availableCells.containsCell(row + 1, col))
      {
        availableCells.removeCell(row + 1, col);
        if(!cage.place(row + 1, col)) { valid = false; }
        if(!validateCage(cage, cageIds, row + 1, col, availableCells)) { valid = false; }
      }
    }
    if(col < 8 && cageIds[row][col] == cageIds[row][col + 1])
    {
      if(availableCells.containsCell(row, col + 1))
      {
        availableCells.removeCell(row, col + 1);
        if(!cage.place(row, col + 1)) { valid = false; }
        if(!validateCage(cage, cageIds, row, col + 1, availableCells)) { valid = false; }
      }
    }
    return valid;
  }
  
  public boolean solve()
  {
    // Set of the 81 cells not yet in a cage; every cell starts in it and each iteration removes
    // one starting cell plus its flood-filled region.
    DigitSet unplacedCells = new DigitSet(81);
    int j = 0;
    int fillValue, rows, cols;
    
    for(int i = 0; i < SudokuSolver.CAGE_COUNT; i++)
    {
      cages[i] = new CandidateGrid(playerValues, cageIds, i);
    }
    SudokuSolver.clearGrid(cageIds);
    unplacedCells.fill(true);
    cageCount = 0;
    while(unplacedCells.getCount() > 0)
    {
      // randomDigit yields a 1-based cell number, which is decremented to 0..80 and split: for
      // example 23 becomes 22, giving row 2 and col 4.
      fillValue = unplacedCells.randomDigit();
      unplacedCells.remove(fillValue);
      fillValue--;
      rows = fillValue / 9;
      cols = fillValue % 9;
      cages[j].place(rows, cols);
      // The flood fill reads cageColors, so each cage is a connected area of one color.
      if(!validateCage(cages[j], cageColors, rows, cols, unplacedCells) || (j == SudokuSolver.CAGE_COUNT - 1 && unplacedCells.getCount() > 0))
      {
        // On failure, or when the areas outnumber the 60 cages, cageIds takes the color grid, and
        // state 4 with errorCode -1 shows "Invalid Board".
        SudokuSolver.copyGrid(cageIds, cageColors);
        state = MODE_MESSAGE;
        errorCode = -1; // Display "Invalid board"
        return false;
      }
      j++;
    }
    
    // After all cells are assigned, j cages exist and stage 1 lets the player type the sums.
    cageCount = j;
    stage = 1;
    return true;
  }
  /**
   * Stage 0 is the cage-coloring step in sum mode; no other state is changed.
   */
  public boolean markEditing() { // edit mode
    stage = 0;
    return true;
  }
  public int getState() {
    return state;
  }
  
  public int solveCurrent() {
    // Sum mode needs the cages built by solve (stage 1) before sums can be solved; at stage 0 the
    // player is told to fill in the sums first.
    if(sumMode && stage == 0) {
      errorCode = 3;
      state = MODE_MESSAGE;
      return -1;
    }
    if(sumMode) {
      return solveSums();
    }
    return solveStandard();
  }
  private int solveSums() {
    int result = 0;
    int totalSum = 0;
    // Copies handed to the solver, so its changes do not reach the entered sums.
    CandidateGrid[] cagesCopy = new CandidateGrid[SudokuSolver.CAGE_COUNT];
    // First sanity check: all cages have non-zero sums
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // Checked per cell, so only cages that hold cells are tested; any cell whose cage total is
        // 0 stops with errorCode 4.
        if(cages[cageIds[i][j]].val == 0)
        {
          state = MODE_MESSAGE; errorCode = 4; return -1;
        }
      }
    }
    for(int i = 0; i < SudokuSolver.CAGE_COUNT; i++)
    {
      totalSum += cages[i].val;
      // solveSpecified works on copies, so the entered sums in cages stay intact for the second pass
      // and for painting.
      cagesCopy[i] = new CandidateGrid(null, null, 0);
      cagesCopy[i].copyFrom(cages[i]);
    }
    // Each of the nine rows sums to 45, so all cage totals together must equal 405.
    if(totalSum != 405) { state = MODE_MESSAGE; errorCode = 5; return -1; }
    if(result != -1) {
      // The last argument 2 lets the solver stop at a second solution; 1 means unique, 0 none, and
      // larger values are clamped to 2 below.
      result = solver.solveSpecified(solution, cageIds, cagesCopy, cageCount, 2);
      if(result == 1) {
        for(int i = 0; i < SudokuSolver.CAGE_COUNT; i++)
        {
          cagesCopy[i].copyFrom(cages[i]);
        }
        // A second run with limit 1 on fresh copies fills solution with the single answer, which
        // is then copied into playerValues.
        solver.solveSpecified(solution, cageIds, cagesCopy, cageCount, 1);
        // Apply the solution
        stage = 2;
        for(int i = 0; i < 9; i++)
        {
          for(int j = 0; j < 9; j++)
          {
            playerValues[i][j] = solution[i][j];
          }
        }
      }
    }
    errorCode = result;
    if(errorCode > 2) { errorCode = 2; } // no unique solution
    if(result != 1) { state = MODE_MESSAGE; }
    return result;
  }
  private int solveStandard() {
    int result = 0;
    // Sanity check: the givens must be valid placements
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // Each given is checked against the others; any clash sets result to -1, which shows
        // "Invalid Board".
        if(givens[i][j] != 0 && !maker.isValidPlacement(givens, i, j, givens[i][j], null))
        {
          result = -1;
          break;
        }
      }
    }
    if(result != -1) {
      SudokuSolver2.copyGrid(solution, givens);
      // Count up to two solutions.
      result = maker.countSolutions(solution, SudokuSolver2.MODE_ANY, null);
      // if only 1 solution then solve again to fill in the solution
      if(result == 1)
      {
        // Counting may leave partial values in solution, so the givens are copied again before the
        // MODE_FIRST run fills in the answer.
        SudokuSolver2.copyGrid(solution, givens);
        result = maker.countSolutions(solution, SudokuSolver2.MODE_FIRST, null);
        // Set playerValues empty slots to solution
        for(int i = 0; i < 9; i++)
        {
          for(int j = 0; j < 9; j++)
          {
            // Given cells keep 0 in playerValues; only the empty ones receive solved digits.
            if(givens[i][j] == 0)
            {
              playerValues[i][j] = solution[i][j];
            }
          }
        }
      }
    }
    errorCode = result;
    if(errorCode > 2) { errorCode = 2; } // no unique solution
    if(result != 1) { state = MODE_MESSAGE; }
    return result;
  }
  public void resetBoard() {
    // Solves the board the player entered; only a unique solution starts the timed game.
    int sols = solveCurrent();
    System.out.println("sols = " + sols);
    if(sols == 1)
    {
      // Stage -1 keeps this board from being taken for the editing steps that keyPressed and paint
      // check.
      stage = -1;
      elapsedSeconds = 0L;
      state = MODE_DEFAULT;
      startSeconds = System.currentTimeMillis() / 1000L;
      solved = false;
    }
    // Runs whatever the result, so the solved digits placed by the solver are removed and the
    // player starts from an empty grid.
    for(int i = 0; i < 9; i++) {
      for(int j = 0; j < 9; j++) {
        notes.cells[i][j] &= 0;
        playerValues[i][j] = 0;
      }
    }
  }
  public long getElapsedSeconds()
  {
    // A total of 0 or less is reported as -1.
    if(elapsedSeconds <= 0L)
      return -1L;
    else
      return elapsedSeconds;
  }
  
  public void startGame(GameScreen screen, int stage, boolean sumMode)
  {
    // For example a 240x320 canvas gives cells of min(26, 35) = 26 pixels, a 234-pixel board, and
    // offsets 3 and 43.
    int size = 9;
    int hCellSize = canvasWidth / size;
    int vCellSize = canvasHeight / size;
    gridSize = size;
    cellSize = hCellSize;
    if(vCellSize < cellSize)
      cellSize = vCellSize;
    boardSize = size * cellSize;
    offsetX = (canvasWidth - boardSize) / 2;
    offsetY = (canvasHeight - boardSize) / 2;
    selectedCol = 0;
    selectedRow = 0;
    clearValues();
    this.sumMode = sumMode;
    this.stage = stage;
    // Standard puzzles are stored as stage 3 and up, so they stay apart from the sum-mode editing
    // stages 0 to 2.
    if(!sumMode) { this.stage += 3; }
    SudokuSolver.clearGrid(givens);
    SudokuSolver.clearGrid(cageIds);
    SudokuSolver.clearGrid(solution);
    if(!sumMode)
    {
      // The stage argument selects the generator for standard puzzles; in sum mode it selects the
      // resource "puzzle.<stage>".
      if(stage == 0) { maker.generatePuzzleFastSolver(solution, givens, 33, false); }
      else if(stage == 1) { maker.generatePuzzleFastMin(solution, givens, 5, false); }
      else { maker.generatePuzzle(solution, givens, false); }
    }
    else
    {
      loadPuzzle(stage);
    }

    // The font must be taller than cellSize by a 2-pixel margin; loadBoard and startNewPuzzle
    // compare without this margin.
    if(cellSize > FONT_LARGE.getHeight() + 2) {
      currentFont = FONT_LARGE;
      fontLevel = 2;
    } else if(cellSize > FONT_MEDIUM.getHeight() + 2) {
      currentFont = FONT_MEDIUM;
      fontLevel = 1;
    } else {
      fontLevel = 0;
      currentFont = FONT_SMALL;
    }

    startSeconds = System.currentTimeMillis() / 1000L;
    state = MODE_DEFAULT;
    // noteColumns depends on currentFont, so it is set after the font is chosen.
    noteColumns = computeNoteColumns();
    solved = false;
    elapsedSeconds = 0L;
    screen.state = GameScreen.stateBoard;
    screen.repaint();
  }
  
  public void loadBoard(byte[] savedData)
  {
    int size = 9;
    int hCellSize = canvasWidth / size;
    int vCellSize = canvasHeight / size;
    gridSize = size;
    cellSize = hCellSize;
    if(vCellSize < cellSize)
      cellSize = vCellSize;
    boardSize = size * cellSize;
    offsetX = (canvasWidth - boardSize) / 2;
    offsetY = (canvasHeight - boardSize) / 2;
    selectedCol = 0;
    selectedRow = 0;
    // Same layout steps as startGame, but the font limits have no 2-pixel margin.
    if(cellSize > FONT_LARGE.getHeight())
    {
      currentFont = FONT_LARGE;
      fontLevel = 2;
    } else if(cellSize > FONT_MEDIUM.getHeight())
    {
      currentFont = FONT_MEDIUM;
      fontLevel = 1;
    } else
    {
      fontLevel = 0;
      currentFont = FONT_SMALL;
    }
    // loadState also sets sumMode, stage and elapsedSeconds from the record.
    loadState(savedData);
    state = MODE_DEFAULT;
    noteColumns = computeNoteColumns();
    solved = false;
    // The timer restarts at load because loadState has set the saved time.
    startSeconds = System.currentTimeMillis() / 1000L;
  }
  
  public void startNewPuzzle(boolean sumMode)
  {
    int size = 9;
    int hCellSize = canvasWidth / size;
    int vCellSize = canvasHeight / size;
    gridSize = size;
    cellSize = hCellSize;
    if(vCellSize < cellSize)
      cellSize = vCellSize;
    boardSize = size * cellSize;
    offsetX = (canvasWidth - boardSize) / 2;
    offsetY = (canvasHeight - boardSize) / 2;
    selectedCol = 0;
    selectedRow = 0;
    this.sumMode = sumMode;
    if(cellSize > FONT_LARGE.getHeight())
    {
      currentFont = FONT_LARGE;
      fontLevel = 2;
    } else if(cellSize > FONT_MEDIUM.getHeight())
    {
      currentFont = FONT_MEDIUM;
      fontLevel = 1;
    } else
    {
      fontLevel = 0;
      currentFont = FONT_SMALL;
    }
    // With errorCode -2, paint shows instructions for the chosen mode; the next key moves to
    // MODE_EDITING.
    state = MODE_MESSAGE; // show the instructions first
    clearValues();
    SudokuSolver.clearGrid(cageIds);
    SudokuSolver.clearGrid(cageColors);
    // stage 0 starts sum-mode editing with cage coloring.
    errorCode = -2;
    noteColumns = 0;
    stage = 0;
    
    solved = false;
  }
  
  public void updateElapsed()
  {
    // startSeconds is left unchanged, so each call adds the whole span since the last start or
    // load.
    nowSeconds = System.currentTimeMillis() / 1000L;
    elapsedSeconds += nowSeconds - startSeconds;
  }
  
  public void showSolution()
  {
    state = MODE_SOLUTION_SHOWN;
    // Every note is wiped and each non-given cell receives its solution digit.
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++) {
        notes.cells[i][j] &= 0;
        if(givens[i][j] == 0)
          playerValues[i][j] = solution[i][j];
      }
    }
    stage = -1;
  }
  
  public void giveHint()
  {
    // Givens are not overwritten; stage -1 marks the game as helped.
    if(givens[selectedRow][selectedCol] == 0)
    {
      playerValues[selectedRow][selectedCol] = solution[selectedRow][selectedCol];
      notes.cells[selectedRow][selectedCol] &= 0;
    }
    
    stage = -1;
  }
  
  public boolean isSolved()
  {
    // The board is never reported solved while editing, showing a message, or after the solution
    // was shown.
    if(state == MODE_SOLUTION_SHOWN || state == MODE_EDITING || state == MODE_MESSAGE)
      return false;
    for(int i = 0; i < 9; i++)
    {
      for(int j = 0; j < 9; j++)
      {
        // Standard mode skips given cells because their playerValues stay 0; sum mode compares
        // every cell.
        if(!sumMode)
        {
          if(givens[i][j] == 0 && solution[i][j] != playerValues[i][j])
            return false;
        }
        else if(solution[i][j] != playerValues[i][j])
          return false;
      }
    }
    return true;
  }
  
  public void paint(Graphics g)
  {
    // Messages take over the whole paint; nothing of the board is drawn below them.
    if(state == MODE_MESSAGE)
    {
      if(errorCode == -2 && !sumMode)
        ScreenDraw.drawDialog3(g,
          "Place numbers on the",
          "board and have the solver",
          "find a solution"
          );
      else if(errorCode == -2 && sumMode)
        ScreenDraw.drawDialog3(g,
          "Color the boxes to form the",
          "cages then fill in the sums",
          "for each cage");
      else if(errorCode == -1)
        ScreenDraw.drawBox(g, "Invalid Board");
      else if(errorCode == 0)
        ScreenDraw.drawBox(g, "No solution found");
      else if(errorCode == 2)
        ScreenDraw.drawBox(g, "No unique solution");
      else if(errorCode == 3)
        ScreenDraw.drawDialog(g, "Invalid Board", "Fill in the sums first");
      else if(errorCode == 4)
        ScreenDraw.drawDialog(g, "Invalid Board", "Some cages have some of 0");
      else if(errorCode == 5)
        ScreenDraw.drawDialog(g, "No unique solution", "Sums do not add up to 405");
      return;
    }
    // Layer order matters: fills first, then notes, sums and digits, then grid lines and the
    // selection frame on top.
    ScreenDraw.fillRect(g, COLOR_BACKGROUND, 0, 0, canvasWidth, canvasHeight);
    ScreenDraw.fillRect(g, COLOR_WHITE, offsetX, offsetY, boardSize, boardSize);
    
    if(sumMode && state == MODE_EDITING && stage < 2) // stage: 0: cage allocation, 1: filling in the sums, 2: view solution.
    {
      // During cage coloring and sum entry only the colors, typed sums, grid and selection are
      // drawn.
      paintCellColors(g);
      paintGrid(g);
      paintSelection(g);
      return;
    }
    if(!sumMode)
      paintGivens(g);
    if(sumMode) {
      if(cageStyle==0) {paintCageBorders(g);}
      else {paintCages(g);}
    }
    paintNotes(g);
    
    if(sumMode) { paintSums(g); }
    
    paintPlayerValues(g);
    paintGrid(g);
    paintSelection(g);
  }
  
  private void paintCellColors(Graphics g)
  {
    for(int i = 0; i < gridSize; i++) {
      for(int j = 0; j < gridSize; j++) {
        // Cells are inset by 1 pixel on each side so the grid lines stay visible between colors.
        g.setColor(CELL_COLORS[cageColors[i][j]]);
        g.fillRect(cellX(i) + 1, cellY(j) + 1, cellSize - 2, cellSize - 2);
      }
    }
    int padding;
    // At stage 0 no cages exist yet, so sums are drawn only from stage 1 on.
    if(stage == 0) { return; }
    g.setColor(COLOR_BLACK);
    g.setFont(FONT_SMALL);
    padding = (cellSize - FONT_SMALL.getHeight()) / 2;
    for(int i = 0; i < gridSize; i++) {
      for(int j = 0; j < gridSize; j++) {
        g.drawString("" + cages[cageIds[i][j]].val, cellX(i) + cellSize / 2, cellY(j) + padding, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Draws every nonzero solution digit with the second image set, offset by fontLevel pixels.
   */
  public void paintSolution(Graphics g)
  {
    for(int j = 0; j < gridSize; j++) {
      for(int k = 0; k < gridSize; k++) {
        if(solution[j][k] != 0)
        {
          paintNumber(g, 1, solution[j][k], cellX(j) + fontLevel, cellY(k) + fontLevel, 0);
        }
      }
    }
  }
  
  /**
   * A double frame, red in pencil mode and yellow otherwise, so the mode is visible at the cursor.
   */
  private void paintSelection(Graphics g) {
    int nextColor = COLOR_YELLOW;
    if(state == MODE_PENCIL)
      nextColor = COLOR_RED;
    g.setColor(nextColor);
    g.drawRect(cellX(selectedRow), cellY(selectedCol), cellSize, cellSize);
    g.drawRect(cellX(selectedRow) + 1, cellY(selectedCol) + 1, cellSize - 2, cellSize - 2);
  }
  
  private void paintThickGrid(Graphics g)
  {
    g.setColor(COLOR_BLACK);
    // Lines at 0, 3, 6 and 9 are drawn one pixel in; with the lines from paintGrid they form the
    // 2-pixel box borders.
    for(int i = 0; i <= gridSize; i += 3)
    {
      g.drawLine(offsetX + 1, offsetY + cellSize * i + 1, offsetX + cellSize * gridSize, offsetY + cellSize * i + 1);
      g.drawLine(offsetX + cellSize * i + 1, offsetY, offsetX + cellSize * i + 1, offsetY + cellSize * gridSize);
    }
    // outer borders
    g.drawLine(offsetX, offsetY + cellSize * gridSize, offsetX + cellSize * gridSize, offsetY + cellSize * gridSize);
    // The far edges are drawn here; paintGrid also draws lines at i == 9.
    g.drawLine(offsetX + cellSize * gridSize, offsetY, offsetX + cellSize * gridSize, offsetY + cellSize * gridSize);
  }
  
  private void paintGrid(Graphics g)
  {
    paintThickGrid(g);
    g.setColor(COLOR_BLACK);
    // Thin lines at every cell boundary, 10 in each direction for 9 cells.
    for(int i = 0; i <= gridSize; i++)
    {
      g.drawLine(offsetX, offsetY + cellSize * i, offsetX + cellSize * gridSize, offsetY + cellSize * i);
      g.drawLine(offsetX + cellSize * i, offsetY, offsetX + cellSize * i, offsetY + cellSize * gridSize);
    }
  }
  
  private void paintCages(Graphics g)
  {
    int i = 0;
    // Starts at cage 0 and then jumps past empty cages; paints each cell of a cage with its stored
    // color.
    do
    {
      g.setColor(COLOR_RED);
      for(int j = 0; j < cages[i].n; j++)
      {
        int row = cages[i].rows[j];
        int col = cages[i].cols[j];
        g.setColor(CELL_COLORS[cageColors[row][col]]);
        g.fillRect(cellX(row), cellY(col), cellSize, cellSize);
      }
      // Moves i to the next cage that holds cells, or to CAGE_COUNT to end the loop.
      for(i++; i < SudokuSolver.CAGE_COUNT && cages[i].n == 0; i++);
    } while(i < SudokuSolver.CAGE_COUNT);
  }
  
  private void paintCageBorders(Graphics g) {
    int i = 0;
    // Dotted borders are inset by 3, 4 or 5 pixels as cells grow, and the stroke is reset to solid
    // at the end.
    g.setStrokeStyle(Graphics.DOTTED);
    int padding = 3;
    if(this.cellSize > 24) { padding = 5; }
    else if(this.cellSize > 21) { padding = 4; }
    do
    {
      g.setColor(COLOR_RED);
      for(int j = 0; j < cages[i].n; j++)
      {
        int row = cages[i].rows[j];
        int col = cages[i].cols[j];
        // Each side that does not touch a cell of the same cage gets an inset line; row-1 is the
        // cell to the left, because the first index is x.
        if(!cages[i].isPlaced(row - 1, col)) {
          int dx = padding, dy = padding;
          // When the perpendicular neighbor is in the cage, the offset turns negative and the line
          // runs past the cell by padding; with padding 5 it spans y-5 instead of y+5, meeting the
          // neighbor's line.
          if(cages[i].isPlaced(row, col - 1)) { dy *= -1; }
          if(cages[i].isPlaced(row, col + 1)) { dx *= -1; }
          g.drawLine(cellX(row) + padding, cellY(col) + dy, cellX(row) + padding, cellY(col) + cellSize - dx);
        }
        if(!cages[i].isPlaced(row + 1, col)) {
          int dx = padding, dy = padding;
          if(cages[i].isPlaced(row, col - 1)) { dy *= -1; }
          if(cages[i].isPlaced(row, col + 1)) { dx *= -1; }
          g.drawLine(cellX(row) + cellSize - padding, cellY(col) + dy, cellX(row) + cellSize - padding, cellY(col) + cellSize - dx);
        }
        if(!cages[i].isPlaced(row, col - 1)) {
          int dx = padding, dy = padding;
          if(cages[i].isPlaced(row - 1, col)) { dy *= -1; }
          if(cages[i].isPlaced(row + 1, col)) { dx *= -1; }
          g.drawLine(cellX(row) + dy, cellY(col) + padding, cellX(row) + cellSize - dx, cellY(col) + padding);
        }
        if(!cages[i].isPlaced(row, col + 1)) {
          int dx = padding, dy = padding;
          if(cages[i].isPlaced(row - 1, col)) { dy *= -1; }
          if(cages[i].isPlaced(row + 1, col)) { dx *= -1; }
          g.drawLine(cellX(row) + dy, cellY(col) + cellSize - padding, cellX(row) + cellSize - dx, cellY(col) + cellSize - padding);
        }
      }
      for(i++; i < SudokuSolver.CAGE_COUNT && cages[i].n == 0; i++);
    } while(i < SudokuSolver.CAGE_COUNT);
    g.setStrokeStyle(Graphics.SOLID);
  }
  
  private void paintSums(Graphics g) {
    // Paint each cage total in the bottom-left corner of its first cell.
    int i = 0;
    do
    {
      // Each sum is drawn in the cell chosen by firstRow and topRowCol.
      int row = cages[i].firstRow();
      int col = cages[i].topRowCol();
      paintNumber(g, 0, cages[i].val, cellX(row) + 1, (cellY(col) + cellSize) - (1), Graphics.BOTTOM | Graphics.LEFT);
      for(i++; i < SudokuSolver.CAGE_COUNT && cages[i].n == 0; i++);
    } while(i < SudokuSolver.CAGE_COUNT);
  }
  
  private void paintNumber(Graphics g, int type, int value, int x, int y, int anchor)
  {
    int index = type * 10;
    // Two-digit values draw the tens image and then the ones image shifted by its width; for 23
    // that is slots index+2 and index+3.
    if(value > 9) {
      g.drawImage(digitImages[index + value / 10], x, y, anchor);
      x += digitImages[index + value / 10].getWidth();
    }
    g.drawImage(digitImages[index + value % 10], x, y, anchor);
  }
  
  
  private void paintPlayerValues(Graphics g)
  {
    int height = currentFont.getHeight();
    // Vertical centering: a 26-pixel cell and an 18-pixel font leave 4 pixels above the digit.
    int padding = (cellSize - height) / 2;
    g.setFont(currentFont);
    g.setColor(COLOR_BLACK);
    for(int j = 0; j < gridSize; j++) {
      for(int k = 0; k < gridSize; k++) {
        if(playerValues[j][k] > 0)
        {
          g.drawString("" + playerValues[j][k], cellX(j) + cellSize / 2, cellY(k) + padding, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
  }
  
  private void paintGivens(Graphics g)
  {
    int height = currentFont.getHeight();
    int padding = (cellSize - height) / 2;
    int w, x;
    g.setFont(currentFont);
    g.setColor(COLOR_SUM_BLUE);
    for(int j = 0; j < gridSize; j++) {
      for(int k = 0; k < gridSize; k++) {
        if(givens[j][k] > 0)
        {
          // Centered by measuring the text width, so the left anchor gives the same placement as
          // the centered player digits.
          w = currentFont.stringWidth("" + givens[j][k]);
          x = (cellSize - w) / 2;
          g.drawString("" + givens[j][k], cellX(j) + x, cellY(k) + padding, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  private int computeNoteColumns()
  {
    int noteColumns;
    // Four note columns only when the font is not small and two small-font lines plus margins fit
    // in a cell.
    if(currentFont == FONT_SMALL)
      noteColumns = 2;
    else if((FONT_SMALL.getHeight() + 2) * 2 > cellSize)
      noteColumns = 2;
    else
      noteColumns = 4;
    return noteColumns;
  }
  
  private void paintNotes(Graphics g)
  {
    g.setFont(FONT_SMALL);
    g.setColor(COLOR_ERROR);
    // Up to four candidates, one in each corner of the cell.
    for(int j = 0; j < gridSize; j++) {
      for(int k = 0; k < gridSize; k++) {
        // Only the first four candidates are drawn, one per corner; any further ones are not
        // shown.
        if(notes.cells[j][k] > 0)
        {
          int count = notes.countCandidates(j, k);
          if(count > 0)
          {
            paintNumber(g, 1, notes.nthCandidate(j, k, 0), cellX(j) + 2, cellY(k) + 2, Graphics.TOP | Graphics.LEFT);
          }
          if(count > 1)
          {
            paintNumber(g, 1, notes.nthCandidate(j, k, 1), cellX(j) + cellSize - 2, cellY(k) + 2, Graphics.TOP | Graphics.RIGHT);
          }
          if(count > 2)
          {
            paintNumber(g, 1, notes.nthCandidate(j, k, 2), cellX(j) + 2, cellY(k) + cellSize - 2, Graphics.BOTTOM | Graphics.LEFT);
          }
          if(count > 3)
          {
            paintNumber(g, 1, notes.nthCandidate(j, k, 3), cellX(j) + cellSize - 2, cellY(k) + cellSize - 2, Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
      }
    }
  }
  
  /**
   * The first grid index moves along x and the second along y.
   */
  private int cellX(int row) {
    return offsetX + row * cellSize;
  }
  
  private int cellY(int col) {
    return offsetY + col * cellSize;
  }

  /**
   * It moves the selected cell by offset
   * position
   */  
  public void moveRow(int dRow) {
    // Adding gridSize keeps the left operand non-negative for Java's %, so 0 moved by -1 gives
    // (0+9-1)%9 = 8.
    selectedRow = (selectedRow + gridSize + dRow) % gridSize;
  }

  public void moveColumn(int dCol) {
    selectedCol = (selectedCol + gridSize + dCol) % gridSize;
  }
  
  public void keyPressed(Canvas canvas, int gameAction, int digit) {
    boolean nonEmptyBefore = false;
    // Any key only dismisses a message and enters editing mode.
    if(state == MODE_MESSAGE)
    {
      state = MODE_EDITING;
      canvas.repaint();
      return;
    }
    int prevRow = selectedRow, prevCol = selectedCol;
    // Records whether the old cell showed notes, which decides later how large an area to repaint
    // there.
    if(playerValues[prevRow][prevCol] == 0 && notes.cells[prevRow][prevCol] != 0)
      nonEmptyBefore = true;

    if(digit > -1) {
      if(state==MODE_DEFAULT)
      {
        // In normal play a digit replaces the cell and clears its notes; 0 empties the cell.
        playerValues[selectedRow][selectedCol] = (byte)digit;
        notes.cells[selectedRow][selectedCol] = 0;
      } else if(state==MODE_PENCIL)
      {
        playerValues[selectedRow][selectedCol] = 0;
        notes.toggleCandidate(selectedRow, selectedCol, digit);
      }
    }
    // While editing a standard board the digit becomes a given and any player value in that cell
    // is dropped.
    if(digit > -1 && !sumMode && state == MODE_EDITING) {
      playerValues[selectedRow][selectedCol] = 0;
      givens[selectedRow][selectedCol] = (byte)digit;
    } else if(digit > -1 && sumMode && stage == 0 && state == MODE_EDITING) { // cage allocation: remember the color of each cell
      cageColors[selectedRow][selectedCol] = (byte)digit;
      pendingValue = digit;
    } else if(digit > -1 && sumMode && stage == 1 && state == MODE_EDITING) { // sum entry: append the digit to the cage total
      // Digits are appended to the cage total: 4 then 7 gives 47, which is over 45, the largest
      // sum of distinct digits 1..9, so the total restarts as 7.
      cages[cageIds[selectedRow][selectedCol]].val = cages[cageIds[selectedRow][selectedCol]].val * 10 + digit;
      if(cages[cageIds[selectedRow][selectedCol]].val > 45 ||
        cages[cageIds[selectedRow][selectedCol]].val < 0) {
        cages[cageIds[selectedRow][selectedCol]].val = digit;
      }
    }
    switch(gameAction) {
    case Canvas.UP: moveColumn(-1); break;
    case Canvas.LEFT: moveRow(-1); break;
    case Canvas.RIGHT: moveRow(1); break;
    case Canvas.DOWN: moveColumn(1); break;
    case Canvas.FIRE:
    case Canvas.GAME_A:
    case Canvas.GAME_B:
    case Canvas.GAME_C:
      // Toggle between normal and pencil mode, except while editing or showing the solution.
      if(state != MODE_EDITING && state != MODE_SOLUTION_SHOWN) {
        // Only MODE_DEFAULT and MODE_PENCIL reach here, since messages returned earlier, so ++ and
        // %2 switch between them.
        state++;
        state %= 2;
        break;
      }
      // In editing, FIRE paints the last chosen color onto the selected cell during cage coloring.
      if(state == MODE_EDITING && sumMode && stage == 0) {
        cageColors[selectedRow][selectedCol] = (byte)pendingValue;
      }
      break;
    default:
      // Keys with no action and no digit return without a repaint or win check.
      if(digit == -1) {
        return;
      }
      break;
    }

    // On a win the canvas is treated as a GameScreen: the menu command is removed, the saved game
    // is cleared and the clock is updated.
    if(isSolved()) {
      ((GameScreen)canvas).state = GameScreen.stateWin;
      canvas.removeCommand(((GameScreen)canvas).midlet.menuCommand);
      ((GameScreen)canvas).highScores.clearSavedGame();
      canvas.repaint();
      updateElapsed();
    } else if(state == MODE_EDITING && sumMode && stage == 1) {
      // Sum entry can change a total shown in many cells of the cage, so the whole canvas is
      // repainted.
      canvas.repaint();
    } else
    {
      // Notes can be drawn beyond the cell, so a cell with notes gets a 5x5-cell repaint area;
      // otherwise the cell plus a 2-pixel margin.
      boolean nonEmpty = playerValues[selectedRow][selectedCol] == 0 && notes.cells[selectedRow][selectedCol] != 0;
      // Cells with notes may paint outside their borders, so repaint a larger area.
      if(nonEmpty) {
        canvas.repaint(cellX(selectedRow)-cellSize*2, cellY(selectedCol)-cellSize*2, cellSize*5, cellSize*5);
      } else
      {
        canvas.repaint(cellX(selectedRow) - 2, cellY(selectedCol) - 2, cellSize + 4, cellSize + 4);
      }

      // The previous cell is repainted when the cursor moved or its notes state changed, which
      // clears the old selection frame.
      if(prevRow != selectedRow || prevCol != selectedCol || nonEmptyBefore != nonEmpty) {
        if(nonEmptyBefore) {
          canvas.repaint(cellX(prevRow)-cellSize, cellY(prevCol)-cellSize, cellSize*3, cellSize*3);         
        } else {
          canvas.repaint(cellX(prevRow) - 2, cellY(prevCol) - 2, cellSize + 4, cellSize + 4);
        }
      }
    }
  }
  
  public void clearValues()
  {
    // Loops run to gridSize, so nothing is cleared before the board layout is set.
    for(int row = 0; row < gridSize; row++) {
      for(int col = 0; col < gridSize; col++) {
        playerValues[row][col] = 0;
        notes.cells[row][col] = 0;
        // While editing or showing a message, givens are cleared too, and the colors only during
        // cage coloring.
        if(state == MODE_EDITING || state == MODE_MESSAGE) {
          givens[row][col] = 0;
          if(sumMode && stage == 0) {
            cageColors[row][col] = 0;
          }
        }
      }
    }
    // At the sum-entry step every cage total is reset to 0, which leaves the cage layout as it
    // was.
    if((state == MODE_EDITING || state == MODE_MESSAGE) && sumMode && stage == 1) {
      // keep the color grid; only the sums are cleared
      for(int i = 0; i < SudokuSolver.CAGE_COUNT; i++) {
        cages[i].val = 0;
      }
    }
  }
}
