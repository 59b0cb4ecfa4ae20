// Stand-in for the commercial JIDE class of this name (com.jidesoft.navigation), written only with the members this project calls.
package com.jidesoft.navigation;

import com.jidesoft.swing.NavigationComponentHelper;
import com.jidesoft.tooltip.ExpandedTip;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * A tree for navigation: whole rows are highlighted when the mouse is over them and when selected,
 * painted by a {@link NavigationTreeHelper}.
 */
public class NavigationTree extends JTree {
    private NavigationComponentHelper helper;
    private boolean expandedTip = true;
    private boolean fadeIcon;

    /** Row geometry of a navigation tree for the helper that paints rollover and selection. */
    public static class NavigationTreeHelper extends NavigationComponentHelper {
        protected final JTree _tree;

        public NavigationTreeHelper(JTree tree) {
            _tree = tree;
        }

        @Override
        protected Rectangle getRowBounds(int row) {
            Rectangle r = _tree.getRowBounds(row);
            if (r != null) {
                r.x = 0;
                r.width = _tree.getWidth();
            }
            return r;
        }

        @Override
        protected int rowAtPoint(Point point) {
            int row = _tree.getClosestRowForLocation(point.x, point.y);
            Rectangle r = row < 0 ? null : _tree.getRowBounds(row);
            return r != null && point.y >= r.y && point.y < r.y + r.height ? row : -1;
        }

        @Override
        protected int[] getSelectedRows() {
            int[] rows = _tree.getSelectionRows();
            return rows == null ? new int[0] : rows;
        }
    }

    public NavigationTree() {
        this(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public NavigationTree(TreeModel model) {
        super(model);
        setOpaque(false);
        helper = createNavigationHelper();
        MouseAdapter forward = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                helper.mouseMoved(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                helper.mouseExited(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                helper.mousePressed(e);
                int row = helper.getRolloverRow();
                if (row >= 0 && getRowForLocation(e.getX(), e.getY()) < 0) {
                    setSelectionRow(row);
                }
            }
        };
        addMouseListener(forward);
        addMouseMotionListener(forward);
        ExpandedTip.install(this);
    }

    protected NavigationComponentHelper createNavigationHelper() {
        return new NavigationTreeHelper(this);
    }

    public boolean isExpandedTip() {
        return expandedTip;
    }

    /** Whether the full text of a cut off row is shown in a tip. */
    public void setExpandedTip(boolean expandedTip) {
        this.expandedTip = expandedTip;
        ExpandedTip tip = ExpandedTip.getExpandedTip(this);
        if (tip != null) {
            tip.setEnabled(expandedTip);
        }
    }

    public boolean isFadeIcon() {
        return fadeIcon;
    }

    /** Whether the expand icons are only shown while the mouse is over the tree. */
    public void setFadeIcon(boolean fadeIcon) {
        this.fadeIcon = fadeIcon;
        repaint();
    }

    /** Sets the row highlighted as under the mouse. */
    public void setNavigationRolloverRow(int row) {
        helper.setRolloverRow(row);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (helper != null) {
            helper.paint(g, this);
        }
        super.paintComponent(g);
    }
}
