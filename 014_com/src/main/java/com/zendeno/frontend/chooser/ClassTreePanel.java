/*
 * Shows one tab of the class selector: a quick-search tree of profiling nodes with a filter field
 * and an optional header above it. The owning ClassSelectorPanel supplies data roots through
 * setRootNode and reads the result through buildSelection. In return this panel drives the host's
 * OK button through updateButtons and reports double-clicks on class nodes to the host. arrayMode
 * changes the renderer's icons and which nodes count as a valid selection, while padded only
 * changes the insets. Selection is single-path, so every query below reads one TreePath.
 */
package com.zendeno.frontend.chooser;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TreeStateUtils;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.welneria.framework.gui.quicksearch.TreeFilterField;
import com.jidesoft.swing.JideScrollPane;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.recording.classes.nodes.ClassNode;
import com.zendeno.core.recording.classes.nodes.ProfilingTreeNode;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.frontend.data.recordedobjects.RecordedHeader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ClassTreePanel extends JPanel {

    private ClassSelectorPanel owner;
    private boolean arrayMode;
    private boolean padded;

    private ExtendedJTree tree;
    private JScrollPane scrollPane;
    private TreeFilterField filterField;

    private RecordedHeader header;
    private DefaultTreeModel treeModel;

    public ClassTreePanel(ClassSelectorPanel owner, boolean arrayMode, boolean padded) {
        this.owner = owner;
        this.arrayMode = arrayMode;
        this.padded = padded;

        setOpaque(false);
        initTree();
        layoutComponents();
        addListeners();
    }

    public void focusTree() {
        tree.requestFocus();
    }

    /**
     * A selected ProfilingTreeNode gives a filter by its name. Otherwise a selected ClassNode
     * gives a filter over its class items, tagged with the options' kind, and with no such
     * selection the result is null.
     */
    public ClassFilter buildSelection() {
        String name = getSelectedName();
        ClassItem[] items = getSelectedItems();
        if (name != null) {
            return new ClassFilter(name);
        } else if (items != null) {
            return new ClassFilter(items, owner.getOptions().getKind());
        } else {
            return null;
        }
    }

    public void setRootNode(ProfilingTreeNode rootNode) {
        // The selection and expanded paths are saved before the root swap and restored after it,
        // so a reload keeps the user's place wherever the same paths still apply.
        TreePath path = tree.getSelectionPath();
        List list = TreeStateUtils.saveExpandedPaths(tree);

        // Clears the quick filter so the new root is not shown through a stale search.
        filterField.setText("");
        // Setting null first makes the model report the old tree as removed before the new root
        // arrives.
        treeModel.setRoot(null);
        treeModel.setRoot(rootNode);

        // The lambda returns each saved path unchanged, so paths are restored as they were saved.
        TreeStateUtils.restoreExpandedPaths(tree, list, (p, l) -> p);
        if (path != null) {
            tree.setSelectionPath(path);
            tree.makeVisible(path);
        }
    }

    private void initTree() {
        tree = new ExtendedJTree();
        tree.setDefaultExpandLevel(1);
        // The root is hidden and its children get handles. Single selection guarantees one path
        // for every getter below.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new TreeCellIconRenderer(arrayMode));

        // Empty placeholder root until the first setRootNode.
        treeModel = new DefaultTreeModel(new ProfilingTreeNode());
        filterField = new TreeFilterField(tree, treeModel, null);
        filterField.setFromStart(true);
        filterField.setCaseSensitive(true);
        filterField.setWildcardEnabled(true);

        scrollPane = new JideScrollPane(tree);
        header = new RecordedHeader();
    }

    private void layoutComponents() {
        // Uses "panel" insets only when padded, and none otherwise.
        setLayout(new MigLayout("insets " + (padded ? "panel" : "0") + ", wrap", "[grow]"));
        // hidemode 2 gives the header zero size while it is hidden.
        add(header, "dock north, hidemode 2");
        add(scrollPane, "grow, pushy");
        add(SwingLafUtils.disable(new JLabel("Type into the tree to start quick search")));
        add(new JLabel("Filter:"), "split 2");
        add(filterField, "growx");
    }

    private void addListeners() {
        tree.addTreeSelectionListener(event -> updateButtons());
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double-click on a ClassNode reaches the host; other nodes are just
                // selected.
                if (e.getClickCount() == 2 && isLeafSelected()) {
                    owner.getHost().onSelectionChanged();
                }
            }
        });
    }

    /**
     * In the class tab with classes allowed, any selected node enables OK. In the array tab, or
     * when classes are not allowed, only a ClassNode does.
     */
    private boolean isSelectionEnabled() {
        TreePath path = tree.getSelectionPath();
        if (owner.isAllowClasses() && !arrayMode) {
            return path != null;
        } else {
            return path != null && path.getLastPathComponent() instanceof ClassNode;
        }
    }

    private boolean isLeafSelected() {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return false;
        }
        return path.getLastPathComponent() instanceof ClassNode;
    }

    private ProfilingTreeNode getSelectedPackageNode() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node instanceof ProfilingTreeNode) {
                return (ProfilingTreeNode) node;
            }
        }
        return null;
    }

    private String getSelectedName() {
        ProfilingTreeNode node = getSelectedPackageNode();
        return node != null ? node.getName() : null;
    }

    private ClassItem[] getSelectedItems() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node instanceof ClassNode) {
                ClassNode classNode = (ClassNode) node;
                ClassData[] data = classNode.getClassData();
                // Makes one ClassItem per ClassData, all with the node's name. A node with entries
                // for class ids 7 and 9 gives the items (name, 7) and (name, 9).
                ClassItem[] items = new ClassItem[data.length];
                for (int i = 0; i < data.length; ++i) {
                    items[i] = new ClassItem(classNode.getName(), data[i].getClassId());
                }
                return items;
            }
        }
        return null;
    }

    public void updateButtons() {
        // Runs on tree selection changes and on tab switches, so the host's OK button tracks
        // whichever tree is active.
        owner.getHost().getOkButton().setEnabled(isSelectionEnabled());
    }

    public void setHeaderVisible(boolean visible) {
        header.setVisible(visible);
    }
}
