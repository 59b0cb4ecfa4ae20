/*
 * Object-list panel for references; unlike the loaded-instances panel it also passes a
 * ReferenceOption to the parent, and its label prefix is empty.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.analysis.references.ReferenceObject;
import com.zendeno.frontend.views.heapwalker.analysis.references.ReferenceOption;
import com.zendeno.frontend.references.ViewType;

import java.util.List;

public class ReferencesPanel extends AbstractObjectsPanel {

    public ReferencesPanel(List<ReferenceObject> objects, HeapWalkerView view, ViewType viewType, ReferenceOption option) {
        super(objects, view, viewType, option);
    }

    @Override
    protected String getLabelPrefix() {
        // An empty prefix means no localized text is put in front of the label.
        return "";
    }

    @Override
    public String getElementName() {
        return "references";
    }
}
