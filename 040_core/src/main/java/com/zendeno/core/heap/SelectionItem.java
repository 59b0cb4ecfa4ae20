package com.zendeno.core.heap;

/**
 * An item selected in the heap walker that a heap query starts from.
 */
public interface SelectionItem {
}
