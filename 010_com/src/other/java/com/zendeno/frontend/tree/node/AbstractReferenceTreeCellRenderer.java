/*
 * Multi-column tree cell renderer for reference trees. CutoffNode cells go to a
 * CutoffTreeCellRenderer and GraphObjectNode cells to an ObjectNodeRenderer. ReferenceNode cells
 * are drawn by the superclass from a per-column text array holding the label text, the reference
 * icon and a detail with the display name, optional grey id and annotation. Subclasses choose
 * which column index holds text, icon and detail, and whether names are short. The component and
 * styled text of the most recent cell are kept for getPlainText and collectIcons.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.SessionSettings;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.framework.view.tree.legend.LegendBuilder;
import com.zendeno.frontend.framework.view.tree.legend.LegendItem;
import com.zendeno.frontend.framework.view.tree.legend.LegendProvider;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heap.HeapWalkerPanel;
import com.zendeno.frontend.gcroot.ReferenceIcons;
import com.zendeno.frontend.heapwalker.tree.CutoffTreeCellRenderer;
import com.zendeno.frontend.views.heap.walker.references.graph.GraphObjectNode;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractReferenceTreeCellRenderer extends RendererStyler.MultiLabelCellRenderer implements RendererStyler.TextProvider, LegendProvider {
    protected static final ThemedSvgIcon plainIcon = ReferenceIcons.OUTGOING_SINGLE_ICON;
    /**
     * The marked and cycle icons are recolored copies of the plain outgoing icon.
     */
    protected static final ThemedSvgIcon markedIcon = plainIcon.withColor(ReferenceIcons.HIGHLIGHT_COLOR);
    private static final ThemedSvgIcon cycleIcon = plainIcon.withColor(ReferenceIcons.ALT_COLOR);

    private CutoffTreeCellRenderer summaryRenderer;
    private ObjectNodeRenderer objectRenderer;
    private String[] columnTexts;
    private HeapWalkerPanel model;
    /**
     * Either this renderer or a delegate's component, depending on the last cell's type;
     * collectIcons relies on it.
     */
    private Component currentComponent;
    /**
     * Styled detail text of the last ReferenceNode cell; null after a cell rendered by a delegate.
     */
    private String cellText;
    private DisplayOptions displayOptions;

    protected AbstractReferenceTreeCellRenderer(HeapWalkerPanel model, DisplayOptions displayOptions, int columnCount) {
        super(columnCount);

        this.model = model;
        this.displayOptions = displayOptions;

        columnTexts = new String[columnCount];
        summaryRenderer = new CutoffTreeCellRenderer();
        objectRenderer = new ObjectNodeRenderer(model, displayOptions);

        Icon nullIcon = null;
        // The icon column carries only an icon, never text.
        getLabels()[getIconIndex()].setText("");
        // Clears the tree's leaf, open and closed icons; the reference icon is set on the icon
        // column label instead.
        setLeafIcon(nullIcon);
        setOpenIcon(nullIcon);
        setClosedIcon(nullIcon);
        // On every parent change, the summary renderer is added to the new parent container as
        // well.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                e.getChangedParent().add(summaryRenderer);
            }
        });
    }

    protected Component getCurrentComponent() {
        return currentComponent;
    }

    protected abstract int getTextIndex();

    protected abstract int getIconIndex();

    protected abstract int getDetailIndex();

    protected abstract boolean isShortNames();

    public HeapWalkerPanel getModel() {
        return model;
    }

    @Override
    public String getPlainText() {
        // Falls back to the detail label's text when no ReferenceNode detail was built for the
        // current cell.
        return cellText != null ? StyledLabelUtil.toPlainText(cellText) : getMainLabel().getText();
    }

    @Override
    public JLabel getMainLabel() {
        return getLabels()[getDetailIndex()];
    }

    protected String[] getColumnTexts() {
        return columnTexts;
    }

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Reset before dispatch so a delegate-rendered cell cannot report the previous row's
        // detail text.
        cellText = null;
        currentComponent = createRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        return currentComponent;
    }

    protected Component createRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Order matters: cutoff cells, then graph object cells, then reference nodes.
        if (value instanceof CutoffNode) {
            return summaryRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
        if (value instanceof GraphObjectNode) {
            return objectRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }

        if(value instanceof ReferenceNode) {
            updateLabels((ReferenceNode)value);
        }
        // The column text array, not the node, is passed as the value to the multi-label
        // superclass.
        return super.getTreeCellRendererComponent(tree, columnTexts, sel, expanded, leaf, row, hasFocus);
    }

    /**
     * Detail runs after the icon update because appendNodeValue reads the icon label's visibility.
     */
    protected void updateLabels(ReferenceNode node) {
        updateText(node);
        updateIcon(node);
        updateDetail(node);
    }

    private void updateText(ReferenceNode node) {
        // Every ReferenceNode reaching here must be a LabeledReferenceNode, otherwise a
        // ClassCastException is thrown.
        String text = ((LabeledReferenceNode) node).getLabel(isShortNames(), isCompactNames()).getText();
        // Keeps exactly one trailing space: "next" becomes "next ", while "next " is kept as is.
        columnTexts[getTextIndex()] = text.endsWith(" ") ? text : text + " ";
    }

    private void updateIcon(ReferenceNode node) {
        getLabels()[getIconIndex()].setIcon(getIconFor(node));
    }

    protected Icon getIconFor(ReferenceNode node) {
        // Marked takes priority over cyclic, so a node that is both shows the highlight icon.
        if(node.isMarked()) {
            return markedIcon;
        }
        if(node.isCyclic()) {
            return cycleIcon;
        }
        return plainIcon;
    }

    private void updateDetail(ReferenceNode node) {
        HeapObject object = node.getObject();
        StringBuilder sb = new StringBuilder();
        appendNodeValue(object, sb);
        cellText = sb.toString();
        // cellText keeps the raw markup for getPlainText, while the column receives the converted
        // label text.
        columnTexts[getDetailIndex()] = StyledLabelUtil.toLabelText(cellText);
    }

    private void appendNodeValue(HeapObject object, StringBuilder sb) {
        // A leading space is added only when the icon column is visible.
        if(getLabels()[getIconIndex()].isVisible()) {
            sb.append(" ");
        }
        // A node without a target object shows the literal text null.
        if(object == null) {
            sb.append("null");
        }
        else {
            appendObjectValue(object, sb);
        }
    }

    /**
     * Protected hook: subclasses may override it or appendDetails to change what follows the
     * display name.
     */
    protected void appendObjectValue(HeapObject object, StringBuilder sb) {
        sb.append(object.getDisplayName(isShortNames()));
        appendDetails(object, sb);

        String annotation = model.getAnnotation(object);
        if (annotation != null) {
            sb.append(" [");
            sb.append(StyledLabelUtil.escape(annotation));
            sb.append("]");
        }
    }

    /**
     * By default this appends only the grey id, and only when ids are enabled.
     */
    protected void appendDetails(HeapObject object, StringBuilder sb) {
        if (displayOptions.isShowIds()) {
            sb.append(" {");
            sb.append(model.getIdText(object));
            sb.append(":f:(128,128,128)}");
        }
    }

    private boolean isCompactNames() {
        // Read from the global session on each render, so a changed setting applies to the next
        // painted row.
        SessionSettings session = GlobalSettings.getInstance().getSession();
        return session.getDisplaySettings().isCompactClassNames();
    }

    @Override
    public void addLegendItems(LegendBuilder legendBuilder) {
        // Only the cycle icon is contributed to the legend.
        legendBuilder.add(LegendItem.create(cycleIcon, HeapWalkerMessages.getString("legend.reference.cycle"), ReferenceLegend.GROUP));
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> set) {
        // When this renderer drew the last cell, the icon comes from its icon column; a delegate
        // JLabel's icon is added without a null check.
        if(currentComponent == this) {
            Icon icon = getLabels()[getIconIndex()].getIcon();
            if (icon != null) set.add(icon);
        }
        else if(currentComponent instanceof JLabel) {
            set.add(((JLabel)currentComponent).getIcon());
        }
    }
}
