/*
 * Common holder for a heap walker view and a grouping kind. The kind is public and mutable, so a
 * subclass such as ClassOrPackageGrouping can change it after construction.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.command.GroupingType;

public class GroupingBase {

    final HeapWalkerView view;
    public GroupingType kind;

    public GroupingBase(HeapWalkerView view, GroupingType kind) {
        this.view = view;
        this.kind = kind;
    }
}
