/*
 * Shows profiled classes in a single-selection quick-search tree whose root comes from the toolbar
 * callbacks provider, and reports back to a Host. Each selection change enables or disables the
 * host's OK button, and a double-click on a class or method node calls host.activate. refresh
 * reloads the tree from the provider and restores the saved expansion and selection. buildRequest
 * converts the selected node into a ClassFilter, built either from a path name or from heap items.
 */
package com.zendeno.frontend.classtree;

import com.app.ui.TreeUtils;
import com.app.ui.cells.QuickSearchTree;
import com.app.common.util.LookAndFeelUtils;
import com.zendeno.core.comm.calltree.ClassNode;
import com.zendeno.core.comm.calltree.MethodNode;
import com.zendeno.core.comm.calltree.PackageNode;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.aggregation.UiCallbacks;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectionPanel
        extends JPanel {
    private static final String selectionKey = "zendeno.views.memory.packageSelection";
    /**
     * Fixed preferred size in pixels, reported to hosts through getPreferredWidth and
     * getPreferredHeight.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 400;

    private Host host;
    private UiCallbacks.ToolbarCallbacks provider;
    /**
     * When true, the title and the caption drop the package wording, and only a MethodNode
     * selection enables OK.
     */
    private boolean classOnly;
    private QuickSearchTree tree;
    private JScrollPane scrollPane;

    /**
     * initTree must run first, because it creates the tree and scrollPane that layoutComponents
     * and addListeners use.
     */
    public SelectionPanel(Host host, UiCallbacks.ToolbarCallbacks provider, boolean classOnly) {
        this.host = host;
        this.provider = provider;
        this.classOnly = classOnly;
        initTree();
        layoutComponents();
        addListeners();
    }

    /**
     * A PathNode selection takes priority and yields a name-based filter. Otherwise a MethodNode
     * or ClassNode yields a filter over heap items using the provider's filter source. Any other
     * selection, or none, yields null.
     */
    public ClassFilter buildRequest() {
        String selectedName = getSelectedName();
        HeapItem[] selectedItems = getSelectedItems();

        if (selectedName != null) {
            return new ClassFilter(selectedName);
        } else if (selectedItems != null) {
            return new ClassFilter(selectedItems, provider.getFilterSource());
        } else {
            return null;
        }
    }

    /**
     * Assumes every tree node is a DefaultMutableTreeNode; the cast fails for any other node type.
     */
    private PathNode getSelectedClassNode() {
        TreePath selectedPath = tree.getSelectionPath();

        if (selectedPath != null) {
            DefaultMutableTreeNode lastNode =
                    (DefaultMutableTreeNode)selectedPath.getLastPathComponent();

            if (lastNode instanceof PathNode) {
                return (PathNode)lastNode;
            }
        }

        return null;
    }

    private String getSelectedName() {
        PathNode selectedNode = getSelectedClassNode();

        return selectedNode != null ? selectedNode.getPathName() : null;
    }

    /**
     * @return selected class ids or null if none selected
     */
    private HeapItem[] getSelectedItems() {
        TreePath selectedPath = tree.getSelectionPath();

        if (selectedPath != null) {
            DefaultMutableTreeNode lastNode =
                    (DefaultMutableTreeNode)selectedPath.getLastPathComponent();

            // Each ClassInfo becomes an instance-of-class item keyed by its id, so three
            // ClassInfos give three items; an empty getMethods result gives an empty array rather
            // than null.
            if (lastNode instanceof MethodNode) {
                ClassInfo[] classInfos = ((MethodNode)lastNode).getMethods();
                HeapItem[] items = new HeapItem[classInfos.length];

                for (int i = 0; i < classInfos.length; i++) {
                    items[i] = new HeapItem(HeapItemType.INSTANCE_OF_CLASS, classInfos[i].getId());
                }

                return items;
            } else if (lastNode instanceof ClassNode) {
                return new HeapItem[] { ((ClassNode)lastNode).getInfo() };
            }
        }

        return null;
    }

    public void refresh() {
        // Selection and expanded paths are captured before the root is replaced, so they can be
        // reapplied afterwards.
        PathNode rootNode = provider.getRootNode();
        TreePath selectedPath = tree.getSelectionPath();
        List expandedPaths = TreeUtils.getExpandedPaths(tree);
        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();

        // The model is emptied before the new root is installed, so the tree first sees the old
        // structure removed and then the new one added.
        model.setRoot(null);
        model.setRoot(rootNode);
        // The identity mapper reapplies the saved paths unchanged.
        TreeUtils.expandMapped(tree, expandedPaths, new TreeUtils.TreePathMapper() {
            public TreePath map(TreePath path, TreeModel model) {
                return path;
            }
        });
        if (selectedPath != null) {
            tree.setSelectionPath(selectedPath);
            tree.makeVisible(selectedPath);
        }
    }

    int getPreferredWidth() {
        return WIDTH;
    }

    int getPreferredHeight() {
        return HEIGHT;
    }

    String getTitle() {
        // For example, classOnly true gives "Select a Class" and false gives "Select a Class or
        // Package".
        return "Select a Class" + (classOnly ? "" : " or Package");
    }

    String getHelpKey() {
        return selectionKey;
    }

    protected void initTree() {
        tree = new QuickSearchTree(new DefaultTreeModel(new PathNode()));
        // Under the Aqua look and feel click toggling is switched off; otherwise nodes toggle on a
        // single click instead of the usual two.
        if (LookAndFeelUtils.isAquaLookAndFeel()) {
            tree.setClickToggling(false);
        } else {
            tree.setClickCountToToggle(1);
        }
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Single selection means getSelectionPath describes the whole selection, which every
        // reader in this class relies on.
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new SelectionTreeCellRenderer());
        scrollPane = new JScrollPane(tree);
    }

    protected void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // GridBagLayout copies the constraints, insets included, on each add, so later edits to
        // this shared object affect only components added afterwards.
        constraints.insets = new Insets(3, 3, 0, 3);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        // Three rows in one column: this caption, then the scroll pane taking all spare space,
        // then an unstretched hint with a 3-pixel bottom gap.
        add(new JLabel("Available classes" + (classOnly ? "" : " and packages")
                + " in the profiled JVM:"), constraints);
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets.top = 0;
        add(scrollPane, constraints);
        constraints.gridy++;
        constraints.insets.bottom = 3;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        add(new JLabel("Type into the tree to start quick search"), constraints);
        constraints.gridy++;
    }

    protected void addListeners() {
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // OK follows hasClassSelection on every selection change, including when the
                // selection is cleared.
                host.getOkButton().setEnabled(hasClassSelection());
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click activates the host only for a MethodNode or ClassNode, whatever
                // classOnly is.
                if (e.getClickCount() == 2) {
                    if (isOpenableSelection()) {
                        host.activate();
                    }
                }
            }
        });
    }

    private boolean hasClassSelection() {
        TreePath selectionPath = tree.getSelectionPath();

        // With classOnly set, only a MethodNode qualifies; without it, any node that is not a
        // PackageNode does.
        return selectionPath != null
                && (classOnly
                ? selectionPath.getLastPathComponent() instanceof MethodNode
                : !(selectionPath.getLastPathComponent() instanceof PackageNode));
    }

    private boolean isOpenableSelection() {
        TreePath selectionPath = tree.getSelectionPath();

        if (selectionPath == null) {
            return false;
        }

        Object lastPathComponent = selectionPath.getLastPathComponent();

        return lastPathComponent instanceof MethodNode
                || lastPathComponent instanceof ClassNode;
    }

    /**
     * The panel's callbacks into its container: the OK button it toggles, and the action run on a
     * double-click.
     */
    interface Host {
        JButton getOkButton();

        void activate();
    }
}
