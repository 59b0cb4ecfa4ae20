/*
 * Renders rows of a reference tree as several side-by-side labels (a name, an icon and a
 * description), whose positions a subclass picks through the three index methods. For each
 * ReferenceNode row, updateNode fills the shared texts array and sets the icon label, and the base
 * multi-label renderer then draws that array. Rows that are TreeNodeBase or ObjectView values skip
 * this and go to dedicated renderers created once in the constructor.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.MultiLabelTreeCellRenderer;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.Label;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.tree.objects.CutoffCellRenderer;
import com.zendeno.frontend.heapwalker.graph.path.ObjectView;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;

public abstract class AbstractReferenceRenderer extends MultiLabelTreeCellRenderer {

    private static final Icon outgoingSingleIcon = FrontendUtil.loadImage("outgoing_single_16.png");
    private static final Icon outgoingEquivalentAncestorIcon = FrontendUtil.loadImage("outgoing_single_equivalent_ancestor_16.png");
    private static final Icon outgoingDominantIcon = FrontendUtil.loadImage("outgoing_single_dominant_16.png");

    private HeapWalkerView session;
    private ReferenceViewContext context;
    /**
     * One entry per label, sized by count and reused across rows, so a value that is not a
     * ReferenceNode is drawn with whatever the last ReferenceNode wrote here.
     */
    private String[] texts;

    CutoffCellRenderer stringRenderer;
    private ValueRenderer valueRenderer;

    protected AbstractReferenceRenderer(HeapWalkerView session, ReferenceViewContext context, int count) {
        super(count);
        this.session = session;
        this.context = context;
        this.texts = new String[count];

        this.stringRenderer = new CutoffCellRenderer();
        this.valueRenderer = new ValueRenderer(session, context);

        // The icon label carries only an icon, and the tree's own open, closed and leaf icons are
        // cleared, so the per-row icon set in updateIcon is the only one shown.
        getLabels()[getIconIndex()].setText("");
        setLeafIcon((Icon) null);
        setOpenIcon((Icon) null);
        setClosedIcon((Icon) null);

        addHierarchyListener(new RendererHierarchyListener(this));
    }

    protected abstract int getNameIndex();

    protected abstract int getIconIndex();

    protected abstract int getDescriptionIndex();

    protected abstract boolean isReversed();

    public HeapWalkerView getOwner() {
        return session;
    }

    @Override
    public JLabel getLabelComponent() {
        return getLabels()[getDescriptionIndex()];
    }

    protected String[] getTexts() {
        return texts;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The checks run in this order: TreeNodeBase, then ObjectView, then everything else; only
        // the last branch uses this renderer's own labels.
        if (value instanceof TreeNodeBase) {
            return stringRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof ObjectView) {
            return valueRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        } else {
            if (value instanceof ReferenceNode) {
                updateNode((ReferenceNode) value);
            }
            // The texts array, not the node, is passed on as the value, so the labels show what
            // updateNode just wrote.
            return super.getTreeCellRendererComponent(tree, texts, sel, expanded, leaf, row, hasFocus);
        }
    }

    protected void updateNode(ReferenceNode node) {
        updateText(node);
        updateIcon(node);
        updateDetails(node);
    }

    private void updateText(ReferenceNode node) {
        // The node is cast to OutgoingReferenceNode, so every ReferenceNode reaching this renderer
        // must be one; the second flag is whether the throughput view is enabled.
        Label label = ((OutgoingReferenceNode) node).describe(isReversed(), isShowingSizes());
        // The trailing space keeps the name apart from the next label.
        texts[getNameIndex()] = label.getText() + ' ';
    }

    private void updateIcon(ReferenceNode node) {
        Icon icon;
        // Single-path wins over equivalent-ancestor when both hold; a node that is neither gets
        // the plain outgoing icon.
        if (node.isSinglePath()) {
            icon = outgoingDominantIcon;
        } else if (node.isEquivalentAncestor()) {
            icon = outgoingEquivalentAncestorIcon;
        } else {
            icon = outgoingSingleIcon;
        }
        getLabels()[getIconIndex()].setIcon(icon);
    }

    private void updateDetails(ReferenceNode node) {
        HeapItemDump item = node.getObject();
        StringBuilder buffer = new StringBuilder();

        // For example, with details off and an object label "x", the result is two spaces, the
        // title, then " [x]".
        buffer.append("  ");
        buffer.append(item.getTitle(isReversed()));

        // When details are shown, the formatted address is wrapped in braces with a trailing style
        // suffix giving it the same grey used in FieldCellRenderer.
        if (context.showDetails()) {
            buffer.append(" {");
            buffer.append(session.formatAddress(item, false));
            buffer.append(":f:(128,128,128)}");
        }

        // A null label adds nothing; a non-null one goes through StyledLabelUtil.escape before
        // being bracketed, unlike the title above.
        String objectLabel = session.getObjectLabel(item);
        if (objectLabel != null) {
            buffer.append(" [");
            String objectText = StyledLabelUtil.escape(objectLabel);
            buffer.append(objectText);
            buffer.append("]");
        }

        texts[getDescriptionIndex()] = buffer.toString();
    }

    /**
     * Reads whether the throughput view of the frame's second session is enabled;
     * session.getSession() must return a FrontendFrame or the cast fails.
     */
    private boolean isShowingSizes() {
        return ((FrontendFrame) session.getSession()).getSession2().getThroughputView().isEnabled();
    }
}
