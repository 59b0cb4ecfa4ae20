/*
 * Holds a count, a sort type and a flag for a Query type, all read back through getters.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.SortType;

public class SampleMessage extends Query
{

    private int count;
    private SortType sortType;
    private boolean flag;

    /**
     * Shorthand for a count of 1 with flag true: new SampleMessage(t, s) matches new
     * SampleMessage(t, 1, s, true).
     */
    public SampleMessage(int type, SortType sortType)
    {
        this(type, 1, sortType, true);
    }

    public SampleMessage(int type, int count, SortType sortType, boolean flag)
    {
        super(type);
        this.count = count;
        this.sortType = sortType;
        this.flag = flag;
    }

    public SortType getSortType()
    {
        return sortType;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public int getCount()
    {
        return count;
    }

}
