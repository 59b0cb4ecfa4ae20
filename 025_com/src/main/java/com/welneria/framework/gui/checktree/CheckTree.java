package com.welneria.framework.gui.checktree;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.welneria.framework.gui.quicksearch.Highlighter;
import com.welneria.framework.gui.quicksearch.SearchableTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Searchable tree of {@link CheckTreeNode}s, each shown with a check box in front of its icon and
 * text. A click on the check box or the space key toggles the node; a checked node stands for its
 * whole subtree, so its descendants are shown checked and disabled.
 */
public class CheckTree extends SearchableTree {

    private final CheckRenderer checkRenderer = new CheckRenderer();

    public CheckTree(TreeModel model) {
        super(model);
        setCellRenderer(checkRenderer);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null || !isEnabled()) return;
                Rectangle bounds = getPathBounds(path);
                // Only a click on the check box toggles; a click on the text just selects.
                if (bounds != null && e.getX() < bounds.x + checkRenderer.getCheckBoxWidth()) {
                    toggle(path);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && isEnabled()) {
                    TreePath path = getSelectionPath();
                    if (path != null) {
                        toggle(path);
                        e.consume();
                    }
                }
            }
        });
    }

    private void toggle(TreePath path) {
        Object last = path.getLastPathComponent();
        if (last instanceof CheckTreeNode) {
            CheckTreeNode node = (CheckTreeNode) last;
            // Nodes below a checked node are already covered by it.
            if (!node.isParentChecked()) {
                node.setChecked(!node.isChecked());
                repaint();
            }
        }
    }

    @Override
    public void setCellRenderer(TreeCellRenderer renderer) {
        // The label renderer set by the searchable tree is wrapped, so the check box stays in front
        // of it and the search highlighting keeps working.
        if (renderer instanceof HighlightTreeCellRenderer && checkRenderer != null) {
            checkRenderer.label = (HighlightTreeCellRenderer) renderer;
            renderer = checkRenderer;
        }
        super.setCellRenderer(renderer);
    }

    /**
     * Check box plus the highlighting label renderer; it passes the search calls on to the label.
     */
    private static class CheckRenderer extends JPanel implements TreeCellRenderer, Highlighter {
        private final JCheckBox checkBox = new JCheckBox();
        private HighlightTreeCellRenderer label = new HighlightTreeCellRenderer();

        CheckRenderer() {
            super(new BorderLayout());
            setOpaque(false);
            checkBox.setOpaque(false);
            add(checkBox, BorderLayout.WEST);
        }

        int getCheckBoxWidth() {
            return checkBox.getPreferredSize().width;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            Object shown = value;
            if (value instanceof CheckTreeNode) {
                CheckTreeNode node = (CheckTreeNode) value;
                shown = node.getDisplayValue();
                boolean parentChecked = node.isParentChecked();
                checkBox.setSelected(node.isChecked() || parentChecked);
                checkBox.setEnabled(tree.isEnabled() && !parentChecked);
            } else {
                checkBox.setSelected(false);
                checkBox.setEnabled(tree.isEnabled());
            }
            Component c = label.getTreeCellRendererComponent(tree, shown, selected, expanded, leaf, row, hasFocus);
            if (value instanceof CheckTreeNode) {
                CheckTreeNode node = (CheckTreeNode) value;
                label.setIcon(leaf ? node.getIcon() : expanded ? node.getExpandedIcon() : node.getCollapsedIcon());
            }
            if (getComponentCount() > 1) remove(1);
            add(c, BorderLayout.CENTER);
            setBackground(UIManager.getColor("Tree.background"));
            return this;
        }

        @Override
        public void clearSearch() {
            label.clearSearch();
        }

        @Override
        public void setSearch(String searchText, TreePath matchPath) {
            label.setSearch(searchText, matchPath);
        }

        @Override
        public void setHighlightEnabled(boolean enabled) {
            label.setHighlightEnabled(enabled);
        }
    }
}
