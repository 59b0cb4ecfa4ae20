/*
 * Sets up the identities panel for packages: it picks localized labels for one or several packages
 * and gives the XML element name and item type. The classObjects flag, handed to the parent,
 * switches each label between the package-class-object wording and the plain package wording.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.events.HeapIdentity;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class PackagesPanel extends AbstractIdentitiesPanel {

    public PackagesPanel(HeapIdentity[] identity, boolean classObjects, HeapWalkerView view) {
        super(identity, classObjects, view);
    }

    @Override
    protected String getMultipleLabel() {
        return isClassObjects() ? FrontendMessages.getMessage("multiple.package.class.objects.label") : FrontendMessages
                .getMessage("multiple.packages.label");
    }

    @Override
    protected String getSingleLabel() {
        return isClassObjects() ? FrontendMessages.getMessage("package.class.object.label") : FrontendMessages
                .getMessage("package.label");
    }

    @Override
    public String getElementName() {
        return "packages";
    }

    @Override
    protected String getItemType() {
        return "package";
    }
}
