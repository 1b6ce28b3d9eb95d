import java.util.Random;

/**
 * This class generates and solves sudoku puzzles for compact sudokus.
 * It contains several methods to generate puzzles.
 */
public class SudokuSolver2 {

	/**
	 * The maximum number of search steps.
	 * 
	 * If the number of search steps exceeds MAX_STEPS then the given grid will be discarded.
	 */
	private static final int MAX_STEPS = 1000;
    /**
     * Only check grids having more than HINT_THRESHOLD hints
     */
	private static final int HINT_THRESHOLD = 60;
    /**
     * Used for counting solutions
     * Give up as soon as a cell has more than one candidate
     */
    public static final int MODE_STRICT = 0;
    /**
     * Used for counting solutions
     * Stop counting after the first solution has been found
     */
    public static final int MODE_FIRST = 1;
    /**
     * Used for counting solutions
     * Stop counting after two solutions have been found
     */
    public static final int MODE_ANY = 2;
    /**
     * Search mode
     */
    private int searchMode;
    /**
     * The puzzle grid where numbers are used (not bits)
     */
    private byte[][] grid;
    /**
     * The compact grid holding the inequalities, or null
     */
    private byte[][] reference;
    
    /**
     * This is the fewest candidates found in the current cell scan. All recursion levels share it,
     * but each level sets and reads it before recursing.
     */
    private int minCandidates;
    /**
     * The current row and colum
     */
    private int currentRow;
    private int currentCol;
	/**
	 * index to loop over row of col
	 */
	private int scratchIndex;
	/**
	 * scratchIndex and scratchIndex2 are shared loop counters, also used to hold masked bits, in
	 * placeValue, placeValueBits, placeAndPropagate and the box-bound methods. None of these calls
	 * another of them inside such a loop; a call added there would overwrite the outer loop's
	 * counter.
	 */
	private int scratchIndex2;
    /**
     * Lower and upper bounds for each cell
     */
    int cellLower[][] = new int[9][9];
    /**
     * cellLower and cellUpper hold bounds for every grid cell by row and column and persist across
     * boxes. placeAndPropagate and tightenCellBounds update them as digits are placed.
     */
    int cellUpper[][] = new int[9][9];
    /**
     * Lower and upper bounds for each cell of the box being propagated
     */
    int lowerBounds[] = new int[9];
    /**
     * lowerBounds and upperBounds are indexed by cellIndexInBox and hold one box only. Each
     * propagateBoxBounds call overwrites them.
     */
    int upperBounds[] = new int[9];
    /**
     * Candidate digits of each cell
     */
    private DigitSet[][] candidateSets;
    
    /**
     * Grid where we keep track of possible numbers for each cell
     */
    private CandidateGrid2 candidates = new CandidateGrid2();

	/**
	 * A value of zero or below turns the step limit in solveCountWithCandidates off.
	 */
	private long stepLimit = -1;

	/**
	 * This counts search steps since solveAndCountSteps last reset it, and is what that method
	 * returns.
	 */
	private long stepCount;
    
    public SudokuSolver2(){
        CandidateGrid2.init();
    }
    
    /**
     * Throws an ArithmeticException when the given condition holds.
     */
    void assertTrue(boolean b){
        if (b){
            int x = 4;
            int y = x/0;
        }
    }
    
    
    /**
     * Solve given sudoku puzzle. A puzzle with no solution is left as it was.
     * @param sudoku The puzzle to solve
     */
    public void solve(byte[][] sudoku){
        countSolutions(sudoku, MODE_FIRST, null);
    }
    
    /**
     * Generates a puzzle with a unique solution
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzle(byte[][] solution, byte[][] puzzle, boolean generateMin){
        // sudoku stays null for the first fill, so the solution is an ordinary grid with no
        // inequalities.
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutions(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        
        // The solution itself becomes the compact grid: adjacent cells in a box are compared by
        // their solution digits, which never tie.
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);
        
        // The first pass keeps only removals that leave the puzzle solvable by single-candidate
        // steps (MODE_STRICT). The second pass then drops any clue whose removal still leaves
        // exactly one solution.
        if (generateMin){
            removeCells(puzzle,sudoku);
        }else{
            removeCells(puzzle,null);
        }
        removeRedundantClues(puzzle,sudoku);
    }

    /**
     * Generates a puzzle with a unique solution
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzleFast(byte[][] solution, byte[][] puzzle, boolean generateMin){
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutionsBits(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        
        // These are the same steps as generatePuzzle, done by the bit-mask solver.
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);
        
        if (generateMin){
            removeCellsWithCandidates(puzzle,sudoku);
        }else{
            removeCellsWithCandidates(puzzle,null);
        }
        removeRedundantCluesFast(puzzle,sudoku);
    }

    /**
     * Generates a puzzle with a unique solution
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param hints The number of further clues to remove
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzleMin(byte[][] solution, byte[][] puzzle, int hints, boolean generateMin){
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutions(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);
        
        // sudoku is null unless generateMin is set, so only then does removal use the inequality
        // pattern.
        removeCells(puzzle,sudoku);
        
        if (generateMin){
            // This removes up to hints more clues, keeping exactly one solution.
            removeCluesLimited(puzzle,sudoku,hints);
        }
    }

    /**
     * Generates a puzzle with a unique solution
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param hints The number of further clues to remove
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzleFastMin(byte[][] solution, byte[][] puzzle, int hints, boolean generateMin){
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutionsBits(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);
        
        removeCellsWithCandidates(puzzle,sudoku);
        
        if (generateMin){
            removeCluesLimitedFast(puzzle,sudoku,hints);
        }
    }
    
    /**
     * Generates a puzzle, removing clues until fewer than hints clues are left.
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param hints The number of hints to leave
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzleSolver(byte[][] solution, byte[][] puzzle, int hints, boolean generateMin){
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutions(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);

        // This stops once fewer than hints clues remain, or when every position has been tried.
        removeCellsToTarget(puzzle,sudoku,hints);
    }

    /**
     * Generates a puzzle, removing clues until fewer than hints clues are left.
     * @param solution The solution of the puzzle
     * @param puzzle The puzzle whose solution is solution
     * @param hints The number of hints to leave
     * @param generateMin true to generate a compact puzzle that uses the solution as its inequality pattern
     */
    public void generatePuzzleFastSolver(byte[][] solution, byte[][] puzzle, int hints, boolean generateMin){
        byte[][] sudoku = null;
        
        clearGrid(solution);
        while(countSolutionsBits(solution, SudokuSolver2.MODE_FIRST, sudoku) == 0);
        
        if (generateMin){
            sudoku = new byte[9][9];
            copyGrid(sudoku,solution);
        }
        
        copyGrid(puzzle,solution);

        removeCellsFastToTarget(puzzle,sudoku,hints);
    }

    
    /**
     * Initialise the candidate sets of the puzzle and propagate the placed digits.
     * @param sudoku Sudoku puzzle to propagate
     * @param candidateSets Set of candidates are generated
     * @param compact If set, the bounds of the compact sudoku are applied as well.
     */
    public void propagateCandidates(byte[][] sudoku, DigitSet[][] candidateSets, byte[][] compact){
    	DigitSet changes = new DigitSet(1);
    	
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                candidateSets[row][col] = new DigitSet(9);
                candidateSets[row][col].fill(true);
            }
        }        
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                if (sudoku[row][col] != 0){
                    // Only the sudoku rules apply here, since candidateLists is null. The
                    // inequalities enter through the box bounds below. Givens are never undone, so
                    // changes is just a throwaway record.
                    placeValue(sudoku,candidateSets,row,col,sudoku[row][col],changes,null,null);
                }
            }
        }
        
        // fix row and col bounds for compact sudoku
        if (compact != null){
            for (int box = 0; box < 9; box++){
                propagateBoxBounds(sudoku,compact,box);
                // This must follow propagateBoxBounds for the same box, because lowerBounds and
                // upperBounds hold only the last box computed.
                eliminateBoxCandidates(candidateSets,null,box);
            }
        }
    }


    /**
     * As propagateCandidates, but the propagation is done with bit values.
     * @param sudoku Sudoku puzzle to propagate
     * @param candidates Set of candidates are generated
     * @param compact If set, the inequalities and bounds of the compact sudoku are applied as well.
     */
    public void propagateCandidateGrid(byte[][] sudoku, CandidateGrid2 candidates, byte[][] compact){
    	CandidateGrid2 changes = new CandidateGrid2();
    	
        candidates.clear();
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                candidates.cells[row][col]=CandidateGrid2.allBits;
            }
        }        
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                if (sudoku[row][col] != 0){
                    // compact is passed here, so each given also trims its in-box neighbours by
                    // the inequalities.
                    placeValueBits(sudoku,candidates,row,col,sudoku[row][col],changes,compact,null);
                }
            }
        }
        
        // fix row and col bounds for compact sudoku
        if (compact != null){
            for (int box = 0; box < 9; box++){
                propagateBoxBounds(sudoku,compact,box);
                // The same ordering rule applies here: the bounds read are those of the box just
                // propagated.
                tightenBoxBounds(candidates,null,box);
            }
        }
    }


    
    /**
     * Count the number of solutions to the given sudoku puzzle.
     * @param sudoku The sudoku puzzle to solve
     * @param mode Search mode
     * @param compact If compact is not null. The compact integer array describing the compact situation
     * @return number of solution that still match the sudoku puzzle
     */
    public int countSolutions(byte[][] sudoku, int mode, byte compact[][]){
    	candidateSets = new DigitSet[9][9]; // for each square a candidate number list
    	
        propagateCandidates(sudoku,candidateSets,compact);
        
        // The solver keeps sudoku and compact in fields and writes into sudoku directly. Callers
        // that must keep a puzzle pass a copy, and one solver object runs one count at a time.
        grid = sudoku;
        searchMode = mode;
        reference = compact;
        
        return solveCount();
    }
    
    /**
     * Count the number of solutions to the given sudoku puzzle.
     * @param sudoku The sudoku puzzle to solve
     * @param mode Search mode
     * @param compact If compact is not null. The compact integer array describing the compact situation
     * @return number of solution that still match the sudoku puzzle
     */
    public int countSolutionsBits(byte[][] sudoku, int mode, byte compact[][]){
    	candidates = new CandidateGrid2();
    	
        propagateCandidateGrid(sudoku, candidates, compact);
        
        grid = sudoku;
        searchMode = mode;
        reference = compact;
        
        return solveCountWithCandidates();
    }
    
    /**
     * Count the number of solutions to the given sudoku puzzle, currently the grid is propagated.
     * @param sudoku The sudoku puzzle to solve
     * @param candidatesGrid The already propagated candidates
     * @param mode Search mode
     * @param compact If compact is not null. The compact integer array describing the compact situation
     * @return number of solution that still match the sudoku puzzle
     */
    public int countSolutionsWithGrid(byte[][] sudoku, CandidateGrid2 candidatesGrid, int mode, byte compact[][]){
    	// The search works on candidatesGrid itself and does no new propagation, so the caller
    	// must already have propagated it against sudoku. Each branch is undone afterwards, except
    	// when the search stops early on a solution or on the step limit.
    	candidates = candidatesGrid; 
        grid = sudoku;
        searchMode = mode;
        reference = compact;
        
        return solveCountWithCandidates();
    }
    
    /**
     * Helper method that copies one sudoku grid to another
     */
    public static void copyGrid(byte[][] dst, byte[][] src){
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                dst[row][col] = src[row][col];
            }
        }
    }
    
    /**
     * Remove given cells from puzzle
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @return Always true
     */
    private boolean removeCells(byte[][] myGrid, byte[][] mySolution){
    	return removeCellsToTarget(myGrid,mySolution,0);
    }
    

    /**
     * Remove given cells from puzzle
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @return Always true
     */
	private boolean removeCellsWithCandidates(byte[][] myGrid, byte[][] mySolution) {
		return removeCellsFastToTarget(myGrid,mySolution,0);
	}

    
	/**
     * Remove given cells from puzzle
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @param targetHints The target number of clues to leave behind
     * @return Always true
     */
	private boolean removeCellsToTarget(byte[][] myGrid, byte[][] mySolution, int targetHints) {
		// hints starts at 81, so myGrid is expected to be full. Positions already empty are not
		// skipped here and still count down.
		int hints = 81;
		int row, col;
		DigitSet poss;
		byte[][] puzzle = new byte[9][9];
        
        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // remove position r from puzzle, and check whether it is still solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            if (countSolutions(puzzle,MODE_STRICT,mySolution) > 0) {
                myGrid[row][col] = 0;
                hints--;
		}
            // With targetHints 0 this never fires, because each position is tried once and hints
            // cannot drop below 0. With 30 it returns once 29 clues remain.
            if(hints < targetHints)
            	return true;
        }
        return true;
	}

    /**
     * Minimize puzzle by removing redundant clues.
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @return Always true
     */
    private boolean removeRedundantClues(byte[][] myGrid, byte[][] mySolution){
        int row, col;
        DigitSet poss;
        byte[][] puzzle = new byte[9][9];

        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // if the position already is removed, skip it
            if (myGrid[row][col] == 0) continue;
            
            // remove position r from puzzle, and check whether it is still uniquely solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            // MODE_ANY stops at two solutions, so a count of 1 means removing this clue keeps the
            // solution unique.
            if (countSolutions(puzzle,MODE_ANY,mySolution) == 1)
                myGrid[row][col] = 0;
        }
        return true;
    }

    /**
     * Remove a given number of clues so that the puzzle is still uniquely solvable
     * @param myGrid The puzzle grid
     * @param mySolution The puzzle solution
     * @return Always true
     */
    private boolean removeCluesLimited(byte[][] myGrid, byte[][] mySolution, int clues){
        int removed = 0;
        int row, col;
        DigitSet poss;
        byte[][] puzzle = new byte[9][9];

        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // if the position already is removed, skip it
            if (myGrid[row][col] == 0) continue;
            
            // remove position r from puzzle, and check whether it is still uniquely solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            if (countSolutions(puzzle,MODE_ANY,mySolution) == 1){
                myGrid[row][col] = 0;
                removed++;
                // Only kept removals count. With clues at 0 or less, it still returns after the
                // first one.
                if (removed >= clues) return true;
            }
        }
        return true;
    }

    /**
     * Remove given cells from puzzle
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @param targetHints The target number of clues to leave behind
     * @return Always true
     */
	private boolean removeCellsFastToTarget(byte[][] myGrid, byte[][] mySolution, int targetHints) {
		int hints = 81;
		int row, col;
		DigitSet poss;
		byte[][] puzzle = new byte[9][9];
        
        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // remove position r from puzzle, and check whether it is still solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            // This is the bit-mask form of removeCellsToTarget, with the same 81-start count and
            // stopping rule.
            if (countSolutionsBits(puzzle,MODE_STRICT,mySolution) > 0) {
                myGrid[row][col] = 0;
                hints--;
		}
            if(hints < targetHints)
            	return true;
        }
        return true;
	}

    /**
     * Minimize puzzle by removing redundant clues.
     *
     * @param myGrid The puzzle to minimize
     * @param mySolution The solution associated with the puzzle
     * @return Always true
     */
    private boolean removeRedundantCluesFast(byte[][] myGrid, byte[][] mySolution){
        int row, col;
        DigitSet poss;
        byte[][] puzzle = new byte[9][9];

        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // if the position already is removed, skip it
            if (myGrid[row][col] == 0) continue;
            
            // remove position r from puzzle, and check whether it is still uniquely solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            if (countSolutionsBits(puzzle,MODE_ANY,mySolution) == 1)
                myGrid[row][col] = 0;
        }
        return true;
    }

    /**
     * Remove a given number of clues so that the puzzle is still uniquely solvable
     * @param myGrid The puzzle grid
     * @param mySolution The puzzle solution
     * @return Always true
     */
    private boolean removeCluesLimitedFast(byte[][] myGrid, byte[][] mySolution, int clues){
        int removed = 0;
        int row, col;
        DigitSet poss;
        byte[][] puzzle = new byte[9][9];

        /* poss contains the possible positions */
        poss = new DigitSet(81);
        poss.fill(true);
        
        /* pick a position and remove */
        while(poss.getCount() > 0){
            int r = poss.randomDigit();
            poss.remove(r);
            r = r-1;
            row = r/9; col = r%9;
            
            // if the position already is removed, skip it
            if (myGrid[row][col] == 0) continue;
            
            // remove position r from puzzle, and check whether it is still uniquely solvable
            copyGrid(puzzle,myGrid);
            puzzle[row][col] = 0;
            if (countSolutionsBits(puzzle,MODE_ANY,mySolution) == 1){
                myGrid[row][col] = 0;
                removed++;
                if (removed >= clues) return true;
            }
        }
        return true;
    }

    
    /**
     * find the best place and try all possibilities
     */
    private int solveCount(){
        int count = 0;
        int row, col;
        DigitSet removal, changes;
        DigitSet[] candidateLists = null;
        int bestCol = -1, bestRow = -1;
        
        minCandidates = 10;
        for (row = 0; row < 9; ++row){
        	for(col = 0; col < 9; ++col)
        		
        		if (grid[row][col] == 0 && candidateSets[row][col].getCount() < minCandidates) {
                    bestRow = row;
                    bestCol = col;
                    minCandidates = candidateSets[row][col].getCount();
                    // An empty cell without candidates makes this branch a dead end.
                    if(minCandidates == 0) // 0 is worst case
                    				return 0;
        		}
        }
        // minCandidates starts at 10, above the largest possible count of 9. It stays 10 only when
        // no cell is empty, so the grid is a solution and counts as one.
        if(minCandidates == 10) // we don't have any more options => we have a puzzle
        			return 1;
        
        /* make a backup list of all candidates, so that we can restore them,
         * and pick the variable to place  */
        removal = new DigitSet(candidateSets[bestRow][bestCol]);
        // In MODE_STRICT the search never branches: a cell with two or more candidates ends the
        // branch with 0. Only puzzles solvable by filling single-candidate cells count, and every
        // placement is then forced, so such a solution is the only one.
        if (searchMode == MODE_STRICT && removal.getCount() > 1)
            return 0;
        
        /* try each possible value for the chosen variable */
        if (reference != null){
            // Each search level gets fresh lists, so a deeper level's removals never mix with this
            // level's undo.
            candidateLists = new DigitSet[9];
            for (int i = 0; i < 9; i++){
                candidateLists[i] = new DigitSet(9);
                candidateLists[i].fill(false);
            }
        }
        
        changes = new DigitSet(81);
        while(removal.getCount() > 0){
           byte placeValue = removal.randomDigit();
           removal.remove(placeValue);
            /* acutally place a number and update the candidate sets of the affected variables */
            changes.fill(false);
            placeValue(grid, candidateSets, bestRow, bestCol, placeValue, changes, reference, candidateLists);
            int maybe = solveCount();
            
            // The early returns below skip the undo steps, so grid keeps the digits of the
            // solution just found. solve() and the generators read the finished grid this way.
            // When count is above 1, grid holds the second solution.
            if(maybe>0){
            			count+=maybe;
            			if(count > 0 && searchMode == MODE_FIRST)
            				return count;
            			if(count > 1)
            				return count;
            }
            // This gives back only the removals made by the sudoku rules for this placement. The
            // inequality removals are kept apart in candidateLists and restored just after. The
            // two never overlap, because the inequalities never remove placeValue itself.
            restoreCandidates(grid, candidateSets, bestRow, bestCol, changes);
            
            if (candidateLists != null){
                // Lists 0 to 3 hold the digits the inequalities took from the cell above, below,
                // left and right. placeValue fills a list only when that neighbour lies in the
                // same box. So the bestRow-1 style indexes below are in range whenever a list is
                // non-empty.
                for (int i = 0; i < 4; i++){
                    while (candidateLists[i].getCount() > 0){
                        byte candidate = candidateLists[i].randomDigit();
                        candidateLists[i].remove(candidate);
                        if (i == 0)
                        	candidateSets[bestRow-1][bestCol].add(candidate);
                        else if(i == 1)
                        	candidateSets[bestRow+1][bestCol].add(candidate);
                        else if(i == 2)
                        	candidateSets[bestRow][bestCol-1].add(candidate);
                        else if(i == 3)
                        	candidateSets[bestRow][bestCol+1].add(candidate);
                    }
                }
            }
        }
        return count;
    }

    /**
     * solve the puzzle only with bitvalues
     */
    private int solveCountWithCandidates(){
        int count = 0;
        int row, col;
        short options;
        CandidateGrid2 changes;
        int bestCol = -1, bestRow = -1;
        boolean [][]chosen;
        
        minCandidates = 10;
        
        // A positive stepLimit turns on step counting, and each call counts one step. Once the
        // count passes the limit, -2 is returned and passed up unchanged without restoring
        // anything. stepCount is not reset here; solveAndCountSteps resets it.
        if (stepLimit > 0){
		  	stepCount++;
		  	if (stepCount  > stepLimit){
		  		return -2;
		  	}
		  }
        for (row = 0; row < 9; ++row){
        	for(col = 0; col < 9; ++col)
        		
        		if (grid[row][col] == 0 && candidates.countCandidates(row, col) < minCandidates) {
                    bestRow = row;
                    bestCol = col;
                    minCandidates = candidates.countCandidates(row, col);
                    if(minCandidates == 0) // 0 is worst case
                    				return 0;
        		}
        }
        if(minCandidates == 10) // we don't have any more options => we have a puzzle
        			return 1;
        
        /* make a backup list of all candidates, so that we can restore them,
         * and pick the variable to place  */
        options = candidates.cells[bestRow][bestCol];
        if (searchMode == MODE_STRICT && minCandidates > 1)
            return 0;
        
        /* try each possible value for the chosen variable */
        
        changes = new CandidateGrid2();
        // chosen marks the cells filled during one try, so the undo can empty them again.
        chosen = new boolean[9][9];
        
        while( options != 0){
           int placeValue = candidates.randomBitFrom(options);
           options &= ~CandidateGrid2.bitValues[placeValue];
           /* actually place a number and update the candidate sets of the affected variables */
           changes.clear();
           clearFlags(chosen);
           if (placeValueBits(grid,candidates,bestRow,bestCol,placeValue,changes,reference,chosen)){
	           while (propagateUnitsRecorded(candidates,grid,reference,changes,chosen));
	           int maybe = solveCountWithCandidates();
	           
	           if(maybe>0){
	        			count+=maybe;
	        			if(count > 0 && searchMode == MODE_FIRST)
	        				return count;
	        			if(count > 1)
	        				return count;
	           }
	           if (maybe == -2){
	        	   // max steps reached...
	        	   return -2;
	           }
           }
           // This ORs back every bit removed during this try and empties every cell marked in
           // chosen, including those filled by propagateUnitsRecorded. changes is cleared before
           // each try, so it holds only this try's removals.
           restoreCandidateGrid(grid, candidates, bestRow, bestCol, changes,chosen);
        }
        return count;
    }

    /**
     * Clear all given boolean flags.
     * @param changed The flags to clear
     */
    private void clearFlags(boolean[][] changed) {
        for (int r = 0; r < 9; r++){
            for (int c = 0; c < 9; c++){
                changed[r][c] = false;
            }
        }
    }

    /**
     * place new value and update data structure
     */
    private void placeValue(byte[][] grid, DigitSet[][] candidateSets, int bestRow, int bestCol, int placeValue, DigitSet changes, byte[][] compact, DigitSet[] candidateLists){
        grid[bestRow][bestCol] = (byte)placeValue;
        
        for(scratchIndex=0;scratchIndex<9;++scratchIndex){
        	if(candidateSets[scratchIndex][bestCol].remove(placeValue))
        		changes.add(scratchIndex*9+bestCol+1);
        	if(candidateSets[bestRow][scratchIndex].remove(placeValue))
        		changes.add(bestRow*9+scratchIndex+1);
        }
        
        int box = boxIndex(bestRow,bestCol);
        
        for (scratchIndex = 0; scratchIndex < 3; scratchIndex++){
            for (scratchIndex2 = 0; scratchIndex2 < 3; scratchIndex2++){
                if (candidateSets[box%3*3+scratchIndex2][box/3*3+scratchIndex].remove(placeValue))
                	changes.add((box%3*3+scratchIndex2)*9+box/3*3+scratchIndex+1);
            }
        }
        
        if (candidateLists != null){
            if (bestRow % 3 > 0){
                // A larger compact value means this cell holds the larger digit, so the neighbour
                // loses every digit above placeValue. For example, with 6 it loses 7, 8 and 9.
                // Equal compact values take the other branch. placeValue itself was already
                // removed by the box step.
                if (compact[bestRow][bestCol] > compact[bestRow-1][bestCol]){
                    for (scratchIndex = placeValue+1; scratchIndex <= 9; scratchIndex++){
                        if (candidateSets[bestRow-1][bestCol].remove(scratchIndex)) candidateLists[0].add(scratchIndex);
                    }
                }else{
                    for (scratchIndex = 1; scratchIndex < placeValue; scratchIndex++){
                        if (candidateSets[bestRow-1][bestCol].remove(scratchIndex)) candidateLists[0].add(scratchIndex);
                    }
                }
            }
            if (bestRow % 3 < 2){
                if (compact[bestRow][bestCol] > compact[bestRow+1][bestCol]){
                    for (scratchIndex = placeValue+1; scratchIndex <= 9; scratchIndex++){
                        if (candidateSets[bestRow+1][bestCol].remove(scratchIndex)) candidateLists[1].add(scratchIndex);
                    }
                }else{
                    for (scratchIndex = 1; scratchIndex < placeValue; scratchIndex++){
                        if (candidateSets[bestRow+1][bestCol].remove(scratchIndex)) candidateLists[1].add(scratchIndex);
                    }
                }
            }
            
            if (bestCol % 3 > 0){
                if (compact[bestRow][bestCol] > compact[bestRow][bestCol-1]){
                    for (scratchIndex = placeValue+1; scratchIndex <= 9; scratchIndex++){
                        if (candidateSets[bestRow][bestCol-1].remove(scratchIndex)) candidateLists[2].add(scratchIndex);
                    }
                }else{
                    for (scratchIndex = 1; scratchIndex < placeValue; scratchIndex++){
                        if (candidateSets[bestRow][bestCol-1].remove(scratchIndex)) candidateLists[2].add(scratchIndex);
                    }
                }
            }
            if (bestCol % 3 < 2){
                if (compact[bestRow][bestCol] > compact[bestRow][bestCol+1]){
                    for (scratchIndex = placeValue+1; scratchIndex <= 9; scratchIndex++){
                        if (candidateSets[bestRow][bestCol+1].remove(scratchIndex)) candidateLists[3].add(scratchIndex);
                    }
                }else{
                    for (scratchIndex = 1; scratchIndex < placeValue; scratchIndex++){
                        if (candidateSets[bestRow][bestCol+1].remove(scratchIndex)) candidateLists[3].add(scratchIndex);
                    }
                }
            }
        } 
    }
    
    /**
     * Only bit modifying
     */
    private boolean placeValueBits(byte[][] grid, CandidateGrid2 candidates, int bestRow, int bestCol, int placeValue, CandidateGrid2 changes, byte[][] compact, boolean [][] chosen){
        grid[bestRow][bestCol] = (byte)placeValue;

        // Cells filled during a search branch, including those filled by propagation, are marked
        // so restoreCandidateGrid can empty them again.
        if (chosen != null)
            chosen[bestRow][bestCol] = true;
        
        for(scratchIndex=0;scratchIndex<9;++scratchIndex){
        	if((candidates.cells[scratchIndex][bestCol] & CandidateGrid2.bitValues[placeValue]) != 0){
	            changes.cells[scratchIndex][bestCol] |= CandidateGrid2.bitValues[placeValue];
        		candidates.cells[scratchIndex][bestCol] &= ~CandidateGrid2.bitValues[placeValue];
        	}
        	if((candidates.cells[bestRow][scratchIndex] & CandidateGrid2.bitValues[placeValue]) != 0){
	            changes.cells[bestRow][scratchIndex] |= CandidateGrid2.bitValues[placeValue];
        		candidates.cells[bestRow][scratchIndex] &= ~CandidateGrid2.bitValues[placeValue];
	        }
        }
        
        int box = boxIndex(bestRow,bestCol);
        
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++){
        	int candidateRow;
        	int candidateCol;
        	candidateRow = boxCellRow(box, scratchIndex);
        	candidateCol = boxCellCol(box, scratchIndex);
        	// Cells in the placed cell's row or column were already handled by the loop above.
        	if(candidateRow == bestRow || candidateCol == bestCol)
        		continue;
            if ((candidates.cells[candidateRow][candidateCol] & CandidateGrid2.bitValues[placeValue]) != 0){
                changes.addCandidate(candidateRow, candidateCol, placeValue);
                candidates.cells[candidateRow][candidateCol] &= ~CandidateGrid2.bitValues[placeValue];
            }
        }
        
        // This mirrors the inequality step of placeValue. When this cell's compact value is
        // larger, the neighbour's highMasks[placeValue] bits are cleared, otherwise its
        // lowMasks[placeValue] bits. Only bits that were set are ORed into changes, so the undo
        // restores exactly these.
        if (compact != null){
            if (bestRow % 3 > 0){
                if (compact[bestRow][bestCol] > compact[bestRow-1][bestCol]){
                	// scratchIndex now holds the bits about to be cleared; the loops above are
                	// done with it as an index.
                	scratchIndex = candidates.cells[bestRow-1][bestCol] & CandidateGrid2.highMasks[placeValue];
                	candidates.cells[bestRow-1][bestCol] &= ~CandidateGrid2.highMasks[placeValue];
                    changes.cells[bestRow-1][bestCol] |= scratchIndex;
                }else{
                	scratchIndex = candidates.cells[bestRow-1][bestCol] & CandidateGrid2.lowMasks[placeValue];
                	candidates.cells[bestRow-1][bestCol] &= ~CandidateGrid2.lowMasks[placeValue];
                	changes.cells[bestRow-1][bestCol] |= scratchIndex;
                }
            }
            if (bestRow % 3 < 2){

                if (compact[bestRow][bestCol] > compact[bestRow+1][bestCol]){
                   	scratchIndex = candidates.cells[bestRow+1][bestCol] & CandidateGrid2.highMasks[placeValue];
                	candidates.cells[bestRow+1][bestCol] &= ~CandidateGrid2.highMasks[placeValue];
                	changes.cells[bestRow+1][bestCol] |= scratchIndex;
                }else{
                 	scratchIndex = candidates.cells[bestRow+1][bestCol] & CandidateGrid2.lowMasks[placeValue];
                	candidates.cells[bestRow+1][bestCol] &= ~CandidateGrid2.lowMasks[placeValue];
                	changes.cells[bestRow+1][bestCol] |= scratchIndex;
                }

            }
            
            if (bestCol % 3 > 0){

                if (compact[bestRow][bestCol] > compact[bestRow][bestCol-1]){
                	scratchIndex = candidates.cells[bestRow][bestCol-1] & CandidateGrid2.highMasks[placeValue];
                	candidates.cells[bestRow][bestCol-1] &= ~CandidateGrid2.highMasks[placeValue];
                	changes.cells[bestRow][bestCol-1] |= scratchIndex;
                }else{

                	scratchIndex = candidates.cells[bestRow][bestCol-1] & CandidateGrid2.lowMasks[placeValue];
                	candidates.cells[bestRow][bestCol-1] &= ~CandidateGrid2.lowMasks[placeValue];
                	changes.cells[bestRow][bestCol-1] |= scratchIndex;
                }

            }
            if (bestCol % 3 < 2){

                if (compact[bestRow][bestCol] > compact[bestRow][bestCol+1]){
					scratchIndex = candidates.cells[bestRow][bestCol+1] & CandidateGrid2.highMasks[placeValue];
                	candidates.cells[bestRow][bestCol+1] &= ~CandidateGrid2.highMasks[placeValue];
                	changes.cells[bestRow][bestCol+1] |= scratchIndex;
                }else{

                	scratchIndex = candidates.cells[bestRow][bestCol+1] & CandidateGrid2.lowMasks[placeValue];
                	candidates.cells[bestRow][bestCol+1] &= ~CandidateGrid2.lowMasks[placeValue];
                	changes.cells[bestRow][bestCol+1] |= scratchIndex;
                }
            }
        } 
        // Always returns true.
        return true;
    }
    
    private void eliminateBoxCandidates(DigitSet[][] candidateSets, DigitSet[] candidateLists, int box){
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++){
            currentRow = boxCellRow(box,scratchIndex);
            currentCol = boxCellCol(box,scratchIndex);
            for (scratchIndex2 = 1; scratchIndex2 < lowerBounds[scratchIndex]; scratchIndex2++){
                if (candidateSets[currentRow][currentCol].remove(scratchIndex2) && candidateLists != null){
                    candidateLists[scratchIndex].add(scratchIndex2);
                }
            }
            for (scratchIndex2 = upperBounds[scratchIndex]+1; scratchIndex2 <= 9; scratchIndex2++){
                if (candidateSets[currentRow][currentCol].remove(scratchIndex2) && candidateLists != null){
                    candidateLists[scratchIndex].add(scratchIndex2);
                }
            }
        }
    }
    
    private void tightenBoxBounds(CandidateGrid2 candidates,CandidateGrid2 changes, int box){
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++){
            currentRow = boxCellRow(box,scratchIndex);
            currentCol = boxCellCol(box,scratchIndex);
            
            scratchIndex2 = candidates.cells[currentRow][currentCol] & CandidateGrid2.lowMasks[lowerBounds[scratchIndex]];
            candidates.cells[currentRow][currentCol] &= ~CandidateGrid2.lowMasks[lowerBounds[scratchIndex]];
            if (changes != null)
            	changes.cells[currentRow][currentCol] |= scratchIndex2;

            scratchIndex2 = candidates.cells[currentRow][currentCol] & CandidateGrid2.highMasks[upperBounds[scratchIndex]];
            candidates.cells[currentRow][currentCol] &= ~CandidateGrid2.highMasks[upperBounds[scratchIndex]];
            if (changes != null)
           	changes.cells[currentRow][currentCol] |= scratchIndex2;

        }
    }
    
    private void relaxBoxBounds(CandidateGrid2 candidates, CandidateGrid2 changes, int box){
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++){
            currentRow = boxCellRow(box,scratchIndex);
            currentCol = boxCellCol(box,scratchIndex);
            
            scratchIndex2 = candidates.cells[currentRow][currentCol] & CandidateGrid2.lowMasks[cellLower[currentRow][currentCol]];
            candidates.cells[currentRow][currentCol] &= ~CandidateGrid2.lowMasks[cellLower[currentRow][currentCol]];
            if (changes != null)
            	changes.cells[currentRow][currentCol] |= scratchIndex2;

            scratchIndex2 = candidates.cells[currentRow][currentCol] & CandidateGrid2.highMasks[cellUpper[currentRow][currentCol]];
            candidates.cells[currentRow][currentCol] &= ~CandidateGrid2.highMasks[cellUpper[currentRow][currentCol]];
            if (changes != null)
           	changes.cells[currentRow][currentCol] |= scratchIndex2;
        }
    }

    /**
     * Count the neighbouring cells in the same box that this cell is smaller than
     * @param puzzle
     * @param row
     * @param col
     * @return the number of neighbouring cells that are larger than this cell
     */
    int countSmallerNeighbors(byte[][] puzzle, int row, int col){
    	int count;
    	
    	count = 0;
    	
    	if(row%3>0 && puzzle[row][col]<puzzle[row-1][col]) count++;
    	if(row%3<2 && puzzle[row][col]<puzzle[row+1][col]) count++;
    	if(col%3>0 && puzzle[row][col]<puzzle[row][col-1]) count++;
    	if(col%3<2 && puzzle[row][col]<puzzle[row][col+1]) count++;
        
    	return count;
    }
    
    /**
     * Count the neighbouring cells in the same box that this cell is larger than
     * @param puzzle
     * @param row
     * @param col
     * @return the number of neighbouring cells that are smaller than this cell
     */
    int countLargerNeighbors(byte[][] puzzle, int row, int col){
    	int count;
    	
    	count = 0;
    	
    	if(row%3>0 && puzzle[row][col]>puzzle[row-1][col]) count++;
    	if(row%3<2 && puzzle[row][col]>puzzle[row+1][col]) count++;
    	if(col%3>0 && puzzle[row][col]>puzzle[row][col-1]) count++;
    	if(col%3<2 && puzzle[row][col]>puzzle[row][col+1]) count++;
        
    	return count;
    }
    
    /**
     * Collect statistics about a certain cell and it's neighbor cells.
     * Do so in an array:
     *   0 - number of neighbours smaller than row_col
     *   1 - number of neighbours not smaller than row_col
     *   2 - the smallest upper bound of the neighbours counted in 1
     *   3 - how often we hit this upper bound
     *   4 - the largest lower bound of the neighbours counted in 0
     *   5 - how often we hit this lower bound.
     *   
     * @param puzzle
     * @param row
     * @param col
     * @param result
     */
    int collectNeighborStats(byte[][] puzzle, int row, int col, int[] result){
    	// initialize....
    	result[0] = 0;
    	result[1] = 0;
    	// 10 is above every upper bound and 0 below every lower bound, so the first neighbour of
    	// each kind sets the minimum or maximum.
    	result[2] = 10;
    	result[3] = 0;
    	result[4] = 0;
    	result[5] = 0;
    	
    	if(row%3>1){
    		if(puzzle[row][col]>puzzle[row-1][col]){
    			result[0]++;
				if (lowerBounds[cellIndexInBox(row-1, col)] > result[4]){
					result[4] = lowerBounds[cellIndexInBox(row-1, col)];
					result[5] = 1;
				}else if (lowerBounds[cellIndexInBox(row-1, col)] == result[4]){
					result[5]++;
				}
    		}else{
    			result[1]++;
    			if (upperBounds[cellIndexInBox(row-1, col)] < result[2]){
					result[2] = upperBounds[cellIndexInBox(row-1, col)];
					result[3] = 1;
				}else if (upperBounds[cellIndexInBox(row-1, col)] == result[2]){
					result[3]++;
				}
    		}
    	} 
    	if(row%3<2){
    		if(puzzle[row][col]>puzzle[row+1][col]){
    			result[0]++;
				if (lowerBounds[cellIndexInBox(row+1, col)] > result[4]){
					result[4] = lowerBounds[cellIndexInBox(row+1, col)];
					result[5] = 1;
				}else if (lowerBounds[cellIndexInBox(row+1, col)] == result[4]){
					result[5]++;
				}
    		}else{
    			result[1]++;
				if (upperBounds[cellIndexInBox(row+1, col)] < result[2]){
					result[2] = upperBounds[cellIndexInBox(row+1, col)];
					result[3] = 1;
				}else if (upperBounds[cellIndexInBox(row+1, col)] == result[2]){
					result[3]++;
				}
    		}
    	}
    	if(col%3>0){
    		if(puzzle[row][col]>puzzle[row][col-1]){
    			result[0]++;
				if (lowerBounds[cellIndexInBox(row, col-1)] > result[4]){
					result[4] = lowerBounds[cellIndexInBox(row, col-1)];
					result[5] = 1;
				}else if (lowerBounds[cellIndexInBox(row, col-1)] == result[4]){
					result[5]++;
				}
    		}else{
    			result[1]++;
				if (upperBounds[cellIndexInBox(row, col-1)] < result[2]){
					result[2] = upperBounds[cellIndexInBox(row, col-1)];
					result[3] = 1;
				}else if (upperBounds[cellIndexInBox(row, col-1)] == result[2]){
					result[3]++;
				}
    		}
    	}
    	if(col%3<2){
    		if(puzzle[row][col]>puzzle[row][col+1]){
    			result[0]++;
				if (lowerBounds[cellIndexInBox(row, col+1)] > result[4]){
					result[4] = lowerBounds[cellIndexInBox(row, col+1)];
					result[5] = 1;
				}else if (lowerBounds[cellIndexInBox(row, col+1)] == result[4]){
					result[5]++;
				}
    		}else{
    			result[1]++;
				if (upperBounds[cellIndexInBox(row, col+1)] < result[2]){
					result[2] = upperBounds[cellIndexInBox(row, col+1)];
					result[3] = 1;
				}else if (upperBounds[cellIndexInBox(row, col+1)] == result[2]){
					result[3]++;
				}
    		}
    	}
    	return 0;
    }
    
    /**
     * Tighten a bound of row_col, given that the neighbour row2_col2 has a fixed value
     * 
     * returns -1 if something is wrong.
     * returns 0 if nothing has changed
     * return 1 if al least one bound has changed.
     */
    private int adjustBounds(byte[][] puzzle, int row, int col, int row2, int col2){
        // Bounds are read and written in the box-local arrays, so both cells must lie in the box
        // last loaded into lowerBounds and upperBounds. puzzle is the compact grid.
        int index = cellIndexInBox(row, col);
        int index2 = cellIndexInBox(row2,col2);
        
        boolean changed = false;
        
        // we only want to see cases where the position row2_col2 has a fixed value
        if (lowerBounds[index2] != upperBounds[index2]) return 0;
        // and if our own position is still flexible...
        if (lowerBounds[index] == upperBounds[index]) return 0;
        
        // Digits in a box are distinct, so a flexible cell whose lower bound equals its fixed
        // neighbour's value must be larger than it. The compact order must agree, or the box is
        // inconsistent.
        if (lowerBounds[index] == lowerBounds[index2]){
        	// our lower bound is the neighbour's value, so we must be larger
        	if(puzzle[row][col]<=puzzle[row2][col2])
        		return -1;
        	lowerBounds[index]++;
        	changed = true;
        }else if (upperBounds[index] == lowerBounds[index2]){
            // our upper bound is the neighbour's value, so we must be smaller
        	if(puzzle[row][col]>=puzzle[row2][col2])
        		return -1;
	        upperBounds[index]--;
	        changed = true;
	    }else if ((upperBounds[index] > lowerBounds[index2]) && (lowerBounds[index] < lowerBounds[index2]) ){
	        // the neighbour's value lies inside our range: cut the range at that value
	    	if(puzzle[row][col]<puzzle[row2][col2]){
	    		// For example, with the neighbour fixed at 5 and this range 2..8, a smaller cell
	    		// becomes 2..4 and a larger one 6..8.
	    		upperBounds[index] = lowerBounds[index2] - 1;
	    		changed = true;
	    	}else{
	    		lowerBounds[index] = lowerBounds[index2] + 1;
	    		changed = true;
	    	}
	    }else{
	    	// the neighbour's value lies outside our range: the inequality must still hold
	    	if(puzzle[row][col]<puzzle[row2][col2] && lowerBounds[index]>lowerBounds[index2]){
	    		return -1;
	    	}
	    	if(puzzle[row][col]>puzzle[row2][col2] && upperBounds[index]<lowerBounds[index2]){
	    		return -1;
	    	}
	    }
        // Narrowing can empty the range, for instance a lower bound of 6 over an upper bound of 5.
        if (lowerBounds[index] > upperBounds[index]){
            return -1;
        }
        if (changed)
            return 1;
        else
            return 0;
    }
    
    public void printBoxes(int box){
    	
    	System.out.println("box " + box);
    	
    	// lowerBounds is indexed by cellIndexInBox, so indexes 0, 3 and 6 form the top row of the
    	// box.
    	for(int index=0; index<9; index+=3)
    		System.out.print(""+lowerBounds[index]+"-"+upperBounds[index]+" | ");
    	System.out.println("");
    	for(int index=1; index<9; index+=3)
    		System.out.print(""+lowerBounds[index]+"-"+upperBounds[index]+" | ");
    	System.out.println("");
    	for(int index=2; index<9; index+=3)
    		System.out.print(""+lowerBounds[index]+"-"+upperBounds[index]+" | ");
    	System.out.println("");
    	System.out.println("--");
    }
    
    /**
     * This is the inverse of boxIndex and cellIndexInBox: box%3 is the row block, box/3 the column
     * block, and index runs down each column of the box first. Box 5, index 4 is cell (7,4).
     */
    public int boxCellRow(int box, int index) {
		return (box%3)*3+(index%3);
	}

    public int boxCellCol(int box, int index) {
		return (box/3)*3+(index/3);
	}

    public int cellIndexInBox(int row, int col){
        return ((row)%3+((col)%3)*3);
    }
    
    /**
     * Fix the bounds of the cells in the indicated box. Puzzle contains the given cells and numbers.
     * CompactPuzzle contains the partial ordering of the puzzle.
     * @param puzzle The regular puzzle grid
     * @param compactPuzzle The grid holding the inequalities of the compact puzzle
     * @param box The box to propagate
     * @return True if bounds are consistent
     */
    public boolean propagateBoxBounds(byte[][] puzzle, byte[][] compactPuzzle, int box){
        // set up initial lower and upper bounds (taking into account the given grid numbers)
        // take care that the domain of each row is an interval
        for(int i=0;i<9;++i){
        	int cellRow,cellCol;

        	cellRow = boxCellRow(box, i);
        	cellCol = boxCellCol(box, i);
        	// i is a cell's index in the box. Givens fix both bounds. An
        	// empty cell starts from its direct in-box neighbours: larger than two of them and
        	// smaller than one gives 3..8, since the digits of a box are distinct.
        	if(puzzle[cellRow][cellCol] != 0){
        		lowerBounds[i] = puzzle[cellRow][cellCol];
        		upperBounds[i] = puzzle[cellRow][cellCol];
        	}else{
	            upperBounds[i] = 9-countSmallerNeighbors(compactPuzzle,cellRow,cellCol);
	            lowerBounds[i] = 1+countLargerNeighbors(compactPuzzle,cellRow,cellCol);
        	}
        }
        
        boolean changed = false;
        // This repeats until a whole pass changes nothing. Every change narrows a range, so the
        // loop ends. A -1 from adjustBounds means the box is inconsistent, and false is returned
        // at once.
        do{
            changed = false;
            for (int index = 0; index < 9; index++){
               	int cellRow,cellCol;
               	int result;

            	cellRow = boxCellRow(box, index);
            	cellCol = boxCellCol(box, index);
                if (cellRow%3 > 0){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow)-1,cellCol);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellRow%3 < 2){
                	result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow)+1,cellCol);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellCol%3 > 0){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow),cellCol-1);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellCol%3 < 2){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow),cellCol+1);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
            }
        }while(changed==true);
        
        return true;
    }

    /**
     * A helper method that checks if the given puzzle "grid" conforms
     * the sudoku rules, if it's consistent. The method also checks the compact rules. 
     * @param sudoku The digit grid
     * @param row The row of the digit to check
     * @param col The column of the digit to check 
     * @param digit The digit to check
     * @param compact The compact front grid with all rules
     * @return true if the given configuration of the sudoku is still consistent with all rules including sudoku rules. 
     */
    public boolean isValidPlacement(byte[][] sudoku, int row, int col, int digit, byte[][] compact){
        // check row and column
        for (int i = 0; i < 9; i++){
            // The cell itself is skipped, so a digit already in place there is not a conflict.
            if (i != col && sudoku[row][i] == digit) return false;
            if (i != row && sudoku[i][col] == digit) return false;
        }

        // check box
        int box = boxIndex(row,col);
        for (int x = 0; x < 3; x++){
            for (int y = 0; y < 3; y++){
            	
                int newRow = (box%3)*3+x;
                int newCol = (box/3)*3+y;
            	
                if ((newRow != row || newCol != col) && sudoku[newRow][newCol] == digit) return false;
            }
        }
        
        // An empty neighbour puts no limit on digit. A filled one must compare with digit the same
        // way the compact values compare, and equal compact values require digit to be larger.
        if (compact != null){
            // check for range stuff in compact puzzle...
            if (row%3>0 && sudoku[row-1][col] != 0){
            	if ((compact[row][col]<compact[row-1][col])!=(digit<sudoku[row-1][col]))
            		return false;
            }
            if (row%3<2 && sudoku[row+1][col] != 0){
            	if ((compact[row][col]<compact[row+1][col])!=(digit<sudoku[row+1][col]))
            		return false;
            }
            if (col%3>0 && sudoku[row][col-1] != 0){
            	if ((compact[row][col]<compact[row][col-1])!=(digit<sudoku[row][col-1]))
            		return false;
            }
            if (col%3<2 && sudoku[row][col+1] != 0){
            	if ((compact[row][col]<compact[row][col+1])!=(digit<sudoku[row][col+1])){
            		return false;
            	}
            }
        }
        
        return true;
    }
    
    /**
     * Restore candidates after recursive call to root
     * @param grid The puzzle grid
     * @param candidateSets Set of candidates of every cell 
     * @param rowModifier row of the cell to clear
     * @param colModifier column of the cell to clear
     * @param changes The positions whose candidates were removed
     */
    private void restoreCandidates(byte[][] grid, DigitSet[][] candidateSets, int rowModifier, int colModifier, DigitSet changes){
        byte value = grid[rowModifier][colModifier];
        // assertTrue throws when its condition holds, so the cell must still hold the digit
        // placeValue put there. That digit is the one handed back to every recorded position.
        assertTrue(value == 0);
    	
        grid[rowModifier][colModifier] = 0;
        
        while (changes.getCount() > 0){
            int digit = changes.randomDigit();
            changes.remove(digit);
            // Positions are stored 1-based as row*9+col+1. Position 23 becomes 22, which is row 2,
            // column 4.
            digit = digit-1;
            int r = digit/9;
            int c = digit%9;
            candidateSets[r][c].add(value);
        }
    }
    
    /**
     * Restore candidates after recursive call to root
     * @param grid The puzzle grid
     * @param candidateGrid Candidates of every cell 
     * @param rowModifier row of the cell to clear
     * @param colModifier column of the cell to clear
     * @param changes The removed candidates
     * @param chosen The cells that were filled in
     */
    private void restoreCandidateGrid(byte[][] grid, CandidateGrid2 candidateGrid, int rowModifier, int colModifier, CandidateGrid2 changes, boolean[][] chosen){
        grid[rowModifier][colModifier] = 0;
        
        for(int row=0;row < 9 ; row++){
            for(int col=0;col < 9 ; col++){
                if (chosen[row][col]){
                    grid[row][col] = 0;
                }
                candidateGrid.cells[row][col] |= changes.cells[row][col];
            }
        }        
    }
    
	/**
	 * Returns a value between 0 (incl) and until (excluded).
	 *
	 * @param until	The upper bound of the interval.
	 * @return	A random integer value between 0 and until
	 */
	public static int randomBelow(int until){
		int result = random.nextInt();
		if(result < 0)
			result *= -1;

		return (result % until);
	}

	private static Random random = new Random();

	   
	 /**
	  * Boxes are numbered down the columns of boxes, so cell (4,7) is in box 1+2*3 = 7.
	  */
	 public static int boxIndex(int row, int col){
	        return row/3+col/3*3;
	    }

    public static boolean sameBox(int row, int col, int row2, int col2){
        return boxIndex(row,col) == boxIndex(row2,col2);
    }
    
    private void clearGrid(byte[][] solution) {
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                solution[row][col] = 0;
            }
        }
    }
    
    static boolean gridsEqual(byte[][] a, byte[][] b){
        for (int row = 0; row < 9; row++){
            for (int col = 0; col < 9; col++){
                if (a[row][col] != b[row][col]) return false;
            }
        }
        return true;
    }
    
    public void printGrid(byte[][] sudoku){
    	
      	int count = 0;
    	
    	for(int r=0; r<9; r++){
    		if(r%3==0)
    			System.out.println("---------------------------");
    		for(int c=0; c<9; c++){
    			if(c%3==0)
    				System.out.print(" | ");
    			System.out.print(""+sudoku[r][c]+" ");
    			if (sudoku[r][c] != 0) count++;
    		}
    		System.out.print(" | ");
    		System.out.println();
    	}
    	System.out.println("---------------------------");
    	if (count != 81)
    		System.out.println("hints =  " + count);
    }
    
    /**
     * Fill solution with grids until the compact pattern of one of them is uniquely
     * solvable with bit operators, and return the number of search steps needed for it.
     * @param sudoku Work grid, cleared on return
     * @param solution Receives the filled grid
     */
    public long solveAndCountSteps(byte[][] sudoku, byte[][] solution){
        int count;
		
		candidates = new CandidateGrid2();
        do{
        	int x;
        	
            clearGrid(sudoku);
            clearGrid(solution);

            // Each round starts from a fresh complete grid, whose digits become the inequality
            // pattern for the propagation below.
            solve(solution);
            for (int row = 0; row < 9; row++){
                for (int col = 0; col < 9; col++){
                    candidates.cells[row][col]=CandidateGrid2.allBits;
                }
            }        
            for (int box = 0; box < 9; box++){
            	propagateBoxCellBounds(sudoku,solution,box);
            }
            
            // This applies the cellLower/cellUpper bounds to the candidate bits.
            for(int box = 0; box < 9; box++) {
            	relaxBoxBounds(candidates,null,box);
            }
			while (propagateUnits(candidates,sudoku,solution));
			
			count = 0;
        	for (int row = 0; row < 9; row++){
        		for (int col = 0; col < 9; col++){
        			if (sudoku[row][col]!=0) count++;
        		}
        	}
        			
			stepCount = 0;
			stepLimit = MAX_STEPS;
        	
			// 81 filled cells mean propagation alone solved it, with stepCount at 0. More than
			// HINT_THRESHOLD filled cells are searched for a unique solution within MAX_STEPS.
			// Anything else, including a search that hits the limit (-2) or finds two solutions,
			// discards the grid and starts over.
			if (count == 81){
        		x = 1;
        	}else if (count>HINT_THRESHOLD){
        	    x =  countSolutionsWithGrid(sudoku,candidates,MODE_ANY,solution);
        	}else{
        		x = 0;
        	}
        	
        	if (x == 1) break;
		}while(true);
		
		// This turns the limit off again so later searches are not cut short.
		stepLimit = -1;
		
        clearGrid(sudoku);
        
        // These are the steps used by the accepted grid's search, or 0 if propagation alone filled
        // it.
        return stepCount;
    }
    
    /**
     * Propagate all units in all rows/cols/box
     */
    boolean propagateUnits(CandidateGrid2 candidates,byte[][] grid,byte[][] compact){
    	int possibleCol[] = new int[9]; // -2 == no col found, -1 == >1 column found
    	int possibleRow[] = new int[9]; // -2 == no col found, -1 == >1 row found
    	int possibleInBox[] = new int[9]; // -2 == no col found, -1 == >1 posCol found
    	boolean somethingChanged = false;
    	
    	// row is used three ways: as a row for the row scan, as a column for the column scan, and
    	// as a box for the box scan. col is the position inside that unit.
    	for (int row = 0 ; row<9 ; row++){
    		for(int i=0;i<9;++i){
    			possibleInBox[i] = -2;
    			possibleRow[i] = -2;
    			possibleCol[i] = -2;
    		}
    		for(int col=0;col<9;++col){
        		for (int digit = 0; digit < 9; digit++){
        			// check with possibleRow
        			if (possibleCol[digit] != -1){
        				if (candidates.hasCandidate(row,col,digit+1)){
        					if (possibleCol[digit] == -2){
        						possibleCol[digit] = col;
        					}else{
        						possibleCol[digit] = -1;
        					}
        				}
        			}
        			if (possibleRow[digit] != -1){
        				if (candidates.hasCandidate(col,row,digit+1)){
        					if (possibleRow[digit] == -2){
        						possibleRow[digit] = col;
        					}else{
        						possibleRow[digit] = -1;
        					}
        				}
        			}
        			if (possibleInBox[digit] != -1){
        				if (candidates.hasCandidate(boxCellRow(row, col), boxCellCol(row, col),digit+1)){
        					if (possibleInBox[digit] == -2){
        						possibleInBox[digit] = col;
        					}else{
        						possibleInBox[digit] = -1;
        					}
        				}
        			}
        		}
       		}
        		
       	    // we have now possibleCol/Row/InBox arrays with information about which cells we can possible choose for each digit
       	    // now check those arrays.
    		for(int digit=0; digit<9; ++digit){
    			// A digit with exactly one place in its unit goes there. The grid check stops a
    			// cell from being filled twice when it is the only place for several digits or is
    			// found by more than one scan.
    			if (possibleCol[digit]>=0 && grid[row][possibleCol[digit]] == 0){
    				// we have found a value for this cell!
    				somethingChanged = true;
    				placeAndPropagate(grid,candidates,row,possibleCol[digit],digit+1,compact);
    			}
    			if (possibleRow[digit]>=0 && grid[possibleRow[digit]][row] == 0){
    				// we have found a value for this cell!
    				somethingChanged = true;
    				placeAndPropagate(grid,candidates,possibleRow[digit],row,digit+1,compact);
    			}
    			if (possibleInBox[digit]>=0 && grid[boxCellRow(row, possibleInBox[digit])][boxCellCol(row, possibleInBox[digit])] == 0){
    				// we have found a value for this cell!
    				placeAndPropagate(grid,candidates,boxCellRow(row, possibleInBox[digit]),boxCellCol(row, possibleInBox[digit]),digit+1,compact);
    				somethingChanged = true;
    			}
    		}
    		// we have now filled in all numbers than have a fixed location
    		// now check for cells that have only one possible value:
        	for(int col=0;col<9;++col){
        		// Cells left with a single candidate are filled, for the row scanned in this pass
        		// only.
        		if (grid[row][col] == 0 && candidates.countCandidates(row,col)==1){
        			somethingChanged = true;
					placeAndPropagate(grid,candidates,row,col,candidates.randomCandidate(row, col),compact);
    			}
        	}
    	}
    	// Returns true if anything was placed; callers repeat the call until a whole pass places
    	// nothing.
    	return somethingChanged;
    }
    
    /**
     * As propagateUnits, but record changes in a given grid
     */
    boolean propagateUnitsRecorded(CandidateGrid2 candidates,byte[][] grid,byte[][] compact,CandidateGrid2 changes,boolean[][] chosen){
    	// This does the same scans as propagateUnits, but every placement goes through
    	// placeValueBits so the search can undo it. cellLower and cellUpper are not touched.
    	int possibleCol[] = new int[9]; // -2 == no col found, -1 == >1 column found
    	int possibleRow[] = new int[9]; // -2 == no col found, -1 == >1 row found
    	int possibleInBox[] = new int[9]; // -2 == no col found, -1 == >1 posCol found
    	boolean somethingChanged = false;
    	
    	for (int row = 0 ; row<9 ; row++){
    		for(int i=0;i<9;++i){
    			possibleInBox[i] = -2;
    			possibleRow[i] = -2;
    			possibleCol[i] = -2;
    		}
    		for(int col=0;col<9;++col){
        		for (int digit = 0; digit < 9; digit++){
        			// check with possibleRow
        			if (possibleCol[digit] != -1){
        				if (candidates.hasCandidate(row,col,digit+1)){
        					if (possibleCol[digit] == -2){
        						possibleCol[digit] = col;
        					}else{
        						possibleCol[digit] = -1;
        					}
        				}
        			}
        			if (possibleRow[digit] != -1){
        				if (candidates.hasCandidate(col,row,digit+1)){
        					if (possibleRow[digit] == -2){
        						possibleRow[digit] = col;
        					}else{
        						possibleRow[digit] = -1;
        					}
        				}
        			}
        			if (possibleInBox[digit] != -1){
        				if (candidates.hasCandidate(boxCellRow(row, col), boxCellCol(row, col),digit+1)){
        					if (possibleInBox[digit] == -2){
        						possibleInBox[digit] = col;
        					}else{
        						possibleInBox[digit] = -1;
        					}
        				}
        			}
        		}
       		}
        		
       	    // we have now possibleCol/Row/InBox arrays with information about which cells we can possible choose for each digit
       	    // now check those arrays.
    		for(int digit=0; digit<9; ++digit){
    			if (possibleCol[digit]>=0 && grid[row][possibleCol[digit]] == 0){
    				// we have found a value for this cell!
    				somethingChanged = true;
    				placeValueBits(grid,candidates,row,possibleCol[digit],digit+1,changes,compact,chosen);
    			}
    			if (possibleRow[digit]>=0 && grid[possibleRow[digit]][row] == 0){
    				// we have found a value for this cell!
    				somethingChanged = true;
    				placeValueBits(grid,candidates,possibleRow[digit],row,digit+1,changes,compact,chosen);
    			}
    			if (possibleInBox[digit]>=0 && grid[boxCellRow(row, possibleInBox[digit])][boxCellCol(row, possibleInBox[digit])] == 0){
    				// we have found a value for this cell!
    				placeValueBits(grid,candidates,boxCellRow(row, possibleInBox[digit]),boxCellCol(row, possibleInBox[digit]),digit+1,changes,compact,chosen);
    				somethingChanged = true;
    			}
    		}
    		// we have now filled in all numbers than have a fixed location
    		// now check for cells that have only one possible value:
        	for(int col=0;col<9;++col){
        		if (grid[row][col] == 0 && candidates.countCandidates(row,col)==1){
        			somethingChanged = true;
					placeValueBits(grid,candidates,row,col,candidates.randomCandidate(row, col),changes,compact,chosen);
    			}
        	}
    	}
    	return somethingChanged;
    }
    
    boolean visitedBoxes[];
    boolean marked[];
    
    /**
     * Derive the bounds of an empty cell from the chains of inequalities around it.
     */
    public void updateCellBounds(byte[][] compactPuzzle, int row, int col){
    	// The upper bound is 9 minus the number of in-box cells known larger through chains of
    	// inequalities, and the lower bound is 1 plus those known smaller. Three larger and two
    	// smaller cells give 3..6.
    	int smallerInfo;
    	int largerInfo;
    	
    	visitedBoxes = new boolean[9];
    	marked = new boolean[9];
        for (int i = 0; i < 9; i++){
           	marked[row] = false;
           	visitedBoxes[row] = false;
        }
    	smallerInfo = sumSmallerChain(compactPuzzle,row,col);
        for (int i = 0; i < 9; i++){
           	marked[row] = false;
           	visitedBoxes[row] = false;
        }
    	largerInfo = sumLargerChain(compactPuzzle,row,col);

        cellUpper[row][col] = 9 - smallerInfo;

        cellLower[row][col] = 1 + largerInfo;
    }
    
    int countIncreasingNeighbor(byte[][] puzzle, int row, int col, int row2, int col2){
    	int extraInfo = 0;

    	// marked keeps a cell reached by two chains from being counted twice.
    	if (puzzle[row][col]<puzzle[row2][col2] && !marked[cellIndexInBox(row2, col2)]){
    		extraInfo++;
    		marked[cellIndexInBox(row2, col2)] = true;
    	}

    	return extraInfo;
    }
    
    int sumSmallerChain(byte[][] compactPuzzle,int row,int col){
        int extraInfo = 0;
        
        visitedBoxes[cellIndexInBox(row, col)] = true;
        
       	if(row%3>0)
       		extraInfo += countIncreasingNeighbor(compactPuzzle, row, col, row-1, col);
       	if(row%3<2)
       		extraInfo += countIncreasingNeighbor(compactPuzzle, row, col, row+1, col);
       	if(col%3>0)
       		extraInfo += countIncreasingNeighbor(compactPuzzle, row, col, row, col-1);
       	if(col%3<2)
       		extraInfo += countIncreasingNeighbor(compactPuzzle, row, col, row, col+1);
       	// This recurses into larger neighbours, so cells larger than those count as well.
       	// visitedBoxes, indexed by position in the box, stops the recursion from entering a cell
       	// again.
       	if (row % 3 > 0 && compactPuzzle[row][col] < compactPuzzle[row - 1][col] && !visitedBoxes[cellIndexInBox(row - 1, col)]){
            extraInfo += sumSmallerChain(compactPuzzle, row - 1, col);
        }
        if (row % 3 < 2 && compactPuzzle[row][col] < compactPuzzle[row + 1][col] && !visitedBoxes[cellIndexInBox(row + 1, col)]){
            extraInfo += sumSmallerChain(compactPuzzle, row + 1, col);
        }
        if (col % 3 > 0 && compactPuzzle[row][col] < compactPuzzle[row][col - 1] && !visitedBoxes[cellIndexInBox(row, col - 1)]){
            extraInfo += sumSmallerChain(compactPuzzle, row, col - 1);
        }
        if (col % 3 < 2 && compactPuzzle[row][col] < compactPuzzle[row][col + 1] && !visitedBoxes[cellIndexInBox(row, col + 1)]){
            extraInfo += sumSmallerChain(compactPuzzle, row, col + 1);
        }
        
        return extraInfo;
    }
    
    int countDecreasingNeighbor(byte[][] puzzle, int row, int col, int row2, int col2){
    	int extraInfo = 0;

    	if (puzzle[row][col]>puzzle[row2][col2] && !marked[cellIndexInBox(row2, col2)]){
    		extraInfo++;
    		marked[cellIndexInBox(row2, col2)] = true;
    	}

    	return extraInfo;
    }
    
    int sumLargerChain(byte[][] compactPuzzle,int row,int col){
        int extraInfo = 0;
        
        visitedBoxes[cellIndexInBox(row, col)] = true;
        
       	if(row%3>0)
       		extraInfo += countDecreasingNeighbor(compactPuzzle, row, col, row-1, col);
       	if(row%3<2)
       		extraInfo += countDecreasingNeighbor(compactPuzzle, row, col, row+1, col);
       	if(col%3>0)
       		extraInfo += countDecreasingNeighbor(compactPuzzle, row, col, row, col-1);
       	if(col%3<2)
       		extraInfo += countDecreasingNeighbor(compactPuzzle, row, col, row, col+1);
       	// This is the mirror of sumSmallerChain, following chains of smaller neighbours.
       	if (row % 3 > 0 && compactPuzzle[row][col] > compactPuzzle[row - 1][col] && !visitedBoxes[cellIndexInBox(row - 1, col)]){
            extraInfo += sumLargerChain(compactPuzzle, row - 1, col);
        }
        if (row % 3 < 2 && compactPuzzle[row][col] > compactPuzzle[row + 1][col] && !visitedBoxes[cellIndexInBox(row + 1, col)]){
            extraInfo += sumLargerChain(compactPuzzle, row + 1, col);
        }
        if (col % 3 > 0 && compactPuzzle[row][col] > compactPuzzle[row][col - 1] && !visitedBoxes[cellIndexInBox(row, col - 1)]){
            extraInfo += sumLargerChain(compactPuzzle, row, col - 1);
        }
        if (col % 3 < 2 && compactPuzzle[row][col] > compactPuzzle[row][col + 1] && !visitedBoxes[cellIndexInBox(row, col + 1)]){
            extraInfo += sumLargerChain(compactPuzzle, row, col + 1);
        }
        
        return extraInfo;
    }
    
    public boolean propagateBoxCellBounds(byte[][] puzzle, byte[][] compactPuzzle, int box){
        // set up initial lower and upper bounds (taking into account the given grid numbers)
        // take care that the domain of each row is an interval
        for(int index=0;index<9;++index){
        	int cellRow,cellCol;
        	
        	cellRow = boxCellRow(box, index);
        	cellCol = boxCellCol(box, index);
        	// sudoku is empty when called from solveAndCountSteps, so
        	// every cell takes its bounds from the inequality chains.
        	if(puzzle[cellRow][cellCol] != 0){
        		cellLower[cellRow][cellCol] = puzzle[cellRow][cellCol];
        		cellUpper[cellRow][cellCol] = puzzle[cellRow][cellCol];
        	}else{
        	    updateCellBounds(compactPuzzle,cellRow,cellCol);
        	}
        }
        
        boolean changed = false;
        do{
            changed = false;
            for (int index = 0; index < 9; index++){
               	int cellRow,cellCol;
               	int result;

            	cellRow = boxCellRow(box, index);
            	cellCol = boxCellCol(box, index);
                if (cellRow%3 > 0){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow)-1,cellCol);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellRow%3 < 2){
                	result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow)+1,cellCol);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellCol%3 > 0){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow),cellCol-1);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
                if (cellCol%3 < 2){
                    result = adjustBounds(compactPuzzle,cellRow,cellCol,(cellRow),cellCol+1);
                    if (result == -1){
                        return false;
                    }else{
                        if (result == 1) changed = true;
                    }
                }
            }
        }while(changed==true);
        
        for (int index = 0; index < 9; index++){
          	int cellRow,cellCol;
        	cellRow = boxCellRow(box, index);
          	cellCol = boxCellCol(box, index);

          	if (puzzle[cellRow][cellCol] == 0){
                computeCellStats(compactPuzzle, cellRow,cellCol,stats);
            	updateBoundsFromNeighbors(compactPuzzle, cellRow,cellCol);
        		if (stats[0] > 0 && stats[4] != 1 && stats[4]+stats[5]>9){
        			assertTrue(true);
        		}
        		if (stats[1] > 0 && stats[2] != 9 && stats[2]-stats[3]<1){
        			assertTrue(true);
        		}
        	}
        }
        
        return true;
    }

    /**
     * This trims the in-box neighbour row2,col2 of a cell just given digit, in both its candidate
     * bits and its cellLower/cellUpper bounds. With digit 6 and the placed cell larger, the
     * neighbour's upper bound falls to 5 unless it is already lower. Otherwise its lower bound
     * rises to at least 7. Equal compact values take the second branch.
     */
    private void tightenCellBounds(CandidateGrid2 candidateGrid, int digit, int row, int col, int row2, int col2, byte[][] compactPuzzle){
    	if (compactPuzzle[row][col]>compactPuzzle[row2][col2]){
    		// the neighbour must be smaller than the placed digit
        	candidateGrid.cells[row2][col2] &= ~CandidateGrid2.highMasks[digit];
        	if (cellUpper[row2][col2] >= digit) cellUpper[row2][col2] = digit-1;
    	}else{
    		candidateGrid.cells[row2][col2] &= ~CandidateGrid2.lowMasks[digit];
        	if (cellLower[row2][col2] <= digit) cellLower[row2][col2] = digit+1;
    	}
    }
    
    /**
     * This places a digit without recording removals, for propagation that is never undone.
     * compact must not be null, because every in-box neighbour is trimmed by its inequality.
     */
    private void placeAndPropagate(byte[][] grid, CandidateGrid2 candidates, int bestRow, int bestCol, int placeValue, byte[][] compact){
        grid[bestRow][bestCol] = (byte)placeValue;
        
        for(scratchIndex=0;scratchIndex<9;++scratchIndex){
        	candidates.cells[scratchIndex][bestCol] &= ~CandidateGrid2.bitValues[placeValue];
        	candidates.cells[bestRow][scratchIndex] &= ~CandidateGrid2.bitValues[placeValue];
        }
        
        int box = boxIndex(bestRow,bestCol);
        
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++){
        	int candidateRow;
        	int candidateCol;
        	candidateRow = boxCellRow(box, scratchIndex);
        	candidateCol = boxCellCol(box, scratchIndex);
        	if(candidateRow == bestRow || candidateCol == bestCol)
        		continue;
            candidates.cells[candidateRow][candidateCol] &= ~CandidateGrid2.bitValues[placeValue];
        }
        
        if (bestRow % 3 > 0){
        	tightenCellBounds(candidates,placeValue,bestRow,bestCol,bestRow-1,bestCol,compact);
        }
        if (bestRow % 3 < 2){
        	tightenCellBounds(candidates,placeValue,bestRow,bestCol,bestRow+1,bestCol,compact);
        }
        if (bestCol % 3 > 0){
        	tightenCellBounds(candidates,placeValue,bestRow,bestCol,bestRow,bestCol-1,compact);
        }
        if (bestCol %3 < 2){
        	tightenCellBounds(candidates,placeValue,bestRow,bestCol,bestRow,bestCol+1,compact);
        }
        
        cellLower[bestRow][bestCol]=placeValue;
        cellUpper[bestRow][bestCol]=placeValue;
        // This must come after the loops above, which also clear placeValue from this cell itself.
        candidates.cells[bestRow][bestCol]=CandidateGrid2.bitValues[placeValue];
    }
    
    public void printBounds(){
    	
    	for(int row=0; row<9; ++row){
    		if(row%3==0)
    			System.out.println("---------------------------");
    		for(int col=0; col<9; ++col){
    			if(col%3==0)
    				System.out.print(" | ");
    			System.out.print(""+cellLower[row][col]+"-"+cellUpper[row][col]+" ");
    		}
    		System.out.print(" | ");
    		System.out.println();
    	}
    	System.out.println("---------------------------");
    }

    
    int stats[] = new int[6];

    
    void accumulateStats(byte[][] puzzle,int row,int col,int row2,int col2,int result[]){
    	if (puzzle[row][col]>puzzle[row2][col2]){
			result[0]++;
				if (cellLower[row2][col2] > result[4]){
					result[4] = cellLower[row2][col2];
					result[5] = 1;
				}else if (cellLower[row2][col2] == result[4]){
					result[5]++;
				}
    		}else{
    			result[1]++;
    			if (cellUpper[row2][col2] < result[2]){
					result[2] = cellUpper[row2][col2];
					result[3] = 1;
				}else if (cellUpper[row2][col2] == result[2]){
					result[3]++;
				}
    		}
    }
    
    int computeCellStats(byte[][] puzzle, int row, int col, int[] result){
    	// initialize....
    	result[0] = 0;
    	result[1] = 0;
    	result[2] = 10;
    	result[3] = 0;
    	result[4] = 0;
    	result[5] = 0;
    	
    	if(row%3>1){
    		accumulateStats(puzzle,row,col,row-1,col,result);
    	} 
    	if(row%3<2){
    		accumulateStats(puzzle,row,col,row+1,col,result);
    	}
    	if(col%3>0){
    		accumulateStats(puzzle,row,col,row,col-1,result);
    	}
    	if(col%3<2){
    		accumulateStats(puzzle,row,col,row,col+1,result);
    	}
    	return 0;
    }
       
    /**
     * Two neighbours with the same lower bound hold distinct digits, so the one larger by compact
     * order must be at least one above that bound. With a shared upper bound, the smaller one must
     * be at least one below it. With both lower bounds at 3 and row,col larger, its lower bound
     * becomes 4. Equal compact values treat row,col as the smaller.
     */
    void bumpCounts(byte[][] puzzle,int row,int col,int row2,int col2){
		if(cellLower[row][col]==cellLower[row2][col2]){
			if(puzzle[row][col]>puzzle[row2][col2]){
				cellLower[row][col]++;
			}else{
				cellLower[row2][col2]++;
			}
		}
		if(cellUpper[row][col]==cellUpper[row2][col2]){
			if(puzzle[row][col]>puzzle[row2][col2]){
				cellUpper[row2][col2]--;
			}else{
				cellUpper[row][col]--;
			}
		}
    }
    
    /**
     * Use statistics to modify bounds
     */
    int updateBoundsFromNeighbors(byte[][] puzzle, int row, int col){
    	
    	stats[0] = 0;
    	stats[1] = 0;
    	stats[2] = 10;
    	stats[3] = 0;
    	stats[4] = 0;
    	stats[5] = 0;
    	
    	if(row%3>1){
    		bumpCounts(puzzle,row,col,row-1,col);
    	} 
    	if(row%3<2){
    		bumpCounts(puzzle,row,col,row+1,col);
    	}
    	if(col%3>0){
    		bumpCounts(puzzle,row,col,row,col-1);
    	}
    	if(col%3<2){
    		bumpCounts(puzzle,row,col,row,col+1);
    	}
    	return 0;
    }

}
