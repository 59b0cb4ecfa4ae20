/*
 * Describes a selection of class instances through the shared reference chain section. It supplies
 * only the localized title prefix and the XML element name used when the step is exported.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.selection.view.references.StatisticsNode;

import java.util.List;

public class InstancesDescription extends ReferenceChainSection {
    public InstancesDescription(List<SelectedNode> nodes, DescriptionContext ctx, StatisticsNode statisticsNode) {
        super(nodes, ctx, statisticsNode);
    }

    @Override
    protected String titlePrefix() {
        return HeapWalkerMessages.getString("java.lang.class.instances.of.label");
    }

    @Override
    public String getXmlName() {
        // Names the step element in the XML export.
        return "instances";
    }
}
