/*
 * Describes a heap walker group of class loader instances. The items, view and grouping strategy
 * go to the ItemGroup base unchanged, and this class supplies only a localized label prefix and
 * the name "classLoaderGroup".
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupItem;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupingStrategy;

import java.util.List;

public class ClassLoaderInstances extends ItemGroup {
    public ClassLoaderInstances( List<GroupItem> items, HeapWalkerView view, GroupingStrategy groupingStrategy ) {
        super( items, view, groupingStrategy);
    }

    @Override
    protected String getLabelPrefix() {
        // The appended space keeps the localized prefix apart from any text placed after it.
        return HeapWalkerMessages.getString( "class.loader.instance.of.label" ) + " ";
    }

    @Override
    public String getTypeName() {
        return "classLoaderGroup";
    }
}
