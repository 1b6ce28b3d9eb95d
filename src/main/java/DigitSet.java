/**
 * Keeps a set of the numbers 1 to size as a boolean array in which entry k stands for k + 1. add
 * and remove keep count in step with the array, so getCount and isEmpty need no scan. The cell
 * helpers map row r and column c to r*9 + c + 1, so a set of size 81 can track grid cells.
 * randomDigit picks a member by scanning from a random start and wrapping round.
 */
public class DigitSet
{
    private boolean[] present;
    private byte size;
    private byte count;

    DigitSet(int setSize)
    {
        size=(byte)setSize;
        present=new boolean[setSize];
    }

    DigitSet(DigitSet source)
    {
        size=source.size;
        present=new boolean[size];
        count=source.count;
        for(byte i=0;i<size;i++)
        {
            present[i]=source.present[i];
        }
    }

    /**
     * Copies only this set's own size entries, so source must be at least as large as this set.
     */
    public void copyFrom(DigitSet source)
    {
        count=source.count;
        for(byte i=0;i<size;i++)
        {
            present[i]=source.present[i];
        }
    }

    void fill(boolean isFull)
    {
        for(byte i=0;i<size;i++)
        {
            present[i]=isFull;
        }
        if(isFull)
        {
            count=size;
        }
        else count=0;
    }

    byte getCount()
    {
        return count;
    }
    boolean isEmpty()
    {
        if(count==0) return true;
        return false;
    }

    byte randomDigit()
    {
        byte i;
        int offset;
        if (count == 0) {
            return -1;
        }
        offset = SudokuSolver.randomBelow(size);
        i = (byte)offset;
        while (i < size)
        {if (present[i]) {
                return (byte)(i + 1);
            }
            i++;
        }
        i = 0;
        while (i < offset)
        {
            if (present[i]) {
                return (byte)(i + 1);
            }
            i++;
        }
        return (-1);
    }

    boolean contains(int digit)
    {
        if(digit-1 <0 ||digit-1 >=size)
        {
            return false;
        }
        return present[digit-1];
    }

	boolean containsCell(int r, int c)
	{
		int index = r*9+c+1;
		return contains(index);
	}

	boolean removeCell(int r, int c)
	{
		int index = r*9+c+1;
		return remove(index);
	}
	
    /**
     * An index out of range or a number that is absent returns false and leaves count unchanged.
     */
    boolean remove(int index)
    {
        if(index>0&&index<=size)
        {
            if(present[index-1])
            {
                count--;
                present[index-1]=false;
                return true;
            }
        }
        return false;
    }

	void addCell(int r, int c)
	{
		int index = r*9+c+1;
		add(index);
	}
	
    void add(int index)
    {
        if(index>0&&index<=size)
        {
	        if(!present[index-1])
	        {
                count++;
                present[index-1]=true;
	        }
        }
    }

    /**
     * Unlike contains, this has no range check: digit must lie between 1 and size.
     */
    boolean hasDigit(byte digit)
    {
        return present[digit-1];
    }
}
