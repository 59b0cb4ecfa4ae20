package com.zendeno.core.data.structures;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A structure of long values whose state can be written out and read back by its constructor.
 */
public abstract class PersistentStructure {

    public abstract void writeTo(DataOutput out) throws IOException;

    public abstract IntIterator iterator();

    public abstract boolean add(long value);

    public abstract int size();
}
