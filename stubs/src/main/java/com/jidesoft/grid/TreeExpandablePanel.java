// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Cell component of the tree column: leaves room for the row's level, paints the expand or
 * collapse handle, and shows the actual renderer's component to the right of it.
 */
public class TreeExpandablePanel extends JPanel implements RendererWrapper {
    protected JTable _table;
    protected Row _node;
    protected boolean _showRootHandles = true;
    protected Component _actualRenderer;
    private final JComponent indentArea = new JComponent() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(getIndentWidth(), 1);
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintHandle(g, getWidth(), getHeight());
        }
    };

    public TreeExpandablePanel(TreeTable table) {
        super(new BorderLayout());
        _table = table;
        setOpaque(true);
        add(indentArea, BorderLayout.WEST);
    }

    /** Shows the given node with the given actual renderer component. */
    public void setNode(Row node, Component actualRenderer) {
        _node = node;
        if (_actualRenderer != null && _actualRenderer != actualRenderer && _actualRenderer.getParent() == this) {
            remove(_actualRenderer);
        }
        _actualRenderer = actualRenderer;
        if (actualRenderer != null && actualRenderer.getParent() != this) {
            // a renderer shared with other cells may have been moved to the table's renderer pane
            add(actualRenderer, BorderLayout.CENTER);
        }
        if (_table instanceof TreeTable) {
            _showRootHandles = ((TreeTable) _table).getShowsRootHandles();
        }
        if (actualRenderer != null) {
            setBackground(actualRenderer.getBackground());
        }
    }

    public Row getNode() {
        return _node;
    }

    @Override
    public Component getActualRenderer() {
        return _actualRenderer;
    }

    /** Width left of the renderer: the row's level times the table's indent plus the handle. */
    public int getIndentWidth() {
        int indent = _table instanceof TreeTable ? ((TreeTable) _table).getIndent() : 16;
        int level = _node == null ? 0 : Math.max(0, _node.getLevel());
        return level * indent + (_showRootHandles ? handleWidth() : 0);
    }

    private int handleWidth() {
        return 16;
    }

    private void paintHandle(Graphics g, int width, int height) {
        if (!(_node instanceof Expandable)) {
            return;
        }
        Expandable e = (Expandable) _node;
        if (!e.isExpandable() || !e.hasChildren()) {
            return;
        }
        int x = width - handleWidth();
        Icon icon = null;
        if (_table instanceof TreeTable) {
            TreeTable t = (TreeTable) _table;
            int row = t.getRowIndex(_node);
            icon = e.isExpanded() ? t.getExpandedIcon(row) : t.getCollapsedIcon(row);
        }
        if (icon != null) {
            icon.paintIcon(this, g, x + (handleWidth() - icon.getIconWidth()) / 2, (height - icon.getIconHeight()) / 2);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getForeground() == null ? Color.GRAY : getForeground());
        int cx = x + handleWidth() / 2;
        int cy = height / 2;
        if (e.isExpanded()) {
            g2.fillPolygon(new int[]{cx - 4, cx + 4, cx}, new int[]{cy - 2, cy - 2, cy + 3}, 3);
        } else {
            g2.fillPolygon(new int[]{cx - 2, cx - 2, cx + 3}, new int[]{cy - 4, cy + 4, cy}, 3);
        }
        g2.dispose();
    }
}
