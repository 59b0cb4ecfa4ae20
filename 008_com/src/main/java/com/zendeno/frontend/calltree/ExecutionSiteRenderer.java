/*
 * Renders one execution site as a list cell: a caption with a site-type icon and a separator on
 * the first row, and below it a nested list that shows the node's own model. One instance serves
 * every cell, so each render call resets the caption, icon, colors and nested model before
 * returning the panel itself.
 */
package com.zendeno.frontend.calltree;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ExecutionSiteRenderer extends JPanel implements ListCellRenderer {

    private StyledLabel label;
    private AbstractTreeView context;
    private DefaultListCellRenderer defaultRenderer;
    private JList list;
    /**
     * Set on every render call and exposed through isSelected; the nested list's cell renderer is
     * handed this panel.
     */
    private boolean selected;

    public ExecutionSiteRenderer(AbstractTreeView context) {
        super(false);

        this.context = context;
        label = new StyledLabel();
        list = new JList();
        list.setCellRenderer(new ExecutionSiteCellRenderer(this));
        defaultRenderer = new DefaultListCellRenderer();

        // aligns the nested list with the label text after the icon
        int indent = 16 + label.getIconTextGap();

        // One growing column with wrapping: the label splits its cell with the separator so both
        // share a row, and the nested list takes the next row, indented by indent (a gap of 4
        // gives 20 pixels).
        setLayout(new MigLayout("insets 3, wrap", "[grow]", "[][]"));
        add(label, "split");
        add(createSeparator(), "growx, gapright unrel, wrap");
        add(list, "growx, gapright unrel, gapbottom 3, gapleft " + indent);
    }

    public AbstractTreeView getContext() {
        return context;
    }

    public boolean isSelected() {
        return selected;
    }

    private JSeparator createSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setOpaque(false);
        return separator;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        selected = isSelected;
        ExecutionSiteNode node = (ExecutionSiteNode) value;

        StyledLabelBuilder.setStyledText(label, "Execution site at");
        label.setIcon(CallTreeIcons.getSiteIcon(node.getSite().getType()));

        // The outer list parameter, not the nested list field, drives the default renderer here.
        // Its border, opacity and selection or focus colors for a plain cell of that list are then
        // copied onto the panel, the label and the nested list.
        defaultRenderer.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        setBorder(defaultRenderer.getBorder());
        setOpaque(defaultRenderer.isOpaque());
        copyColors(this);
        copyColors(label);
        copyColors(this.list);

        // A new model can change the nested list's row count, so invalidate lets the layout size
        // the cell again.
        this.list.setModel(node.getModel());
        invalidate();

        return this;
    }

    private void copyColors(JComponent component) {
        component.setBackground(defaultRenderer.getBackground());
        component.setForeground(defaultRenderer.getForeground());
    }

}
