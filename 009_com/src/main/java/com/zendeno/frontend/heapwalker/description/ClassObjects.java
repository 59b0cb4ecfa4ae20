/*
 * Describes a heap walker group of java.lang.Class objects. The ItemGroup base holds the items and
 * grouping, and this class supplies only a localized prefix and the name "classObjects".
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupItem;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupingStrategy;

import java.util.List;

public class ClassObjects extends ItemGroup {
    public ClassObjects( List<GroupItem> items, HeapWalkerView view, GroupingStrategy groupingStrategy ) {
        super( items, view, groupingStrategy);
    }

    @Override
    protected String getLabelPrefix() {
        // The prefix is the message text plus one space, so text placed after it does not run into
        // it.
        return HeapWalkerMessages.getString( "java.lang.class.objects.of.label" ) + " ";
    }

    @Override
    public String getTypeName() {
        return "classObjects";
    }
}
