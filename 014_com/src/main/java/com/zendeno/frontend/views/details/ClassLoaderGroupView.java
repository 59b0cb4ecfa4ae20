/*
 * Specializes ReferenceChainPanel for class loader instances by supplying the "Class loader
 * instance of " prefix and the "classLoaderGroup" element name. Items and view type are passed
 * straight to the base panel.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class ClassLoaderGroupView extends ReferenceChainPanel {
    public ClassLoaderGroupView(List<PathSelection> items, HeapWalkerView mainView, PathViewType viewType) {
        super(items, mainView, viewType);
    }

    @Override
    protected String getPrefix() {
        return "Class loader instance of ";
    }

    @Override
    public String getElementName() {
        return "classLoaderGroup";
    }
}
