/*
 * Row-indexed visibility and selectability checks, plus whether filtering is active.
 */
package com.zendeno.frontend.pathtogc;

public interface PathNodeFilter {
    boolean isVisibleAt(int row);

    boolean isSelectableAt(int row);

    boolean isActive();
}
