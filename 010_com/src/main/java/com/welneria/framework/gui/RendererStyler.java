/*
 * Helpers for JTree views: they re-apply tree layout after look-and-feel changes and choose cell
 * colors from UI-default keys by selection and focus. They also handle the context-menu selection
 * rules, save and restore expanded and selected paths across a model rebuild, and expand, collapse
 * or sort whole trees. Saved paths are never used directly: each goes through a PathBuilder that
 * maps it into the current model, and anything that cannot be mapped is skipped. The nested
 * renderers build a tree cell from a JPanel of labels painted over a DefaultTreeCellRenderer
 * delegate, which supplies the icons, selection background and layout.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.search.HighlightPainter;
import com.welneria.framework.gui.search.HighlightRenderer;
import com.welneria.framework.gui.search.RowSelection;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Utilities for trees and tree cell renderers.
 */
public class RendererStyler {
    /**
     * Client-property key. When a tree holds a Component under this key, the focus test behind the
     * cell colors checks that component instead of the tree itself.
     */
    public static final String realFocusOwnerKey = "realFocusOwner";

    /**
     * Shared unmodifiable empty result, returned for a null tree or when nothing is expanded;
     * callers that try to add to it get an UnsupportedOperationException.
     */
    private static final List<TreePath> emptyPaths = Collections.unmodifiableList(new ArrayList<TreePath>());

    private RendererStyler() {
    }

    /**
     * Hands relayoutTree to ComponentConfigurer.onUpdateUI for this tree, so the indent reset
     * below is tied to UI updates of the tree.
     */
    public static void refreshTreeLayout(JTree tree) {
        ComponentConfigurer.onUpdateUI(tree, RendererStyler::relayoutTree);
    }

    /**
     * The reset runs once right away and again on a later event-queue turn, followed by
     * invalidate, so a UI that finishes installing after this call still gets its sizes
     * recomputed.
     */
    private static void relayoutTree(JTree tree) {
        resetIndent(tree);
        EventQueue.invokeLater(() -> {
            resetIndent(tree);
            tree.invalidate();
        });
    }

    /**
     * Setting the indent to its own current value makes BasicTreeUI recompute its child indent and
     * cached row sizes without changing the look. The cast requires a BasicTreeUI; any other tree
     * UI throws ClassCastException.
     */
    private static void resetIndent(JTree tree) {
        BasicTreeUI basicTreeUI = (BasicTreeUI)tree.getUI();
        basicTreeUI.setLeftChildIndent(basicTreeUI.getLeftChildIndent());
    }

    public static void applyTreeColors(Component cell, JTree tree, boolean selected) {
        setCellForeground(cell, tree, selected);
        setCellBackground(cell, tree, selected);
    }

    public static void setCellBackground(Component cell, JTree tree, boolean selected) {
        Color bg = getBackgroundColor(tree, selected);
        // A StyledTreeCellRenderer takes the color as its selection background; every other
        // component gets it as its plain background.
        if(cell instanceof StyledTreeCellRenderer){
            ((StyledTreeCellRenderer)cell).setBackgroundSelectionColor(bg);
        } else {
            cell.setBackground(bg);
        }
    }

    public static void setCellForeground(Component cell, JTree tree, boolean selected) {
        cell.setForeground( GuiUtils.getUiColor(foregroundKey(selected, isTreeFocused(tree))) );
    }

    public static Color getBackgroundColor(JTree tree, boolean selected){
        return GuiUtils.getUiColor(backgroundKey(selected, isTreeFocused(tree)));
    }

    /**
     * When another component is stored under realFocusOwnerKey, its permanent focus decides active
     * versus inactive selection colors. This lets a tree look focused while that other component
     * holds the keyboard focus.
     */
    private static boolean isTreeFocused(JTree tree){
        Object realFocusOwner = tree.getClientProperty(realFocusOwnerKey);
        Component callerComponent;
        if (realFocusOwner instanceof Component) {
            callerComponent = (Component) realFocusOwner;
        } else {
            callerComponent = tree;
        }
        return FlatUIUtils.isPermanentFocusOwner(callerComponent);
    }

    /**
     * Maps state to a UIManager key, for example selected and unfocused gives
     * "Tree.selectionInactiveForeground". An unselected cell gets "Tree.foreground" whatever the
     * focus. backgroundKey below follows the same table.
     */
    private static String foregroundKey(boolean selected, boolean focused) {
        String key;
        if (selected) {
            key = focused ? "Tree.selectionForeground" : "Tree.selectionInactiveForeground";
        } else {
            key = "Tree.foreground";
        }
        return key;
    }

    private static String backgroundKey(boolean selected, boolean focused) {
        String key;
        if (selected) {
            key = focused ? "Tree.selectionBackground" : "Tree.selectionInactiveBackground";
        } else {
            key = "Tree.background";
        }
        return key;
    }

    /**
     * getSelectionRows returns null when nothing is selected. Only the bounds of each selected row
     * are repainted, which is where the focus-dependent colors above differ.
     */
    public static void repaintSelectedRows(JTree tree) {
        int[] rows = tree.getSelectionRows();
        if (rows != null) {
            for (int row : rows) {
                tree.repaint(tree.getRowBounds(row));
            }
        }
    }

    /**
     * Popup-trigger events only, anything else returns at once. A click inside an unselected row
     * selects just that row, while a click on an already selected row keeps a multi-row selection.
     * A click below the last row (the closest row's bounds miss the point), on an empty tree (row
     * -1) or on the surrounding viewport clears the selection. The popup is shown in every case
     * that gets past the trigger check.
     */
    public static void showTreePopup(MouseEvent e, JPopupMenu popup, JTree tree) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int x = e.getX();
        int y = e.getY();
        int row = tree.getClosestRowForLocation(x, y);
        if (row == -1 || (e.getSource() instanceof JViewport)) {
            tree.clearSelection();
        } else {
            if (tree.getRowBounds(row).contains(x, y)) {
                if (!tree.isRowSelected(row))
                    tree.setSelectionRow(row);
            } else {
                tree.clearSelection();
            }
        }
        popup.show(tree, x, y);
    }

    /**
     * getExpandedDescendants returns null when the root itself is not expanded, so the shared
     * empty list comes back then. Otherwise the result is a new mutable list that starts with the
     * root path if the root is expanded.
     */
    public static List<TreePath> getExpandedPaths(JTree tree) {
        if (tree == null) {
            return emptyPaths;
        }
        List<TreePath> expanded = new LinkedList<>();
        TreePath root = new TreePath(((TreeModel) tree.getModel()).getRoot());
        Enumeration treePaths = tree.getExpandedDescendants(root);
        if (treePaths == null) {
            return emptyPaths;
        }
        while (treePaths.hasMoreElements()) {
            TreePath treePath = (TreePath) treePaths.nextElement();
            expanded.add(treePath);
        }
        return expanded;
    }

    /**
     * Gets all paths of collapsed child nodes which are an immediate child of opened nodes
     * and have children of their own.
     */
    public static List<TreePath> getCollapsedChildPaths(JTree tree) {
        if (tree == null) {
            return emptyPaths;
        }
        List<TreePath> expanded = new LinkedList<>();
        TreePath root = new TreePath(((TreeModel) tree.getModel()).getRoot());
        Enumeration treePaths = tree.getExpandedDescendants(root);
        if (treePaths == null) {
            return emptyPaths;
        }
        while (treePaths.hasMoreElements()) {
            TreePath treePath = (TreePath) treePaths.nextElement();
            // Each expanded node's direct children are examined; the cast below requires them to
            // be DefaultMutableTreeNode.
            TreeNode expandedNode = (TreeNode) treePath.getLastPathComponent();
            Enumeration children = expandedNode.children();
            while (children.hasMoreElements()) {
                DefaultMutableTreeNode collapsedNode = (DefaultMutableTreeNode) children.nextElement();
                TreePath collapsedPath = new TreePath(collapsedNode.getPath());
                // Leaf children are left out even though JTree reports them as collapsed, so only
                // collapsed folders are collected.
                if (collapsedNode.getChildCount() > 0 && tree.isCollapsed(collapsedPath)) {
                    expanded.add(collapsedPath);
                }
            }
        }
        return expanded;
    }

    /**
     * Each saved path is mapped into the tree's current model and expanded; paths the builder
     * returns null for are skipped silently.
     */
    public static void expandPaths(JTree tree, List<TreePath> paths, PathBuilder builder) {
        if (paths == null) {
            return;
        }

        for (TreePath path : paths) {
            TreePath mappedPath = builder.buildPath(path, tree.getModel());
            if (mappedPath != null) {
                tree.expandPath(mappedPath);
            }
        }
    }

    /**
     * Each element goes through expandPath, which adds the mapped path to the selection rather
     * than calling expandPath on the tree. JTree reveals the parents of a selected path while
     * expandsSelectedPaths is on.
     */
    public static void expandPathArray(JTree tree, TreePath[] paths, PathBuilder builder) {
        if (paths == null) {
            return;
        }

        for (TreePath path : paths) {
            expandPath(tree, path, builder);
        }
    }

    /**
     * Adds the mapped path to the current selection and returns it. It returns null for a null
     * input, an unmappable path, or a root-only path (path count 1) while the root is hidden. For
     * example, with the root invisible, a saved path [root] maps to one element and is rejected.
     */
    public static TreePath expandPath(JTree tree, TreePath path, PathBuilder builder) {
        if (path == null) {
            return null;
        }

        TreePath mappedPath = builder.buildPath(path, tree.getModel());
        if (mappedPath != null && (tree.isRootVisible() || mappedPath.getPathCount() > 1)) {
            tree.addSelectionPath(mappedPath);
            return mappedPath;
        }
        return null;
    }

    /**
     * Same mapping and skipping as expandPaths, but each mapped path is handed to the visitor
     * instead of being expanded.
     */
    public static void visitPaths(JTree tree, List<TreePath> paths, PathBuilder builder, PathVisitor visitor) {
        if (paths == null) {
            return;
        }

        for (TreePath path : paths) {
            TreePath mappedPath = builder.buildPath(path, tree.getModel());
            if (mappedPath != null) {
                visitor.visitPath(mappedPath);
            }
        }
    }

    /**
     * The root must be a DefaultMutableTreeNode. Its depth-first enumeration visits children
     * before parents, and expanding a leaf's path has no effect in JTree, so every folder in the
     * model ends up expanded.
     */
    public static void expandAll(JTree tree) {
        TreeModel model = tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        Enumeration enumer = root.depthFirstEnumeration();
        while (enumer.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumer.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
    }

    /**
     * Deepest nodes are collapsed first because the enumeration visits children before parents.
     * The root is skipped, so its direct children stay visible.
     */
    public static void collapseAll(JTree tree) {
        TreeModel model = tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        Enumeration enumer = root.depthFirstEnumeration();
        while (enumer.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumer.nextElement();
            if (node.getParent() == null)
                continue;   // We need to leave the root path as-is
            tree.collapsePath(new TreePath(node.getPath()));
        }
    }

    /**
     * Works bottom-up by node: copies the children, sorts the copies by T's own compareTo,
     * detaches every child and re-appends them in order, then recurses. List.sort is stable, so
     * children that compare equal keep their old order. These node calls notify no TreeModel, so a
     * displayed tree needs its model told afterwards. A child that is not a T makes type.cast
     * throw before the node is changed.
     */
    public static <T extends DefaultMutableTreeNode & Comparable<T>> void sortChildren(T node, Class<T> type) {
        int childCount = node.getChildCount();
        if (childCount <= 0) {
            return;
        }

        List<T> children = new ArrayList<T>(childCount);
        for (int i = 0; i < childCount; i++) {
            children.add(type.cast(node.getChildAt(i)));
        }
        children.sort(Comparator.naturalOrder());  // This tree node should sort itself.

        node.removeAllChildren();

        for (T child : children) {
            node.add(child);
            sortChildren(child, type);
        }
    }

    /**
     * A vertical toolbar holding the expand-all and collapse-all actions, both at high priority
     * and both bound to this tree.
     */
    public static JComponent createExpandCollapseButtons(JTree tree){
        ToolBarBuilder builder = new ToolBarBuilder(false);
        builder.addAction(new ExpandAction(tree), ToolBarBuilder.PRIORITY_HIGH);
        builder.addAction(new CollapseAction(tree), ToolBarBuilder.PRIORITY_HIGH);
        return builder.createVerticalBar();
    }

    private static abstract class TreeAction extends ToolbarAction {
        private JTree tree;

        public TreeAction(JTree tree){
            this.tree = tree;
        }

        public JTree getTree(){
            return tree;
        }
    }

    private static class ExpandAction extends TreeAction {
        public ExpandAction(JTree tree){
            super(tree);
            setActionName(Messages.getString("expand.tree.action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("expand.tree.description"));
            putValue(Action.SMALL_ICON, Icons.EXPAND_ALL);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            expandAll(getTree());
        }
    }

    private static class CollapseAction extends TreeAction {
        public CollapseAction(JTree tree){
            super(tree);
            setActionName(Messages.getString("collapse.tree.action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("collapse.tree.description"));
            putValue(Action.SMALL_ICON, Icons.COLLAPSE_ALL);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            collapseAll(getTree());
        }
    }

    public interface PathVisitor {
        void visitPath(TreePath mappedPath);
    }

    public interface PathBuilder {
        /**
         * Given the original path, return the corresponding path in the given model.
         *
         * @param originalPath the original path containing only the nodes.
         * @param model        the model to map the path into.
         * @return the mapped path, or null if none.
         */
        TreePath buildPath(TreePath originalPath, TreeModel model);
    }

    /**
     * Snapshot of the expanded paths and the first selected path, taken from a tree so they can be
     * re-applied after its model has been rebuilt.
     */
    public static class TreeSelectionState {
        private List<TreePath> paths;
        private TreePath selection;

        public TreeSelectionState(JTree tree) {
            this(RendererStyler.getExpandedPaths(tree),
                    tree.getSelectionPath());
        }

        public TreeSelectionState(List<TreePath> p, TreePath s) {
            paths = p;
            selection = s;
        }

        public List<TreePath> getPaths() {
            return paths;
        }

        public TreePath getSelection() {
            return selection;
        }

        /**
         * Expanded paths are restored first, then the mapped selection is added to the selection.
         */
        public void applyTo(JTree tree, PathBuilder builder) {
            RendererStyler.expandPaths(tree, paths, builder);
            RendererStyler.expandPath(tree, selection, builder);
            tree.scrollPathToVisible(selection);
        }
    }

    /**
     * Maps a path into another model level by level. The first element always becomes the new
     * model's root without comparison. Each later element is matched among the children of the
     * previous match by exact class and equal nodeKey. For example, [Root, "src", "Main"] finds
     * "src" under the new root and then "Main" under it; if any level has no match, the whole path
     * maps to null. Nodes are cast to DefaultMutableTreeNode throughout.
     */
    public static class PathRebuilder implements PathBuilder {
        @Override
        public TreePath buildPath(TreePath originalPath, TreeModel model) {
            Object[] originalNodes = originalPath.getPath();
            Object[] mappedNodes = new Object[originalNodes.length];
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) model.getRoot();
            mappedNodes[0] = parentNode;
            for (int i = 1; i < originalNodes.length; i++) {
                DefaultMutableTreeNode originalNode = (DefaultMutableTreeNode) originalNodes[i];
                DefaultMutableTreeNode foundNode = findChild(parentNode, originalNode);
                if (foundNode == null) {
                    return null;
                }
                mappedNodes[i] = foundNode;
                parentNode = foundNode;
            }

            return new TreePath(mappedNodes);
        }

        /**
         * Linear scan in child order, so among duplicate keys the first child wins. A subclass of
         * the original node's class does not match.
         */
        private DefaultMutableTreeNode findChild(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode childNode) {
            int childCount = parentNode.getChildCount();
            String key = nodeKey(childNode);
            for (int i = 0; i < childCount; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                if (child.getClass() == childNode.getClass() && nodeKey(child).equals(key)) {
                    return child;
                }
            }
            return null;
        }

        /**
         * Override to match nodes on something other than toString.
         */
        protected String nodeKey(DefaultMutableTreeNode node) {
            return node.toString();
        }
    }

    /**
     * Base for tree cell renderers made of a JPanel of labels. A DefaultTreeCellRenderer delegate
     * picks the leaf, open or closed icon and supplies the selection color. At paint time the
     * delegate is drawn under the panel with a blank icon of the same size as the main label's
     * icon, and the panel's own labels are painted over it. Repaint requests are ignored, as is
     * usual for a component that is only stamped onto the tree.
     */
    public static abstract class IconTreeCellRenderer extends JPanel implements ActionSource, TreeCellRenderer {

        private static final Border CELL_BORDER = GuiUtils.createEmptyBorder(1, 0, 1, 2);
        private DefaultTreeCellRenderer delegate;
        /**
         * Reused blank icon, resized on each paint to match the main label's real icon.
         */
        private BlankIcon iconSlot;

        public IconTreeCellRenderer() {
            this.delegate = new DefaultTreeCellRenderer();
            this.iconSlot = new BlankIcon(16, 16);
            setOpaque(false);

            ComponentConfigurer.onUpdateUI(this, IconTreeCellRenderer::refreshUi);
        }

        @Override
        public Iterable<? extends ActionSource.ActionEntry> getActions() {
            return Collections.singleton(
                    new ActionSource.ActionIconEntry(() -> getMainLabel().getIcon(), (i) -> getMainLabel().setIcon(i)));
        }

        /**
         * The delegate is not part of this panel's component tree, so it needs its own updateUI
         * call.
         */
        protected void refreshUi() {
            SwingUtilities.updateComponentTreeUI(this);
            delegate.updateUI();
        }

        public void setOpenIcon(Icon newIcon) {
            delegate.setOpenIcon(newIcon);
        }

        public Icon getOpenIcon() {
            return delegate.getOpenIcon();
        }

        public void setClosedIcon(Icon newIcon) {
            delegate.setClosedIcon(newIcon);
        }

        public Icon getClosedIcon() {
            return delegate.getClosedIcon();
        }

        public void setLeafIcon(Icon newIcon) {
            delegate.setLeafIcon(newIcon);
        }

        public Icon getLeafIcon() {
            return delegate.getLeafIcon();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            // The delegate gets an empty string, so it prepares icons, colors and selection state
            // without any text of its own.
            delegate.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
            // Opaque and filled only when selected; otherwise the background is null, so the panel
            // shows none of its own.
            setOpaque(sel);
            setBackground(sel ? delegate.getBackgroundSelectionColor() : null);
            setBorder(CELL_BORDER);
            JLabel label = getMainLabel();
            // On a disabled tree the node icon goes in as the main label's disabled icon; on an
            // enabled tree it is set as the normal icon.
            if (!tree.isEnabled()) {
                setEnabled(false);
                if (leaf) {
                    label.setDisabledIcon(delegate.getLeafIcon());
                } else if (expanded) {
                    label.setDisabledIcon(delegate.getOpenIcon());
                } else {
                    label.setDisabledIcon(delegate.getClosedIcon());
                }
            } else {
                setEnabled(true);
                if (leaf) {
                    label.setIcon(delegate.getLeafIcon());
                } else if (expanded) {
                    label.setIcon(delegate.getOpenIcon());
                } else {
                    label.setIcon(delegate.getClosedIcon());
                }
            }
            setComponentOrientation(tree.getComponentOrientation());

            ThemedSvgIcon.applyFocusIconColors(sel, this, tree);

            return this;
        }

        protected DefaultTreeCellRenderer getDelegateRenderer() {
            return delegate;
        }

        public JLabel getDisplayLabel() {
            return getMainLabel();
        }

        protected abstract JLabel getMainLabel();

        /**
         * Example: if the main label's icon is 16x20, the blank slot becomes 16x20, so the
         * delegate lays out its selection painting as if it drew that icon, and the real icon then
         * comes from super.paint. With no icon on the main label, the delegate also paints without
         * one.
         */
        @Override
        public void paint(Graphics g) {
            Rectangle r = getBounds();
            // The delegate has no parent, so it is sized to this panel's bounds before it paints.
            delegate.setBounds(r);
            Icon i = getMainLabel().getIcon();
            Icon di;
            if (i == null) {
                di = null;
            } else {
                iconSlot.setWidth(i.getIconWidth());
                iconSlot.setHeight(i.getIconHeight());
                di = iconSlot;
            }
            delegate.setIcon(di);
            delegate.paint(g);
            super.paint(g);
        }

        @Override
        public void repaint(long tm, int x, int y, int width, int height) {
        }

        @Override
        public void repaint(Rectangle r) {
        }
    }

    /**
     * Shows one String[] row value across a fixed number of HighlightPainter labels laid out left
     * to right; column 0 is the main label and carries the node icon.
     */
    public static class MultiLabelCellRenderer extends IconTreeCellRenderer implements HighlightRenderer {

        private int columnCount;
        private HighlightPainter[] labels;
        /**
         * Search selection state, set by setSelectionState. It reaches the labels only on rows
         * where isPaintSelection is true; all other rows pass null.
         */
        private RowSelection selection;
        private TreePath selectionPath;

        public MultiLabelCellRenderer(int columns) {
            columnCount = columns;
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            labels = new HighlightPainter[columns];
            for (int i = 0; i < columns; i++) {
                labels[i] = new HighlightPainter();
                labels[i].putClientProperty(HighlightPainter.RENDERER_PROPERTY, true);
                add(labels[i]);
            }
        }

        @Override
        public Iterable<? extends ActionSource.ActionEntry> getActions() {
            // One icon entry per column label, in column order.
            return Arrays.stream(labels).<ActionSource.ActionEntry>map(l -> new ActionSource.ActionIconEntry(l::getIcon, l::setIcon)).toList();
        }

        @Override
        public void refreshUi() {
            super.refreshUi();

            for (HighlightPainter label : labels) {
                label.updateUI();
            }
        }

        @Override
        public void setSelectionState(RowSelection selection, TreePath selectionPath) {
            this.selection = selection;
            this.selectionPath = selectionPath;
        }

        @Override
        public String[] getVisibleTexts() {
            // Texts of visible columns only, in column order, so hidden columns leave no gaps in
            // the array.
            return Arrays.stream(labels).filter(Component::isVisible).map(JLabel::getText).toArray(String[]::new);
        }

        @Override
        public void clearSelectionState() {
            selection = null;
            selectionPath = null;
        }

        public HighlightPainter[] getLabels() {
            return labels;
        }

        public HighlightPainter getLabel(int index) {
            return labels[index];
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultTreeCellRenderer delegate = getDelegateRenderer();
            // A plain String value is returned as the delegate, which the superclass call has
            // already set up for this row.
            if(value instanceof String){
                return delegate;
            }
            RendererStyler.applyTreeColors(this, tree, sel);
            boolean paintSelection = isPaintSelection(tree, row, selection, selectionPath);
            // Any other value must be a String[] with at least columnCount elements, or this cast
            // or the indexing below throws.
            String[] values = (String[]) value;
            for (int i = 0; i < columnCount; i++) {
                HighlightPainter label = labels[i];
                RowSelection columnSelection;
                if (paintSelection) {
                    columnSelection = selection;
                } else {
                    columnSelection = null;
                }
                label.setRowSelection(columnSelection);
                label.setIgnoreColorSettings(sel);
                label.clearStyleRanges();
                if (values[i] != null) {
                    StyledLabelBuilder.setStyledText(label, values[i]);
                }
                // Every column copies the colors applyTreeColors has just set on the panel.
                label.setBackground(getBackground());
                label.setEnabled(tree.isEnabled());
                setEnabled(false);
                label.setForeground(getForeground());
            }
            return this;
        }

        @Override
        protected JLabel getMainLabel() {
            return labels[0];
        }

        /**
         * Sum of visible label widths plus 3 px, and the tallest visible height. For example,
         * labels 40x16 and 60x18 give 103x18, and with every label hidden the result is 3x0.
         */
        @Override
        public Dimension getPreferredSize() {
            int width = 0;
            int height = 0;
            for (JLabel label : labels) {
                if (label.isVisible()) {
                    Dimension size = label.getPreferredSize();
                    width += size.width;
                    height = Math.max(height, size.height);
                }
            }
            return new Dimension(width + 3, height);
        }
    }

    public interface TextProvider {
        String getText();
    }

    public interface KeyProvider {
        String getKey();
    }
}
