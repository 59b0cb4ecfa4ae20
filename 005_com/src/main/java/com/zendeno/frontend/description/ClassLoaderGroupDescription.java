/*
 * Describes a selection step over class loader groups. All listing and export come from the
 * reference chain superclass; this class only adds a localized title prefix and the XML element
 * name.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.selection.view.references.StatisticsNode;

import java.util.List;

public class ClassLoaderGroupDescription extends ReferenceChainSection {
    public ClassLoaderGroupDescription(List<SelectedNode> nodes, DescriptionContext ctx, StatisticsNode statisticsNode) {
        super(nodes, ctx, statisticsNode);
    }

    @Override
    protected String titlePrefix() {
        // The appended space keeps the localized label apart from the text that follows the prefix
        // in the title.
        return HeapWalkerMessages.getString("class.loader.instance.of.label") + " ";
    }

    @Override
    public String getXmlName() {
        return "classLoaderGroup";
    }
}
