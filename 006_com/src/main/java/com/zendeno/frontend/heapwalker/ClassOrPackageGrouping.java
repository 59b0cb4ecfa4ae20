/*
 * Holds heap class items together with the grouping kind used to show them. A PACKAGE grouping is
 * kept only when every item is a HeapItemGroup; any other kind is stored as given.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemGroup;

public class ClassOrPackageGrouping extends GroupingBase {

    public HeapItemClass[] items;

    final HeapWalkerView view3;

    public ClassOrPackageGrouping(HeapWalkerView view, GroupingType kind, HeapItemClass[] items) {
        super(view, kind);
        view3 = view;
        // Example: for items [group, class] the loop stops at index 1 and the kind becomes CLASS.
        // An empty array leaves PACKAGE in place.
        if (kind == GroupingType.PACKAGE) {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0, length = items.length; i < length; ++i) {
                if (!(items[i] instanceof HeapItemGroup)) {
                    this.kind = GroupingType.CLASS;
                    break;
                }
            }
        }

        this.items = items;
    }
}
