/*
 * Describes a heap walker group of loaded instances. ItemGroup handles the items and grouping, and
 * this class only gives a localized prefix and the name "loadedInstances".
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupItem;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupingStrategy;

import java.util.List;

public class LoadedInstances extends ItemGroup {
    public LoadedInstances( List<GroupItem> items, HeapWalkerView view, GroupingStrategy groupingStrategy ) {
        super( items, view, groupingStrategy);
    }

    @Override
    protected String getLabelPrefix() {
        // The trailing space keeps the localized message apart from any text that follows it.
        return HeapWalkerMessages.getString( "loaded.instances.of.label" ) + " ";
    }

    @Override
    public String getTypeName() {
        return "loadedInstances";
    }
}
