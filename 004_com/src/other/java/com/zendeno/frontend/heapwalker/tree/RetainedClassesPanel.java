/*
 * Sets up the retained panel for classes: it gives localized labels for one or several classes,
 * plus the XML element name and item type. The element name is the general "retainedItems", while
 * the item type is "classes".
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.events.HeapIdentity;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class RetainedClassesPanel extends AbstractRetainedPanel {

    public RetainedClassesPanel(HeapIdentity[] identity, HeapWalkerView view) {
        super(identity, view);
    }

    @Override
    protected String getMultipleLabel() {
        return FrontendMessages.getMessage("retained.objects.by.multiple.classes.label");
    }

    @Override
    protected String getSingleLabel() {
        return FrontendMessages.getMessage("retained.objects.by.classes.label");
    }

    @Override
    protected String getElementName() {
        return "retainedItems";
    }

    @Override
    protected String getItemType() {
        return "classes";
    }
}
