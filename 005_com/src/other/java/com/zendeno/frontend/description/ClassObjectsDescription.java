/*
 * Describes a selection step over java.lang.Class objects through the shared reference chain
 * section. It supplies only a localized title prefix and the XML element name used on export.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.selection.view.references.StatisticsNode;

import java.util.List;

public class ClassObjectsDescription extends ReferenceChainSection {
    public ClassObjectsDescription(List<SelectedNode> nodes, DescriptionContext ctx, StatisticsNode statisticsNode) {
        super(nodes, ctx, statisticsNode);
    }

    @Override
    protected String titlePrefix() {
        // The trailing space separates the localized label from the text that follows the prefix.
        return HeapWalkerMessages.getString("java.lang.class.objects.of.label") + " ";
    }

    @Override
    public String getXmlName() {
        return "classObjects";
    }
}
