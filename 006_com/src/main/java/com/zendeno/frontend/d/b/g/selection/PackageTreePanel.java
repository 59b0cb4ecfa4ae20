package com.zendeno.frontend.d.b.g.selection;

import com.welneria.framework.gui.JTreeUtils;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.swing.JideScrollPane;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.response.tree.ClassNode;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemClass;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Tree of packages and classes, or arrays when arraysMode is set. It exposes the selection as a
 * ClassFilter and keeps the host's primary button in step with it.
 */
public class PackageTreePanel extends JPanel {

    PackageSelectionPanel owner;
    private boolean arraysMode;
    private boolean compact;

    private SearchableTree tree;
    private JScrollPane scrollPane;
    private JPanel header;

    public PackageTreePanel(PackageSelectionPanel owner, boolean arraysMode, boolean compact) {
        this.owner = owner;
        this.arraysMode = arraysMode;
        this.compact = compact;

        setOpaque(false);
        buildTree();
        buildLayout();
        addListeners();
    }

    /**
     * <p>
     * Sets the focus to the displayed tree.
     * </p>
     */
    public void focusTree() {
        tree.requestFocus();
    }

    /**
     * Returns the defined filter for the current selected element. May return <i>null</i>, if
     * nothing is selected.
     *
     * @return the filter parsed from the current selection
     */
    public ClassFilter getSelection() {
        // A package node yields a filter by qualified name, a class node a filter by class ids,
        // and nothing selected yields null. A package check comes first.
        String qualifiedName = getSelectedName();
        HeapItemClass[] entries = getSelectedEntries();
        if (qualifiedName != null) {
            return new ClassFilter(qualifiedName);
        } else if (entries != null) {
            return new ClassFilter(entries, owner.getDataSource().getCurrentTypeInfo());
        } else {
            return null;
        }
    }

    /**
     * <p>
     * Updates the tree, sets the given node as the new root node.
     * </p>
     *
     * <p>
     * To be called from {@link PackageSelectionPanel#refreshSelection()}
     * </p>
     *
     * @param root the new root node
     */
    public void updateTree(PackageNode root) {
        TreePath currentPath = tree.getSelectionPath();
        List<TreePath> expandedPaths = JTreeUtils.getExpandedPaths(tree);
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // Setting the root to null first forces a full reset even when the same root object is
        // passed again.
        model.setRoot(null);
        model.setRoot(root);
        // restore tree state as well as possible
        JTreeUtils.expandPaths(tree, expandedPaths, new PassThroughPathFilter(this));
        if (currentPath != null) {
            // The old path is selected again. If it no longer exists in the new tree, the
            // selection may not match any node.
            tree.setSelectionPath(currentPath);
            tree.makeVisible(currentPath);
        }
    }

    /*******************************************************************
     * BUILDING UI
     ******************************************************************/

    /**
     * Populates the tree.
     */
    private void buildTree() {
        tree = new SearchableTree(new DefaultTreeModel(new PackageNode()));
        // on Mac OS, quick search is switched off
        if (SystemUtil.isMacOs()) {
            // On macOS quick search is turned off; elsewhere it starts after one typed character.
            tree.setActive(false);
        } else {
            tree.setThreshold(1);
        }
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Single selection keeps getSelectionPath the only selection the getters need to read.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new TreeCellIconRenderer(arraysMode));
        scrollPane = new JideScrollPane(tree);
        // create header
        header = new JPanel();
    }

    /**
     * Build up the layout for the panel
     */
    private void buildLayout() {
        // Insets are 2 in compact mode and 0 otherwise.
        setLayout(new MigLayout("insets " + (compact ? "2" : "0")));
        // Hidemode 2 lets the hidden header take no space.
        add(header, "dock north, hidemode 2");
        add(scrollPane, "dock center");
    }

    /**
     * Add listeners to tree to react on selection changes.
     */
    private void addListeners() {
        tree.addTreeSelectionListener(new SelectionChangeListener(this));
        tree.addMouseListener(new TreeDoubleClickListener(this));
    }

    /**
     * Returns <b>true</b>, if the current action may be performed depending on the tree selection.
     * This means: if the owner flag is not set and this is not the arrays tree, any selection may
     * be used. Otherwise the selection is only performed, if it is a class node.
     *
     * @return whether a performable action may be executed at the moment
     */
    private boolean isSelectionActionable() {
        TreePath track = tree.getSelectionPath();
        // When arrays are allowed, or in the arrays tree, only a ClassNode enables the button.
        // Otherwise any selected node does.
        if (owner.isAllowArrays() || arraysMode) {
            return track != null && track.getLastPathComponent() instanceof ClassNode;
        } else {
            return track != null;
        }
    }

    /**
     * <p>
     * Returns true, if a class is currently selected in the tree
     * </p>
     *
     * @return true, if a class is currently selected in the tree
     */
    final boolean isClassSelected() {
        TreePath selection = tree.getSelectionPath();
        if (selection != null) {
            if (selection.getLastPathComponent() instanceof ClassNode) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private PackageNode getSelectedNode() {
        PackageNode node = null;
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            // The cast assumes every node is a DefaultMutableTreeNode.
            DefaultMutableTreeNode mtn = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            if (mtn instanceof PackageNode) {
                node = (PackageNode) mtn;
            }
        }

        return node;
    }
    /**
     * Return the name of the currently selected package node.
     *
     * @return the name of the currently selected element, or <i>null</i> if no such element is currently
     * selected
     */
    private String getSelectedName() {
        PackageNode node = getSelectedNode();
        if (node != null) {
            return node.getQualifiedName();
        } else {
            return null;
        }
    }

    private HeapItemClass[] getSelectedEntries() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            DefaultMutableTreeNode mtn = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            if (mtn instanceof ClassNode) {
                ClassNode classNode = (ClassNode) mtn;
                HeapClassData[] classes = classNode.getEntries();
                // Builds one HeapItemClass per HeapClassData entry, all sharing the node's info. A
                // node with 3 entries gives 3 items; a node with none gives an empty array, not
                // null.
                HeapItemClass[] hic = new HeapItemClass[classes.length];
                for (int i = 0; i < classes.length; i++) {
                    hic[i] = new HeapItemClass(classNode.getInfo(), classes[i].getClassId());
                }
                return hic;
            }
        }

        return null;
    }
        /**
     * <p>
     * Updates the button enablement in the parent state
     * </p>
     */
    public void updateButtons() {
        // Asks the host through the selection panel, so the button follows this tree's selection.
        owner.getOwner().getPrimaryButton().setEnabled(isSelectionActionable());
    }

    /**
     * @param visible whether the header is shown
     */
    public void setHeaderVisible(boolean visible) {
        header.setVisible(visible);
    }
}
