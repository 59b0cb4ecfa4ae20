/*
 * BitSet that reimplements nextSetBit, cardinality and the range clear and set by testing or
 * changing one bit at a time, scanning up to size(), the allocated capacity.
 */
package app.layout;

import java.util.BitSet;

class IndexBitSet extends BitSet
{
    public IndexBitSet()
    {
        super();
    }
    
    public IndexBitSet(int size)
    {
        super(size);
    }
    
    public int nextSetBit(int i)
    {
        // Returns -1 when no bit at or after i is set.
        for (int j = i; j < size(); j++)
        {
            if (get(j))
                return j;
        }
        return -1;
    }
    
    public int cardinality()
    {
        int counter = 0;
        for (int j = 0; j < size(); j++)
        {
            if (get(j))
                counter++;
        }
        return counter;
    }
    
    public void clear(int startIndex, int endIndex)
    {
        for (int i = startIndex; i < endIndex; i++)
            clear(i);
    }
    
    public void set(int startIndex, int endIndex)
    {
        for (int i = startIndex; i < endIndex; i++)
            set(i);
    }
}
