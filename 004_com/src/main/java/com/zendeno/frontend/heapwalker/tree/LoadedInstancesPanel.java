/*
 * Sets up the shared object-list panel for loaded instances: it passes objects, view and view type
 * straight to the parent and supplies a localized label prefix, ending in a space, and the XML
 * element name.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.analysis.references.ReferenceObject;
import com.zendeno.frontend.references.ViewType;

import java.util.List;

public class LoadedInstancesPanel extends AbstractObjectsPanel {

    public LoadedInstancesPanel(List<ReferenceObject> objects, HeapWalkerView view, ViewType viewType) {
        super(objects, view, viewType);
    }

    @Override
    protected String getLabelPrefix() {
        return FrontendMessages.getMessage("loaded.instances.of.label") + " ";
    }

    @Override
    public String getElementName() {
        return "loadedInstances";
    }
}
