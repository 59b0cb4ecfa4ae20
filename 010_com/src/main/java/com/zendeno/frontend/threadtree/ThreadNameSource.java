package com.zendeno.frontend.threadtree;

import java.util.List;

/**
 * Interface for tree nodes which know the underlying threads behind the node.
 */
public interface ThreadNameSource {
    /**
     * Returns the names of the threads the node stands for, excluding the one shown as its label.
     */
    List<String> getThreadNames();
}
