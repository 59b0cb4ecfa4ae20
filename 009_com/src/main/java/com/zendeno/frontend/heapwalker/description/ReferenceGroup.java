/*
 * Describes a group of references. Unlike the other ItemGroup subclasses, it also passes a
 * ReferenceKind to the base and uses an empty label prefix.
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupItem;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupingStrategy;
import com.zendeno.frontend.sections.heapwalker.views.objects.ReferenceKind;

import java.util.List;

public class ReferenceGroup extends ItemGroup {
    public ReferenceGroup( List<GroupItem> items, HeapWalkerView view, GroupingStrategy groupingStrategy, ReferenceKind referenceKind ) {
        // Uses the four-argument base constructor, which also takes the reference kind.
        super( items, view, groupingStrategy, referenceKind );
    }

    @Override
    protected String getLabelPrefix() {
        // An empty prefix means the base class label gets nothing placed in front of it.
        return "";
    }


    @Override
    public String getTypeName() {
        return "references";
    }
}
