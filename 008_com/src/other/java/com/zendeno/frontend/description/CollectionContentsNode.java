/*
 * Reference-chain description for the contents of collections, with an option to include keys as
 * well as members. The includeKeys flag starts false and can only be changed through
 * setIncludeKeys after construction. It affects both the prefix and the XML attributes, so it must
 * be set before either is produced.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

import org.jdom.Element;

/**
 * Node type for visualizing the contents of a collection.
 */
public class CollectionContentsNode extends ReferenceChainDescription {

    // instance fields ---------------------------------------------------------

    /**
     * Whether keys are included in addition to the collection members.
     */
    private boolean            includeKeys;

    // constructors ------------------------------------------------------------

    public CollectionContentsNode(List<ObjectNodeFactory> factories, HeapWalkerView host, ReferenceView referenceView) {
        super(factories, host, referenceView);
    }

    // associated methods ------------------------------------------------------

    @Override
    protected String getPrefix() {
        // With the flag off this gives "Collection members of "; with it on, "Collection members
        // and keys of ".
        return "Collection members " + (includeKeys ? "and keys " : "") + "of ";
    }

    public void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    // Description methods -----------------------------------------------------

    @Override
    public String getElementName() {
        return "collectionContents";
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // The attribute is written only when keys are included, so its absence means they were
        // not.
        if (includeKeys) parent.setAttribute("includeKeys", "true");
    }

}
