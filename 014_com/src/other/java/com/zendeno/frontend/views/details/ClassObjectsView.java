/*
 * Specializes ReferenceChainPanel for the java.lang.Class objects of the selected items. It
 * supplies the "java.lang.Class objects of " prefix and the "classObjects" element name, and
 * everything else is handled by the base panel.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class ClassObjectsView extends ReferenceChainPanel {

    public ClassObjectsView(List<PathSelection> items, HeapWalkerView mainView, PathViewType viewType) {
        super(items, mainView, viewType);
    }

    @Override
    protected String getPrefix() {
        return "java.lang.Class objects of ";
    }

    @Override
    public String getElementName() {
        return "classObjects";
    }
}
