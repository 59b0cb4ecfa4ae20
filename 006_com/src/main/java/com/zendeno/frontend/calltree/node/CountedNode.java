package com.zendeno.frontend.calltree.node;

/**
 * Supplies a count that AbstractCallRow shows in column 1 in place of the child count.
 */
public interface CountedNode {
    int getCount();
}
