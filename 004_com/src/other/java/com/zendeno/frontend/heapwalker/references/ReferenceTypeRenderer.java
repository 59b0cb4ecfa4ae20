/*
 * Renders merged incoming reference nodes with the reference type in front. The count cell shows a
 * percentage with the incoming-objects icon. The reference cell shows the description with a
 * reference-type icon, plus a GC root icon for root sources. The target cell shows the plain
 * object count. The legend adds the count entries and a reference-type entry, and the footer adds
 * the GC root entries.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;
import com.zendeno.frontend.references.GcRootLegend;

import java.util.List;

import javax.swing.Icon;

public class ReferenceTypeRenderer extends AbstractReferenceRenderer {

    public ReferenceTypeRenderer(MergedIncomingReferences referenceView) {
        super(referenceView);
    }

    @Override
    protected long getValue(ReferenceNode node) {
        return node.getCount();
    }

    @Override
    protected void appendCountText(ReferenceNode node, StringBuilder sb) {
        appendPercentage(node.getCount(), node, sb);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(incomingObjectsIcon);
    }

    @Override
    protected void appendReferenceText(ReferenceNode node, StringBuilder sb) {
        // Only the description goes here. The object count moves to the target cell as a plain
        // number.
        appendDescription(node, sb);
    }

    @Override
    protected void addReferenceIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(referenceTypeIcon);
        // The GC root icon follows the reference-type icon in the reference cell, not in the count
        // cell as in IncomingObjectsRenderer.
        if (node.getSource().isGcRoot()) {
            icons.add(gcRootIcon);
        }
    }

    @Override
    protected void appendTargetText(ReferenceNode node, StringBuilder sb) {
        appendPlainCount(node.getReferenceInfo().getObjectCount(), sb);
    }

    @Override
    public void addLegendEntries(ModelList modelList) {
        super.addLegendEntries(modelList);

        addCountLegendEntries(modelList);

        modelList.add(TreeHelper.createEntry(referenceTypeIcon,
            FrontendMessages.getMessage("legend.reference.type"),
            FrontendMessages.getHtml("legend.reference.type.incoming",
                "To the left of this icon you see the reference type by which the "
                + "current node references the instances in the parent node, for example an instance field name.")));
    }

    @Override
    public void addFooterLegendEntries(ModelList modelList) {
        super.addFooterLegendEntries(modelList);

        GcRootLegend.addLegendEntries(modelList, true);
    }
}
