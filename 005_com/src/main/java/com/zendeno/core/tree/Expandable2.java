package com.zendeno.core.tree;

/**
 * A call tree node that is shown by a name of its own instead of a method, such as a probe node
 * or a named diff node.
 */
public interface Expandable2 {

    String getName();
}
