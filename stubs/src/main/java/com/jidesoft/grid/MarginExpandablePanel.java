// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Cell component of a categorized table (property table, hierarchical table): a margin column on
 * the left with the expand/collapse icon at the row's level, and the actual renderer's component
 * painted to the right of it. It paints its children itself, as a cell renderer pane does.
 */
public class MarginExpandablePanel extends CellRendererPane implements RendererWrapper {
    protected JTable _table;
    protected Row _node;
    protected Property _expandableCell;
    protected Component _actualRenderer;
    private boolean selected;
    private boolean hasFocus;
    private int columnWidth;

    public MarginExpandablePanel(JTable table) {
        _table = table;
    }

    private javax.swing.border.Border border;

    public javax.swing.border.Border getBorder() {
        return border;
    }

    public void setBorder(javax.swing.border.Border border) {
        this.border = border;
    }

    /** Whether the margin is shown for the property (not when the table hides it). */
    protected boolean shouldShowMargin(Property property) {
        return !(_table instanceof PropertyTable && ((PropertyTable) _table).isHideMargin());
    }

    /** Sets what the panel shows for one cell. */
    public void setup(Row node, Component actualRenderer, boolean isSelected, boolean hasFocus, int columnWidth) {
        _node = node;
        _expandableCell = node instanceof Property ? (Property) node : null;
        setActualRenderer(actualRenderer);
        this.selected = isSelected;
        this.hasFocus = hasFocus;
        this.columnWidth = columnWidth;
    }

    public void setActualRenderer(Component component) {
        _actualRenderer = component;
    }

    @Override
    public Component getActualRenderer() {
        return _actualRenderer;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHasFocus() {
        return hasFocus;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public boolean isPaintBackground() {
        return true;
    }

    public boolean isPaintMarginBackground() {
        return true;
    }

    public Color getMarginBackground() {
        Color c = UIManager.getColor("Table.gridColor");
        if (_table instanceof PropertyTable && ((PropertyTable) _table).getMarginBackground() != null) {
            return ((PropertyTable) _table).getMarginBackground();
        }
        if (_table instanceof HierarchicalTable && ((HierarchicalTable) _table).getMarginBackground() != null) {
            return ((HierarchicalTable) _table).getMarginBackground();
        }
        return c != null ? c : new Color(0xE8E8E8);
    }

    /** Whether the expand icon is drawn in this table. */
    public boolean isExpandIconVisible(JTable table) {
        return !(table instanceof TreeTable) || ((TreeTable) table).isExpandIconVisible();
    }

    /** The expand or collapse icon for the node. */
    protected Icon getIcon(Node node) {
        boolean expanded = node instanceof Expandable && ((Expandable) node).isExpanded();
        return UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
    }

    private int marginWidth() {
        return _table instanceof TreeTable ? ((TreeTable) _table).getIndent() : 16;
    }

    protected void paintBackground(Graphics g) {
        int indent = (_node == null ? 0 : Math.max(0, _node.getLevel())) * marginWidth();
        if (isPaintMarginBackground()) {
            g.setColor(getMarginBackground());
            g.fillRect(0, 0, indent + marginWidth(), getHeight());
        }
        if (isPaintBackground()) {
            g.setColor(selected ? _table.getSelectionBackground() : getBackground());
            g.fillRect(indent + marginWidth(), 0, getWidth() - indent - marginWidth(), getHeight());
        }
    }

    @Override
    public void paint(Graphics g) {
        paintBackground(g);
        int indent = (_node == null ? 0 : Math.max(0, _node.getLevel())) * marginWidth();
        if (_node instanceof Expandable && ((Expandable) _node).hasChildren() && isExpandIconVisible(_table)) {
            Icon icon = getIcon(_node);
            if (icon != null) {
                icon.paintIcon(this, g, indent + (marginWidth() - icon.getIconWidth()) / 2,
                        (getHeight() - icon.getIconHeight()) / 2);
            }
        }
        if (_actualRenderer != null) {
            int left = indent + marginWidth();
            paintComponent(g, _actualRenderer, _table, left, 0, Math.max(0, getWidth() - left), getHeight(), true);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        int indent = ((_node == null ? 0 : Math.max(0, _node.getLevel())) + 1) * marginWidth();
        Dimension d = _actualRenderer != null ? _actualRenderer.getPreferredSize() : new Dimension(0, 16);
        return new Dimension(d.width + indent, d.height);
    }
}
