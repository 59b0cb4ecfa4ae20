/*
 * Describes a selection of collection contents through the shared reference chain section. An
 * optional keys flag, set after construction, switches the title prefix and adds an includeKeys
 * attribute to the exported statistics.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.selection.view.references.StatisticsNode;

import java.util.List;

import org.jdom2.Element;

public class CollectionContentsDescription extends ReferenceChainSection {
    /**
     * Defaults to false; only setIncludeKeys changes it.
     */
    private boolean includeKeys;

    public CollectionContentsDescription(List<SelectedNode> nodes, DescriptionContext ctx, StatisticsNode statisticsNode) {
        super(nodes, ctx, statisticsNode);
    }

    @Override
    protected String titlePrefix() {
        String prefixKey = includeKeys ?
                HeapWalkerMessages.getString("collection.members.and.keys.of.label") :
                HeapWalkerMessages.getString("collection.members.of.label");
        return prefixKey + " ";
    }

    /**
     * Call before the title or statistics are produced; both read this flag when they run.
     */
    public void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    @Override
    public String getXmlName() {
        return "collectionContents";
    }

    @Override
    protected void fillStatistics(Element parent) {
        super.fillStatistics(parent);
        // The attribute is written only when true, so its absence means members without keys.
        if (includeKeys) parent.setAttribute("includeKeys", "true");
    }
}
