package com.zendeno.core.util.intsets;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;

/**
 * Base of the int collections: membership, adding, iteration and size.
 */
public abstract class IntCollection {

    public abstract boolean contains(int index);

    public abstract void add(int index);

    public abstract IntIterator intIterator();

    public abstract int size();

    public abstract Iterator<Integer> iterator();
}
