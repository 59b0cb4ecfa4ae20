/*
 * Holds a mutable child index that compares by value. A sorted list of these can be
 * binary-searched, and the entries after an insertion point can be shifted in place.
 */
package com.zendeno.frontend.heapwalker.references3;

class IndexCounter implements Comparable
{
    private int index;

    IndexCounter(int idx)
    {
        index = idx;
    }

    public int getIndex()
    {
        return index;
    }

    public void increment()
    {
        index++;
    }

    public int compareIndex(IndexCounter other)
    {
        return index - other.index;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj.getClass() == getClass())
        {
            return index == ((IndexCounter)obj).index;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return String.valueOf(index);
    }

    @Override
    public int compareTo(Object o)
    {
        // The argument is cast, so only IndexCounter instances may be compared; anything else
        // throws ClassCastException.
        return compareIndex((IndexCounter)o);
    }
}
