/*
 * Specializes ReferenceChainPanel for instances of java.lang.Class objects, supplying the prefix
 * text and the "instances" element name. Items and view type go straight to the base panel.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class ClassInstancesView extends ReferenceChainPanel {
    public ClassInstancesView(List<PathSelection> items, HeapWalkerView mainView, PathViewType viewType) {
        super(items, mainView, viewType);
    }

    @Override
    protected String getPrefix() {
        // Unlike the sibling views, this prefix is a complete phrase and does not end in "of ".
        return "instances of java.lang.Class objects";
    }

    @Override
    public String getElementName() {
        return "instances";
    }
}
