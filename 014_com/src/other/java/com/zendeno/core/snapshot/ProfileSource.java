/*
 * Combines symbol, heap object and class data access with a summary filter level.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.FilterLevel;

public interface ProfileSource extends SymbolResolver, HeapObjectSource, ClassDataSource {
    FilterLevel getSummary();
}
