/*
 * Declares allIterator, which FileIntCollection implements to include values still buffered in
 * memory.
 */
package com.zendeno.core.util.filecollection;

import it.unimi.dsi.fastutil.ints.IntIterator;

public interface IntIterable {
    IntIterator allIterator();
}
