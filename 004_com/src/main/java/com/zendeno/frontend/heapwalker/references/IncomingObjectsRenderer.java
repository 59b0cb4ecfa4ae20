/*
 * Renders incoming-object nodes. The count cell shows a percentage beside the incoming-objects
 * icon, plus a GC root icon for root sources. The reference cell shows the object count and a
 * description. The legend adds the shared count entries and a GC root entry that joins the general
 * GC root text with a hint about the reference-holders action. The footer adds the GC root entries
 * from GcRootLegend.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;
import com.zendeno.frontend.references.GcRootLegend;

import java.util.List;

import javax.swing.Icon;

public class IncomingObjectsRenderer extends ReferenceRendererBase {
    public IncomingObjectsRenderer(ReferenceView referenceView) {
        super(referenceView);
    }

    @Override
    protected long getValue(ReferenceNode node) {
        // Returns the raw count that the count cell shows as a percentage.
        return node.getCount();
    }

    @Override
    protected void appendCountText(ReferenceNode node, StringBuilder sb) {
        appendPercentage(node.getCount(), node, sb);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(incomingObjectsIcon);
        if (node.getSource().isGcRoot()) {
            icons.add(gcRootIcon);
        }
    }

    @Override
    protected void appendReferenceText(ReferenceNode node, StringBuilder sb) {
        appendObjectCount(node.getReferenceInfo().getObjectCount(), node, sb);
        appendDescription(node, sb);
    }

    @Override
    public void addLegendEntries(ModelList modelList) {
        super.addLegendEntries(modelList);

        addCountLegendEntries(modelList);

        // A blank double line break separates the general GC root text from the hint specific to
        // the incoming view.
        modelList.add(TreeHelper.createEntry(gcRootIcon,
            FrontendMessages.getMessage("legend.gc.root"),
            GcRootLegend.GC_ROOT_LEGEND
                + SwingUtils.doubleLineBreak()
                + FrontendMessages.getHtml("legend.gc.root.incoming",
                    "You can use the \"Use reference holders\" selection action to select the objects that are associated with this root.")));
    }

    @Override
    public void addFooterLegendEntries(ModelList modelList) {
        super.addFooterLegendEntries(modelList);

        GcRootLegend.addLegendEntries(modelList, true);
    }
}
