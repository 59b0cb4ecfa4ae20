// Stand-in for the commercial JIDE class of this name (com.jidesoft.navigation), written only with the members this project calls.
package com.jidesoft.navigation;

import com.jidesoft.swing.NavigationComponentHelper;
import com.jidesoft.tooltip.ExpandedTip;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list for navigation (a view selector, say): whole rows are highlighted when the mouse is over
 * them and when selected, painted by a {@link NavigationListHelper}.
 */
public class NavigationList extends JList<Object> {
    private NavigationComponentHelper helper;
    private boolean expandedTip = true;

    /** Row geometry of a navigation list for the helper that paints rollover and selection. */
    public static class NavigationListHelper extends NavigationComponentHelper {
        protected final JList<?> _list;

        public NavigationListHelper(JList<?> list) {
            _list = list;
        }

        @Override
        protected Rectangle getRowBounds(int row) {
            Rectangle r = _list.getCellBounds(row, row);
            if (r != null) {
                r.x = 0;
                r.width = _list.getWidth();
            }
            return r;
        }

        @Override
        protected int rowAtPoint(Point point) {
            int index = _list.locationToIndex(point);
            Rectangle r = index < 0 ? null : _list.getCellBounds(index, index);
            return r != null && point.y >= r.y && point.y < r.y + r.height ? index : -1;
        }

        @Override
        protected int[] getSelectedRows() {
            return _list.getSelectedIndices();
        }
    }

    public NavigationList() {
        this(new DefaultListModel<>());
    }

    @SuppressWarnings("unchecked")
    public NavigationList(ListModel<?> model) {
        super((ListModel<Object>) model);
        setOpaque(false);
        setNavigationComponentHelper(createNavigationHelper());
        ExpandedTip.install(this);
    }

    public NavigationList(Object[] items) {
        this(listModelOf(items));
    }

    private static ListModel<Object> listModelOf(Object[] items) {
        DefaultListModel<Object> m = new DefaultListModel<>();
        for (Object o : items) {
            m.addElement(o);
        }
        return m;
    }

    protected NavigationComponentHelper createNavigationHelper() {
        return new NavigationListHelper(this);
    }

    private void setNavigationComponentHelper(NavigationComponentHelper h) {
        helper = h;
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
            }
        };
        addMouseListener(forward);
        addMouseMotionListener(forward);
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
