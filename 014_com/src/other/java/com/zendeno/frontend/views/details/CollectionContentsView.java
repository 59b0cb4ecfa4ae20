/*
 * Specializes ReferenceChainPanel for collection contents, with an optional includeKeys flag. The
 * flag changes the prefix text and adds an XML attribute.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

import org.jdom2.Element;

public class CollectionContentsView extends ReferenceChainPanel {
    /**
     * Stays false unless setIncludeKeys is called; the constructor does not set it.
     */
    private boolean includeKeys;

    public CollectionContentsView(List<PathSelection> items, HeapWalkerView mainView, PathViewType viewType) {
        super(items, mainView, viewType);
    }

    @Override
    protected String getPrefix() {
        // For example, with includeKeys true the prefix is "Collection members and keys of ".
        return "Collection members " + (includeKeys ? "and keys " : "") + "of ";
    }

    public void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    @Override
    public String getElementName() {
        return "collectionContents";
    }

    @Override
    protected void addAttributes(Element element) {
        super.addAttributes(element);
        // The attribute is omitted entirely when false, rather than written as "false".
        if (includeKeys) {
            element.setAttribute("includeKeys", "true");
        }
    }
}
