package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.SortType;

import java.io.IOException;

/**
 * Asks for a page of count items of the set at the index, in the given sort order. The first
 * request of a listing (re)sorts the set and starts at its first item; later ones continue where
 * the previous page ended.
 */
public class HeapItemDataRequest extends DataSetRequest {
    private SortType sorting;
    private boolean ascending;
    private int count;

    public HeapItemDataRequest(int setIndex, SortType sorting, boolean ascending, int count) {
        super(setIndex);
        this.sorting = sorting;
        this.ascending = ascending;
        this.count = count;
    }

    public SortType getSorting() {
        return sorting;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        sorting = SortType.values()[in.readInt()];
        ascending = in.readBoolean();
        count = in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(sorting.ordinal());
        out.writeBoolean(ascending);
        out.writeInt(count);
    }
}
