/*
 * Row type that lets items through by zero or non-zero count.
 */
package com.zendeno.frontend.timeline.sorting;

import com.zendeno.frontend.d.display.RowType;

public interface FilterCriterion extends RowType {
    boolean acceptsZeroCount();
    boolean acceptsNonZeroCount();
}
