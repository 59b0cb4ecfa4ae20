// Stand-in for the commercial JIDE class of this name (com.jidesoft.tooltip), written only with the members this project calls.
package com.jidesoft.tooltip;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Shows the whole cell of a list or tree row whose text is cut off by the visible area, in a
 * small window over it, while the mouse is on the row.
 */
public class ExpandedTip {
    private static final Map<JComponent, ExpandedTip> TIPS = new WeakHashMap<>();
    private final JComponent component;
    private JWindow window;
    private boolean enabled = true;

    private ExpandedTip(JComponent component) {
        this.component = component;
        MouseAdapter l = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                update(e.getPoint());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (window != null && !window.getBounds().contains(e.getLocationOnScreen())) {
                    hideTip();
                }
            }
        };
        component.addMouseListener(l);
        component.addMouseMotionListener(l);
    }

    /** Lets the component show expanded tips. */
    public static ExpandedTip install(JComponent component) {
        return TIPS.computeIfAbsent(component, ExpandedTip::new);
    }

    /** The tip of the component, or null if it has none. */
    public static ExpandedTip getExpandedTip(JComponent component) {
        return TIPS.get(component);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            hideTip();
        }
    }

    public void hideTip() {
        if (window != null) {
            window.setVisible(false);
            window.dispose();
            window = null;
        }
    }

    private void update(Point p) {
        hideTip();
        if (!enabled || !component.isShowing()) {
            return;
        }
        Rectangle cell = null;
        Component rendered = null;
        if (component instanceof JList) {
            JList<Object> list = (JList<Object>) component;
            int index = list.locationToIndex(p);
            if (index >= 0) {
                cell = list.getCellBounds(index, index);
                rendered = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index),
                        index, list.isSelectedIndex(index), false);
            }
        } else if (component instanceof JTree) {
            JTree tree = (JTree) component;
            int row = tree.getRowForLocation(p.x, p.y);
            if (row >= 0) {
                cell = tree.getRowBounds(row);
                TreePath path = tree.getPathForRow(row);
                rendered = tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(),
                        tree.isRowSelected(row), tree.isExpanded(row), tree.getModel().isLeaf(path.getLastPathComponent()),
                        row, false);
            }
        }
        if (cell == null || rendered == null || !cell.contains(p)) {
            return;
        }
        Rectangle visible = component.getVisibleRect();
        int width = Math.max(cell.width, rendered.getPreferredSize().width);
        if (cell.x + width <= visible.x + visible.width) {
            return;
        }
        window = new JWindow(SwingUtilities.getWindowAncestor(component));
        window.getContentPane().add(rendered);
        Point screen = new Point(cell.x, cell.y);
        SwingUtilities.convertPointToScreen(screen, component);
        window.setBounds(screen.x, screen.y, width, cell.height);
        window.setVisible(true);
    }
}
