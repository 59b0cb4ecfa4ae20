/*
 * Holds a call-tree header node, a count and a context for subclasses. read fills the header's
 * children only when the leading byte is 1, and reads the count in either case. Subclasses call it
 * before reading their own fields.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.Context;
import com.zendeno.core.heap2.CallTreeNode2;

import java.io.IOException;

/**
 * Base class for readable profiler data.
 */
public abstract class BaseData extends ProfilingData {

    private CallTreeNode2 header = new CallTreeNode2(0L, (short) 0);

    private int count;

    protected final Context context;


    /**
     * Chains through the no-argument constructor so a new Context is created, then replaces the
     * default header with the given root.
     */
    protected BaseData(CallTreeNode2 callContextRoot) {
        this();
        header = callContextRoot;
    }


    protected BaseData() {
        this(new Context());
    }


    protected BaseData(Context context) {
        this.context = context;
    }


    public CallTreeNode2 getHeader() {
        return header;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        if (dataReader.readByte() == 1) { // header follows
            header.readChildren(dataReader, null);
        }
        count = dataReader.readInt();
    }


    public Context getContext() {
        return context;
    }


    public int getCount() {
        return count;
    }
}
