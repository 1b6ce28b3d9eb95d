/**
 * Holds a 9 by 9 grid of Sudoku candidate sets, one short per cell, in which bit d-1 marks digit d
 * as still possible, so 511 means all nine digits are possible. Shared static tables are filled
 * once by init. They turn a mask into its candidate count and give, for each digit, the masks of
 * the smaller and the larger digits. Instance methods read and edit single cells through
 * bitValues, pick a candidate in order or from a random starting digit taken from SudokuSolver,
 * and copy, compare or print whole grids.
 */
public class CandidateGrid2
{
    static short allBits = 511; // All 9 bits (0-8) are on
    /**
     * Indexed by digit, not by bit: entry d is 1 << (d-1) and entry 0 is 0, so the add, remove,
     * toggle and has methods given digit 0 change or find nothing.
     */
    static short[] bitValues = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256};
    /**
     * Sized 512 so that every 9-bit mask is an index, but it holds zeros until buildTables runs,
     * so countCandidates and printMask need init first.
     */
    static short[] bitCounts = new short[allBits + 1];
    /**
     * After buildTables, lowMasks[d] holds the bits of digits 1 to d-1 and highMasks[d] those of
     * digits d+1 to 9; for d = 4 these are 7 and 496.
     */
    static short[] lowMasks = new short[10];
    static short[] highMasks = new short[10];
    short[][] cells = new short[9][9];

    void clear()
    {
        int row;
        int col;
        for (row = 0; row < 9; row++)
        {for (col = 0; col < 9; col++) cells[row][col] = 0;
        }
    }

    /**
     * Reads each decimal digit of the number as a candidate digit, so 359 gives 4 + 16 + 256 =
     * 276; a zero digit adds nothing, and an argument of 0 or less gives an empty mask.
     */
    static short bitsOf(int digits)
    {
        int rest;
        short mask;
        mask = 0;
        rest = digits;
        while (rest > 0)
        {
            mask |= bitValues[rest % 10];
            rest /= 10;
        }
        return mask;
    }

    /**
     * n counts from zero, so a cell holding 2, 5 and 8 returns 8 for n = 2 and returns -1 for n =
     * 3 or more.
     */
    int nthCandidate(int row, int col, int n)
    {
        int seen;
        short digit;
        seen = 0;
        digit = 1;
        while (digit <= 9)
        {
            if (hasCandidate(row, col, digit))
            {
                if (seen == n) {
                    return digit;
                }
                seen++;
            }
            digit++;
        }
        return -1;
    }

    static void buildTables()
    {
        int candidates;
        int lowBit;
        int highBit;
        int digit;
        // Counts the set bits by shifting each mask right; entry 0 is never written and stays 0.
        candidates = 1;
        while (candidates <= allBits)
        {
            int rem = candidates;
            int ones = 0;
            while (rem != 0)
            {
                if ((rem & 1) != 0) {
                    ones += 1;
                }
                rem >>= 1;
            }
            bitCounts[candidates] = ((short) ones);
            candidates++;
        }
        digit = 0;
        while (digit <= 9)
        {
            lowMasks[digit] = 0;
            highMasks[digit] = 0;
            lowBit = 0;
            // Stopping below digit - 1 leaves out the digit's own bit, which is bit digit - 1.
            while (lowBit < digit - 1)
            {
                lowMasks[digit] |= (1 << lowBit);
                lowBit++;
            }
            // Starting at bit digit also skips the digit's own bit; for digit 0 this sets all nine
            // bits.
            highBit = digit;
            while (highBit < 9)
            {
                highMasks[digit] |= (1 << highBit);
                highBit++;
            }
            digit++;
        }
    }

    static void init()
    {
        buildTables();
    }

    /**
     * Prints the count, the candidate digits and the raw mask, for example 2 : 1 9 :: 257.
     */
    void printCell(int row, int col)
    {
        int digit;
        short bit;
        bit = 1;
        System.out.print(countCandidates(row, col) + " : ");
        for (digit = 0; digit < 9; digit++)
        {
            if ((cells[row][col] & bit) != 0) {
                System.out.print((digit + 1) + " ");
            }
            bit <<= 1;
        }
        System.out.println(" :: " + cells[row][col]);
    }

    static void printMask(short mask)
    {
        int digit;
        short bit;
        bit = 1;
        if (mask == -1) {
            return;
        }
        System.out.print(bitCounts[mask] + " : ");
        for (digit = 0; digit < 9; digit++)
        {
            if ((mask & bit) != 0) {
                System.out.print((digit + 1) + " ");
            }
            bit <<= 1;
        }
        System.out.println();
    }

    void addCandidate(int row, int col, int digit)
    {
        cells[row][col] |= bitValues[digit];
    }

    void setAll(int row, int col)
    {
        cells[row][col] = allBits;
    }

    void removeCandidate(int row, int col, int digit)
    {
        cells[row][col] &= ~bitValues[digit];
    }

    void toggleCandidate(int row, int col, int digit)
    {
        if (hasCandidate(row, col, digit)) {
            cells[row][col] &= ~bitValues[digit];
        }
        else {
            cells[row][col] |= bitValues[digit];
        }
    }

    boolean hasCandidate(int row, int col, int digit)
    {
        return (cells[row][col] & bitValues[digit]) != 0;
    }

    static boolean hasBit(short mask, int digit)
    {
        return (mask & bitValues[digit]) != 0;
    }

    int countCandidates(int row, int col)
    {
        return bitCounts[cells[row][col]];
    }

    /**
     * Starts at digit offset + 1, scans up to 9, then wraps round to digits 1 through offset, and
     * returns the first candidate it meets, or -1 for an empty cell. For mask 66 (digits 2 and 7),
     * offset 4 finds 7, and offset 7 wraps round and finds 2.
     */
    int randomCandidate(int row, int col)
    {
        short bit;
        int offset;
        int digit;
        offset = SudokuSolver.randomBelow(9);
        bit = bitValues[offset + 1];
        digit = offset;
        while (digit < 9)
        {
            if ((cells[row][col] & bit) != 0) {
                return digit + 1;
            }
            bit <<= 1;
            digit++;
        }
        bit = 1;
        digit = 0;
        while (digit < offset)
        {
            if ((cells[row][col] & bit) != 0) {
                return digit + 1;
            }
            bit <<= 1;
            digit++;
        }
        return -1;
    }

    /**
     * Same rotating scan as randomCandidate, over a mask supplied by the caller.
     */
    int randomBitFrom(short mask)
    {
        short bit;
        int offset;
        int digit;
        // offset + 1 indexes bitValues, so the offset has to lie in 0 to 8 for the lookup to stay
        // in range.
        offset = SudokuSolver.randomBelow(9);
        bit = bitValues[offset + 1];
        digit = offset;
        while (digit < 9)
        {
            if ((mask & bit) != 0) {
                return digit + 1;
            }
            bit <<= 1;
            digit++;
        }
        bit = 1;
        digit = 0;
        while (digit < offset)
        {
            if ((mask & bit) != 0) {
                return digit + 1;
            }
            bit <<= 1;
            digit++;
        }
        return -1;
    }

    int lowestCandidate(int row, int col)
    {
        short bit;
        int digit;
        bit = bitValues[1]; // the bit of digit 1
        digit = 0;
        while (digit < 9)
        {
            if ((cells[row][col] & bit) != 0) {
                return digit + 1;
            }
            bit <<= 1;
            digit++;
        }
        return -1;
    }

    /**
     * Copies the primitive masks cell by cell, so later edits to either grid do not change the
     * other.
     */
    void copyFrom(CandidateGrid2 other)
    {
        int row;
        int col;
        for (row = 0; row < 9; row++)
        {for (col = 0; col < 9; col++) cells[row][col] = other.cells[row][col];
        }
    }

    void printAll()
    {
        int row;
        int col;
        for (row = 0; row < 9; row++)
        {for (col = 0; col < 9; col++) printCell(row, col);
        }
    }

    boolean sameAs(CandidateGrid2 other)
    {
        int row;
        int col;
        for (row = 0; row < 9; row++)
        {for (col = 0; col < 9; col++)
        {
            if (cells[row][col] != other.cells[row][col]) {
                return false;

            }
        }}
        return true;
    }
}
