/*
 * Renders the nodes that ReferencesCellRenderer assigns to it in roots-to-objects mode. The count
 * cell shows a percentage beside the current direction's icon. The reference cell shows the object
 * count and description beside the dominating icon. The target cell shows fixed text.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.List;

import javax.swing.Icon;

public class RootReferencesRenderer extends AbstractReferenceRenderer {

    public RootReferencesRenderer(MergedDominatingReferences referenceView) {
        super(referenceView);
    }

    protected MergedDominatingReferences getDominatorView() {
        return (MergedDominatingReferences) super.getView();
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
        icons.add(getDominatorView().getDirection().getIcon());
    }

    @Override
    protected void appendReferenceText(ReferenceNode node, StringBuilder sb) {
        appendObjectCount(node.getReferenceInfo().getObjectCount(), node, sb);
        appendDescription(node, sb);
    }

    @Override
    protected void addReferenceIcons(ReferenceNode node, List<Icon> icons) {
        icons.add(DominatingReferencesRenderer.dominatingIcon);
    }

    @Override
    protected void appendTargetText(ReferenceNode node, StringBuilder sb) {
        // Every node gets the same literal text, which is not looked up in the message bundle.
        sb.append("GC root");
    }

    @Override
    protected ReferenceView getView() {
        return getDominatorView();
    }
}
