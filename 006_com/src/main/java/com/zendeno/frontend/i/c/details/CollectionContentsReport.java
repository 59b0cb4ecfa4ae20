/*
 * Presents the members of selected collections as a ReferenceSection, optionally together with
 * their keys. The includeKeys flag starts false and changes only through setIncludeKeys, so it
 * must be set before the title or XML is produced, since both read it.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

import org.jdom2.Element;

public class CollectionContentsReport extends ReferenceSection {

    private boolean includeKeys;

    public CollectionContentsReport(List selections, HeapWalkerView walker,
                                    ReferenceView reference) {
        super(selections, walker, reference);
    }

    @Override
    protected String getTitlePrefix() {
        // With keys the prefix reads "Collection members and keys of ", otherwise "Collection
        // members of ".
        return "Collection members " + (includeKeys ? "and keys " : "") + "of ";
    }

    public void setIncludeKeys(boolean b) {
        includeKeys = b;
    }

    @Override
    public String getXmlName() {
        return "collectionContents";
    }

    @Override
    protected void addXmlAttributes(Element e) {
        super.addXmlAttributes(e);
        // When false, the attribute is left out entirely rather than written as "false".
        if (includeKeys)
            e.setAttribute("includeKeys", "true");
    }
}
