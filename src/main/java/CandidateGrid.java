/**
 * A cage of up to 9 cells. rows and cols hold the first n cell coordinates, and val is the sum of
 * their digits in values, where 0 counts as empty. id is written into cageMap for each added cell.
 * trialSum and trialCount track a trial placement of trialCount digits summing to trialSum.
 */
public class CandidateGrid {

    int[] rows = new int[9];
    int[] cols = new int[9];
    int trialSum, trialCount;
    int n;
    int picked;
    private int[] rowCounts = new int[9];
    private int[] colCounts = new int[9];
    private int[] boxCounts = new int[9];
    byte[][] values;
    byte[][] cageMap;
    int id;
    int val;
    // candidate digit masks indexed by [cell count][sum]
    public static short[][] sumMasks = new short[10][50];
    // candidate digit masks indexed by [cell count][cells already placed][sum]
    public static short[][][] pairMasks = new short[6][6][50];

    /**
     * Lower offset used when building pairMasks. For k of 1 and 2 it returns n - 1; each
     * further k adds 2, 3 and so on. For n 5 and k 3 it is 3 + 2 = 5.
     */
    static int minSumOffset(int n, int k) {
        int sum = n - k + 1;
        if (sum == n) {
            return sum - 1;
        }
        // n - (n - k + 1) - 1 equals k - 2, so the loop runs only for k of 3 or more. For n 5 and
        // k 4 the result is 2 + 2 + 3 = 7.
        int i = n - (n - k + 1) - 1;
        if (i <= 0) {
            return n - k + 1;
        }
        for (int j = 0; j < i; j++) {
            sum += j + 2;
        }
        return sum;
    }

    /**
     * Upper offset used when building pairMasks. For k of 1 and 2 it returns 9 * (n - 1); each
     * further k adds 8, 7 and so on. For n 5 and k 3 it is 27 + 8 = 35.
     */
    static int maxSumOffset(int n, int k) {
        int sum = (n - k + 1) * 9;
        if (k == 1) {
            return sum - 9;
        }
        int i = n - (n - k + 1) - 1;
        if (i <= 0) {
            return sum;
        }
        for (int j = 0; j < i; j++) {
            sum += 9 - (j + 1);
        }
        return sum;
    }

    static void init() {
        // Rows 0 to 8 start at -1 (all 16 bits set) for sums given no entry below. Row 9 stays 0
        // except at sum 45.
        for (int count = 0; count < 9; count++) {
            for (int v = 0; v < 50; v++) {
                sumMasks[count][v] = -1;
            }
        }
        // A one-cell cage can hold only its own sum, for sums 1 to 9.
        for (int digit = 1; digit <= 9; digit++) {
            sumMasks[1][digit] = CandidateGrid2.bitValues[digit];
            pairMasks[1][1][digit] = CandidateGrid2.bitValues[digit];
        }
        // Two distinct digits summing to 3 can only be 1 and 2. Each fixed entry below matches the
        // digits of all distinct-digit combinations for its cell count and sum; for example,
        // [2][8] comes from 1+7, 2+6 and 3+5.
        sumMasks[2][3] = CandidateGrid2.bitsOf(12);
        sumMasks[2][4] = CandidateGrid2.bitsOf(13);
        sumMasks[2][5] = CandidateGrid2.lowMasks[5];
        sumMasks[2][6] = CandidateGrid2.bitsOf(1245);
        sumMasks[2][7] = CandidateGrid2.lowMasks[7];
        sumMasks[2][8] = CandidateGrid2.bitsOf(123567);
        sumMasks[2][9] = CandidateGrid2.lowMasks[9];
        sumMasks[2][10] = CandidateGrid2.bitsOf(12346789);
        sumMasks[2][11] = CandidateGrid2.bitsOf(23456789);
        sumMasks[2][12] = CandidateGrid2.bitsOf(345789);
        sumMasks[2][13] = CandidateGrid2.bitsOf(456789);
        sumMasks[2][14] = CandidateGrid2.bitsOf(5689);
        sumMasks[2][15] = CandidateGrid2.bitsOf(6789);
        sumMasks[2][16] = CandidateGrid2.bitsOf(79);
        sumMasks[2][17] = CandidateGrid2.bitsOf(89);
        sumMasks[3][6] = CandidateGrid2.bitsOf(123);
        sumMasks[3][7] = CandidateGrid2.bitsOf(124);
        sumMasks[3][8] = CandidateGrid2.lowMasks[6];
        sumMasks[3][9] = CandidateGrid2.lowMasks[7];
        sumMasks[3][10] = CandidateGrid2.lowMasks[8];
        sumMasks[3][11] = CandidateGrid2.lowMasks[9];
        sumMasks[3][12] = CandidateGrid2.allBits;
        sumMasks[3][13] = CandidateGrid2.allBits;
        sumMasks[3][14] = CandidateGrid2.allBits;
        sumMasks[3][15] = CandidateGrid2.allBits;
        sumMasks[3][16] = CandidateGrid2.allBits;
        sumMasks[3][17] = CandidateGrid2.allBits;
        sumMasks[3][18] = CandidateGrid2.allBits;
        sumMasks[3][19] = CandidateGrid2.highMasks[1];
        sumMasks[3][20] = CandidateGrid2.highMasks[2];
        sumMasks[3][21] = CandidateGrid2.highMasks[3];
        sumMasks[3][22] = CandidateGrid2.highMasks[4];
        sumMasks[3][23] = CandidateGrid2.bitsOf(689);
        sumMasks[3][24] = CandidateGrid2.bitsOf(789);
        sumMasks[4][10] = CandidateGrid2.lowMasks[5];
        sumMasks[4][11] = CandidateGrid2.bitsOf(1235);
        sumMasks[4][12] = CandidateGrid2.lowMasks[7];
        sumMasks[4][13] = CandidateGrid2.lowMasks[8];
        sumMasks[4][14] = CandidateGrid2.lowMasks[9];
        sumMasks[4][15] = CandidateGrid2.allBits;
        sumMasks[4][16] = CandidateGrid2.allBits;
        sumMasks[4][17] = CandidateGrid2.allBits;
        sumMasks[4][18] = CandidateGrid2.allBits;
        sumMasks[4][19] = CandidateGrid2.allBits;
        sumMasks[4][20] = CandidateGrid2.allBits;
        sumMasks[4][21] = CandidateGrid2.allBits;
        sumMasks[4][22] = CandidateGrid2.allBits;
        sumMasks[4][23] = CandidateGrid2.allBits;
        sumMasks[4][24] = CandidateGrid2.allBits;
        sumMasks[4][25] = CandidateGrid2.allBits;
        sumMasks[4][26] = CandidateGrid2.highMasks[1];
        sumMasks[4][27] = CandidateGrid2.highMasks[2];
        sumMasks[4][28] = CandidateGrid2.highMasks[3];
        sumMasks[4][29] = CandidateGrid2.bitsOf(5789);
        sumMasks[4][30] = CandidateGrid2.highMasks[5];
        sumMasks[5][15] = CandidateGrid2.lowMasks[6];
        sumMasks[5][16] = CandidateGrid2.bitsOf(12346);
        sumMasks[5][17] = CandidateGrid2.lowMasks[8];
        sumMasks[5][18] = CandidateGrid2.lowMasks[9];
        sumMasks[5][19] = CandidateGrid2.allBits;
        sumMasks[5][20] = CandidateGrid2.allBits;
        sumMasks[5][21] = CandidateGrid2.allBits;
        sumMasks[5][22] = CandidateGrid2.allBits;
        sumMasks[5][23] = CandidateGrid2.allBits;
        sumMasks[5][24] = CandidateGrid2.allBits;
        sumMasks[5][25] = CandidateGrid2.allBits;
        sumMasks[5][26] = CandidateGrid2.allBits;
        sumMasks[5][27] = CandidateGrid2.allBits;
        sumMasks[5][28] = CandidateGrid2.allBits;
        sumMasks[5][29] = CandidateGrid2.allBits;
        sumMasks[5][30] = CandidateGrid2.allBits;
        sumMasks[5][31] = CandidateGrid2.allBits;
        sumMasks[5][32] = CandidateGrid2.highMasks[1];
        sumMasks[5][33] = CandidateGrid2.highMasks[2];
        sumMasks[5][34] = CandidateGrid2.bitsOf(46789);
        sumMasks[5][35] = CandidateGrid2.highMasks[4];
        // For six to nine cells, every sum from the smallest to the largest distinct-digit total
        // gets CandidateGrid2.allBits. For six cells that is 1+..+6 = 21 up to 4+..+9 = 39.
        for (int sum = 21; sum <= 39; sum++) {
            sumMasks[6][sum] = CandidateGrid2.allBits;
        }
        for (int sum = 28; sum <= 42; sum++) {
            sumMasks[7][sum] = CandidateGrid2.allBits;
        }
        for (int sum = 36; sum <= 44; sum++) {
            sumMasks[8][sum] = CandidateGrid2.allBits;
        }
        for (int sum = 45; sum <= 45; sum++) {
            sumMasks[9][sum] = CandidateGrid2.allBits;
        }
        for (int cells = 2; cells <= 5; cells++) {
            for (int placed = 1; placed <= cells; placed++) {
                // Sums run from cells to 9 * cells, at most 45 for five cells, which fits inside the 50
                // columns.
                for (int sum = cells; sum <= 9 * cells; sum++) {
                    if (placed == cells) {
                        // Once every cell is placed, the partial mask equals the full-cage mask.
                        pairMasks[cells][placed][sum] = sumMasks[cells][sum];
                    } else {
                        // Worked case: a 3-cell cage with 2 cells placed and sum 20 has
                        // maxSumOffset(3, 2) = 18, so upper is 2 and the mask becomes CandidateGrid2.highMasks[1].
                        int upper = sum - maxSumOffset(cells, placed);
                        if (upper <= 1) {
                            upper = CandidateGrid2.allBits;
                        } else {
                            // A gap above 10 stores -1 and skips the lower-bound step below.
                            if (upper > 10) {
                                pairMasks[cells][placed][sum] = -1;
                                continue;
                            }
                            if (upper > 0) {
                                upper = CandidateGrid2.highMasks[upper - 1];
                            }
                        }
                        pairMasks[cells][placed][sum] = (short) upper;
                        // Same case: minSumOffset(3, 2) = 2 gives lower 18. Since lower is at least 9,
                        // no bits are cleared. A lower below 1 overwrites the entry with -2.
                        int lower = sum - minSumOffset(cells, placed);
                        if (lower < 1) {
                            pairMasks[cells][placed][sum] = -2;
                        } else if (lower < 9) {
                            pairMasks[cells][placed][sum] = (short) (pairMasks[cells][placed][sum] & (~CandidateGrid2.highMasks[lower]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills both static tables. Until this runs they hold only zeros, so lookupMask returns 0.
     */
    public static void initialize() {
        init();
    }

    /**
     * values and cageMap are kept by reference, so writes by place show in the caller's cageMap.
     */
    public CandidateGrid(byte[][] values, byte[][] cageMap, int id) {
        this.values = values;
        this.cageMap = cageMap;
        this.id = id;
        this.n = 0;
        this.val = 0;
        this.trialCount = 0;
        for (int i = 0; i < 9; i++) {
            this.rowCounts[i] = this.colCounts[i] = this.boxCounts[i];
        }
    }

    /**
     * Adds before checking, so a false return still leaves digit and the count applied, and every
     * call needs a matching undoAdd. Fails when the running sum passes val, or when the last cell
     * is reached without hitting val exactly.
     */
    boolean tryAdd(int digit) {
        this.trialSum += digit;
        this.trialCount++;
        if (this.trialSum > this.val) {
            return false;
        }
        if (this.trialCount == this.n && this.trialSum != this.val) {
            return false;
        }
        return true;
    }

    /**
     * Exact inverse of tryAdd. Call it after every tryAdd, whether it returned true or false.
     */
    void undoAdd(int digit) {
        this.trialSum -= digit;
        this.trialCount--;
    }

    /**
     * Acts only when all n cells (n at least 2) lie in one unit, chosen as the row, column or box
     * with the most cells. A later unit type replaces an earlier one only with a strictly higher
     * count. It then adds a cell of digits next to a cage cell in the neighbouring row or column,
     * and returns false when none was added.
     */
    boolean growAlongLine(DigitSet digits) {
        int bestCount = 0;
        int bestType = 0;
        int bestIndex = 0;
        if (this.n <= 1) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (this.rowCounts[i] > bestCount) {
                bestCount = this.rowCounts[i];
                bestType = 1;
                bestIndex = i;
            }
            if (this.colCounts[i] > bestCount) {
                bestCount = this.colCounts[i];
                bestType = 2;
                bestIndex = i;
            }
        }
        for (int i = 0; i < 9; i++) {
            if (this.boxCounts[i] > bestCount) {
                bestType = 3;
                bestIndex = i;
                bestCount = this.boxCounts[i];
            }
        }
        if (bestCount != this.n) {
            return false;
        }
        for (int j = 0; j < 9; j++) {
            if (bestType == 1) {
                // digits uses 1-based cell numbers, row * 9 + col + 1, so row 2, col 4 is 23.
                if (digits.contains(((bestIndex - 1) * 9) + j + 1) && isPlaced(bestIndex, j) && place(bestIndex - 1, j)) {
                    digits.remove(((bestIndex - 1) * 9) + j + 1);
                    return true;
                } else if (digits.contains(((bestIndex + 1) * 9) + j + 1) && isPlaced(bestIndex, j) && place(bestIndex + 1, j)) {
                    digits.remove(((bestIndex + 1) * 9) + j + 1);
                    return true;
                }
            }
            if (bestType == 2) {
                if (bestIndex > 0 && digits.contains((j * 9) + bestIndex - 1 + 1) && isPlaced(j, bestIndex) && place(j, bestIndex - 1)) {
                    digits.remove((j * 9) + bestIndex - 1 + 1);
                    return true;
                } else if (bestIndex < 8 && digits.contains((j * 9) + bestIndex + 1 + 1) && isPlaced(j, bestIndex) && place(j, bestIndex + 1)) {
                    digits.remove((j * 9) + bestIndex + 1 + 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rejects a cell whose nonzero digit already occurs in the cage; empty cells never clash. Then
     * refuses a tenth cell, since rows and cols hold 9 entries.
     */
    boolean place(int i, int j) {
        for (int h = 0; h < this.n; h++) {
            if (this.values[this.rows[h]][this.cols[h]] == this.values[i][j] && this.values[i][j] != 0) {
                return false;
            }
        }
        if (this.n >= 9) {
            return false;
        }
        this.rows[this.n] = i;
        this.cols[this.n] = j;
        this.cageMap[i][j] = (byte) this.id;
        this.n++;
        this.val += this.values[i][j];
        this.rowCounts[i]++;
        this.colCounts[j]++;
        this.boxCounts[SudokuSolver.boxIndex(i, j)]++;
        // The cell set changed, so any trial sum in trialSum and trialCount is dropped.
        this.trialCount = 0;
        this.trialSum = 0;
        return true;
    }

    boolean isPlaced(int i, int j) {
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] == i && this.cols[h] == j) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mask for the cells not yet tried and the sum still to make. A 3-cell cage of sum 15 with one
     * trial digit 6 reads sumMasks[2][9]. val - trialSum must stay within 0 to 49, so call this only
     * while tryAdd has not overshot.
     */
    short lookupMask() {
        return pairMasks.length > 0 ? sumMasks[this.n - this.trialCount][this.val - this.trialSum] : 0;
    }

    /**
     * Picks a random cell and stores its position in picked. chosenCol returns that cell's
     * column, so call this first.
     */
    int chooseIndex() {
        if (this.n == 1) {
            this.picked = 0;
            return this.rows[0];
        }
        this.picked = SudokuSolver.randomBelow(this.n);
        return this.rows[this.picked];
    }

    int chosenCol() {
        return this.cols[this.picked];
    }

    /**
     * Returns the top row of the cage; topRowCol returns the rightmost column in that row. Both
     * scan the same way and must stay in step. An empty cage gives 100 here and -100 there.
     */
    int firstRow() {
        int topRow = 100;
        int topCol = -100;
        for (int i = 0; i < this.n; i++) {
            if (this.rows[i] < topRow) {
                topRow = this.rows[i];
                topCol = this.cols[i];
            }
            if (this.rows[i] == topRow && this.cols[i] > topCol) {
                topRow = this.rows[i];
                topCol = this.cols[i];
            }
        }
        return topRow;
    }

    int topRowCol() {
        int topRow = 100;
        int topCol = -100;
        for (int i = 0; i < this.n; i++) {
            if (this.rows[i] < topRow) {
                topRow = this.rows[i];
                topCol = this.cols[i];
            }
            if (this.rows[i] == topRow && this.cols[i] > topCol) {
                topRow = this.rows[i];
                topCol = this.cols[i];
            }
        }
        return topCol;
    }

    /**
     * Splits the cage at box i. Acts when the cage touches the box and one of three holds: it lies
     * wholly inside, all inside digits are known, or all outside digits are known. It then adds the
     * inside cells to digits and returns the inside cells' sum. Otherwise it returns 0 and
     * leaves digits alone. 0 is also returned when the cage misses the box.
     */
    int resolveUnit(int i, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int af = 0;
        int if2 = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (SudokuSolver.boxIndex(this.rows[h], this.cols[h]) != i) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                af += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                if2 += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        // A cage wholly inside returns val even when some of its digits are empty.
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                if (SudokuSolver.boxIndex(this.rows[h2], this.cols[h2]) == i) {
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return if2;
            }
            if (noa != 0) {
                // With val 15 and outside digits 4 and 5, the inside cells make 15 - 9 = 6.
                return this.val - af;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Same split as resolveUnit, over the boxes in eu. For each matched box it also ORs the cell's
     * position within that box into ci, so ci needs at least eu.length entries. ci changes only on
     * the path that adds cells to digits.
     */
    int resolveUnitMasked(int[] eu, short[] ci, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int af = 0;
        int if2 = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            boolean fz = false;
            for (int fr = 0; fr < eu.length; fr++) {
                if (SudokuSolver.boxIndex(this.rows[h], this.cols[h]) == eu[fr]) {
                    fz = true;
                }
            }
            if (!fz) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                af += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                if2 += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                boolean fz2 = false;
                for (int fr2 = 0; fr2 < eu.length; fr2++) {
                    if (SudokuSolver.boxIndex(this.rows[h2], this.cols[h2]) == eu[fr2]) {
                        ci[fr2] = (short) (ci[fr2] | CandidateGrid2.bitValues[SudokuSolver.boxIndexAlt(this.rows[h2], this.cols[h2]) + 1]);
                        fz2 = true;
                    }
                }
                if (fz2) {
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return if2;
            }
            if (noa != 0) {
                return this.val - af;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Sets bit col + 1 for each cell when the whole cage lies in row i, else returns 0. Cells in
     * columns 0 and 2 give bit[1] | bit[3].
     */
    short maskForRow(int i) {
        short v = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] != i) {
                return 0;
            }
            v = (short) (CandidateGrid2.bitValues[this.cols[h] + 1] | v);
        }
        return v;
    }

    /**
     * Row counterpart of resolveUnit, with the same three cases split at row i.
     */
    int resolveRow(int i, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int af = 0;
        int if2 = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] != i) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                af += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                if2 += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                if (this.rows[h2] == i) {
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return if2;
            }
            if (noa != 0) {
                return this.val - af;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Column counterpart of resolveUnit, split at column j.
     */
    int resolveColumn(int j, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int af = 0;
        int if2 = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.cols[h] != j) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                af += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                if2 += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                if (this.cols[h2] == j) {
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return if2;
            }
            if (noa != 0) {
                return this.val - af;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Band counterpart of resolveUnit: rows r0 to r0 + height - 1 count as inside. Each inside cell
     * added to digits also sets bit col + 1 of aa[row - r0].
     */
    int resolveBlock(int r0, int height, short[] aa, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int bf = 0;
        int df = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] < r0 || this.rows[h] > (r0 + height) - 1) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                df += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                bf += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                if (this.rows[h2] >= r0 && this.rows[h2] <= (r0 + height) - 1) {
                    aa[this.rows[h2] - r0] |= CandidateGrid2.bitValues[this.cols[h2] + 1];
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return bf;
            }
            if (noa != 0) {
                return this.val - df;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Band counterpart of resolveUnit over columns c0 to c0 + width - 1. Each inside cell added to
     * digits also sets bit row + 1 of aa[col - c0].
     */
    int resolveColumnRange(int c0, int width, short[] aa, DigitSet digits) {
        int oo = 1;
        int of = 0;
        int nozri = 1;
        int noa = 1;
        int bf = 0;
        int df = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.cols[h] < c0 || this.cols[h] > (c0 + width) - 1) {
                oo = 0;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    noa = 0;
                }
                df += this.values[this.rows[h]][this.cols[h]];
            } else {
                of = 1;
                if (this.values[this.rows[h]][this.cols[h]] == 0) {
                    nozri = 0;
                }
                bf += this.values[this.rows[h]][this.cols[h]];
            }
        }
        if (of == 0) {
            return 0;
        }
        if (oo != 0 || nozri != 0 || noa != 0) {
            for (int h2 = 0; h2 < this.n; h2++) {
                if (this.cols[h2] >= c0 && this.cols[h2] <= (c0 + width) - 1) {
                    aa[this.cols[h2] - c0] |= CandidateGrid2.bitValues[this.rows[h2] + 1];
                    digits.addCell(this.rows[h2], this.cols[h2]);
                }
            }
            if (oo != 0) {
                return this.val;
            }
            if (nozri != 0) {
                return bf;
            }
            if (noa != 0) {
                return this.val - df;
            }
            SudokuSolver.assertTrue(true);
            return 0;
        }
        return 0;
    }

    /**
     * Column counterpart of maskForRow, using bit row + 1.
     */
    short maskForCol(int j) {
        short v = 0;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.cols[h] != j) {
                return 0;
            }
            v = (short) (CandidateGrid2.bitValues[this.rows[h] + 1] | v);
        }
        return v;
    }

    /**
     * If the cage touches box i, adds every empty cell outside the box to digits. Returns val
     * minus the known digits outside: the sum the inside cells and those empty outside cells must
     * share. With val 20 and outside cells holding 3 and 0, it returns 17 and adds one cell.
     * Returns 0 when the cage is empty or misses the box.
     */
    short eliminateOutsideBox(int i, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (SudokuSolver.boxIndex(this.rows[h], this.cols[h]) == i) {
                fz = true;
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            if (SudokuSolver.boxIndex(this.rows[h2], this.cols[h2]) != i) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    /**
     * Counterpart of eliminateOutsideBox over the boxes listed in in.
     */
    short eliminateOthersInSet(int[] in, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            for (int fr = 0; fr < in.length; fr++) {
                if (SudokuSolver.boxIndex(this.rows[h], this.cols[h]) == in[fr]) {
                    fz = true;
                }
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            boolean fz2 = false;
            for (int fr2 = 0; fr2 < in.length; fr2++) {
                if (SudokuSolver.boxIndex(this.rows[h2], this.cols[h2]) == in[fr2]) {
                    fz2 = true;
                }
            }
            if (!fz2) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    /**
     * Counterpart of eliminateOutsideBox for row i.
     */
    short eliminateOtherRows(int i, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] == i) {
                fz = true;
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            if (this.rows[h2] != i) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    /**
     * Band counterpart of eliminateOutsideBox: rows r0 to r0 + height - 1 count as inside.
     */
    short eliminateOutsideRowRange(int r0, int height, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.rows[h] >= r0 && this.rows[h] <= (r0 + height) - 1) {
                fz = true;
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            if (this.rows[h2] < r0 || this.rows[h2] > (r0 + height) - 1) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    /**
     * Column counterpart of eliminateOutsideRowRange over columns c0 to c0 + width - 1.
     */
    short eliminateOutsideColRange(int c0, int width, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.cols[h] >= c0 && this.cols[h] <= (c0 + width) - 1) {
                fz = true;
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            if (this.cols[h2] < c0 || this.cols[h2] > (c0 + width) - 1) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    /**
     * Counterpart of eliminateOutsideBox for column i.
     */
    short eliminateOtherCols(int i, DigitSet digits) {
        short v = 0;
        boolean fz = false;
        if (this.n <= 0) {
            return 0;
        }
        for (int h = 0; h < this.n; h++) {
            if (this.cols[h] == i) {
                fz = true;
            }
        }
        if (!fz) {
            return 0;
        }
        for (int h2 = 0; h2 < this.n; h2++) {
            if (this.cols[h2] != i) {
                if (this.values[this.rows[h2]][this.cols[h2]] == 0) {
                    digits.add((this.rows[h2] * 9) + this.cols[h2] + 1);
                } else {
                    v += this.values[this.rows[h2]][this.cols[h2]];
                }
            }
        }
        return (short) (this.val - v);
    }

    void printState() {
        System.out.println(this.id + " : val ==" + this.val + " ( n == " + this.n + ") ");
    }

    void debugPrint() {
        printState();
        System.out.println("trialSum == " + this.trialSum + "  trialCount = " + this.trialCount);
        CandidateGrid2.printMask(lookupMask());
    }

    /**
     * Shares values and cageMap with s and copies only the first s.n coordinates. The trial sum
     * restarts; rowCounts, colCounts, boxCounts and picked are left as they were.
     */
    void copyFrom(CandidateGrid s) {
        this.values = s.values;
        this.cageMap = s.cageMap;
        this.id = s.id;
        this.n = s.n;
        this.val = s.val;
        for (int i = 0; i < this.n; i++) {
            this.rows[i] = s.rows[i];
            this.cols[i] = s.cols[i];
        }
        this.trialSum = 0;
        this.trialCount = 0;
    }
}
