/*
 * Describes a selection of loaded instances through the shared reference chain section. It
 * supplies only a localized title prefix and the XML element name used when the step is exported.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.selection.view.references.StatisticsNode;

import java.util.List;

public class LoadedInstancesDescription extends ReferenceChainSection {
    public LoadedInstancesDescription(List<SelectedNode> nodes, DescriptionContext ctx, StatisticsNode statisticsNode) {
        super(nodes, ctx, statisticsNode);
    }

    @Override
    protected String titlePrefix() {
        // The appended space separates the localized label from the text that follows it.
        return HeapWalkerMessages.getString("loaded.instances.of.label") + " ";
    }

    @Override
    public String getXmlName() {
        return "loadedInstances";
    }
}
