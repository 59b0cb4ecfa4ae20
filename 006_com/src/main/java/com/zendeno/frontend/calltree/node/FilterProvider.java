package com.zendeno.frontend.calltree.node;

import com.zendeno.frontend.calltree.filter.NodeFilter;

/**
 * Supplies the node filter that selects calls matching a row.
 */
public interface FilterProvider {
    NodeFilter getFilter();
}
