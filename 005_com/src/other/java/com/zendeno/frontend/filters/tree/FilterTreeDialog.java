/*
 * Read-only dialog that shows the configured filters as a package tree. Each time it is made
 * visible, it reads the current filter list from the FilterSettingsPanel view of the SettingsHost,
 * builds a new tree model and installs it in the PackageTree before the window appears. addPackage
 * flattens filter groups and splits each pattern on dots. addPathNodes walks the segments
 * recursively, and findOrCreateNode reuses or inserts one node per segment. Leaves get their rule
 * type and intermediate nodes get none.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterGroup;
import com.zendeno.filter.FilterRuleType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.filters.FilterSettingsPanel;
import com.zendeno.frontend.panels.SettingsHost;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class FilterTreeDialog extends AbstractDialog {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 500;

    /**
     * Tree and scroll pane are created in createButtons, and the pane is placed in the content
     * panel by getScaledSavedBounds. The tree keeps its instance but gets a new model on each
     * showing.
     */
    private PackageTree packageTree;
    private ScrollPane treeScrollPane;
    /**
     * Supplies the owner window and the FilterSettingsPanel whose filters are displayed.
     */
    private SettingsHost settings;

    public FilterTreeDialog(SettingsHost settings) {
        super(settings.getWindow());
        this.settings = settings;
        initialize2();
    }

    @Override
    protected void createButtons() {
        // The tree and scroll pane are created here rather than in the constructor, because the
        // superclass builds its content during initialize2(), which calls getScaledSavedBounds()
        // before the constructor body could run.
        super.createButtons();
        packageTree = new PackageTree();
        treeScrollPane = new ScrollPane(packageTree);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // The cancel button is hidden after the superclass has built the button row, because
        // nothing in this dialog can be edited.
        getCancelButton().setVisible(false);
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("filter.tree.title");
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        // Two rows in one growing column: the header label, then the tree pane after an unrelated
        // gap. The tree pane takes the extra height.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
        p.add(new HtmlLabel(FrontendMessages.getHtml("filter.tree.header", "This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please use the\"Define Filters\" tab in the filter settings.")), "growx");
        p.add(treeScrollPane, "grow");
        return p;
    }

    @Override
    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Filters are read anew on every showing, so the tree matches the panel's list at that
            // moment.
            List<FilterConfig> filters = settings.getView(FilterSettingsPanel.class).getFilters();

            DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
            DefaultTreeModel model = new DefaultTreeModel(root);
            // A catch-all PROFILED node is added first unless the first filter is itself PROFILED.
            // With no filters it reads [all packages]; when the first filter has another type it
            // reads [all other packages].
            if (filters.size() == 0 || filters.get(0).getType() != FilterRuleType.PROFILED) {
                String defaultPackage = filters.size() == 0 ? "[all packages]" : "[all other packages]";
                root.add(new FilterTreeNode(defaultPackage, FilterRuleType.PROFILED));
            }
            for (FilterConfig filter : filters) {
                addPackage(filter, root);
            }
            // The model is installed only once it is complete. The view is then scrolled to its
            // top-left corner and every node is expanded, so each opening starts at the top.
            packageTree.setModel(model);
            packageTree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            TreeUtils.expandAll(packageTree);
        }
        super.setVisible(visible);
    }

    private void addPackage(FilterConfig filter, DefaultMutableTreeNode root) {
        // Groups add no node of their own; their members are added recursively under the same
        // root.
        if (filter instanceof FilterGroup) {
            FilterGroup group = (FilterGroup)filter;
            for (FilterConfig f : group.getFilters()) {
                addPackage(f, root);
            }
        } else {
            String packageName = filter.getPattern();
            // Example: com.foo.* becomes com.foo. and splits into com and foo, because split drops
            // the trailing empty string. com.foo.Bar splits into com, foo and Bar.
            if (packageName.endsWith("*")) {
                packageName = packageName.substring(0, packageName.length() - 1);
            }
            String []path = packageName.split("\\.");
            LinkedList<String> pathList = new LinkedList<String>(Arrays.asList(path));
            // The stripped package name is passed along so the leaf can tell whether the pattern
            // ended with a dot.
            addPathNodes(root, pathList, packageName, filter.getType());
        }
    }

    private void addPathNodes(DefaultMutableTreeNode parent, LinkedList<String> path, String packageName, FilterRuleType type) {
        // The list must be non-empty. Each call consumes one segment, so the recursion depth
        // equals the segment count and the list is empty once the leaf is handled.
        String s = path.removeFirst();
        boolean isIntermediate = path.size() > 0;
        FilterTreeNode node = findOrCreateNode(parent, s, packageName, type, isIntermediate);
        if (isIntermediate) {
            addPathNodes(node, path, packageName, type);
        }
    }

    private FilterTreeNode findOrCreateNode(DefaultMutableTreeNode parent, String text, String packageName, FilterRuleType type, boolean isIntermediate) {
        // Lookup compares the plain segment text, so a leaf stored with a trailing * is not
        // matched here. For that reason com.foo.* and com.foo* give a node foo and a separate node
        // foo*.
        for (int i=0; i<parent.getChildCount(); i++) {
            FilterTreeNode child = (FilterTreeNode)parent.getChildAt(i);
            if (child.getUserObject().equals(text)) {
                // Reaching an existing node as the last segment overwrites its rule type, so when
                // several filters name the same node the later one wins. A match on an
                // intermediate segment keeps the node's type.
                if (!isIntermediate) {
                    child.setRuleType(type);
                }
                return child;
            }
        }
        // A leaf gets a * suffix unless the stripped pattern ended with a dot: com.foo* gives
        // foo*, while com.foo.* gives foo.
        if (!isIntermediate && !packageName.endsWith(".")) {
            text = text + "*";
        }
        // Intermediate nodes get a null rule type, which the renderer shows with the package icon.
        FilterTreeNode newNode = new FilterTreeNode(text, isIntermediate ? null : type);
        boolean inserted = false;
        // The new node goes before the first child whose text compares greater, ignoring case. At
        // root level, names starting with $ skip this search and are appended at the end. So is
        // any name that sorts after all its siblings.
        if (parent.getParent() != null || !text.startsWith("$")) { // sorted insert, except for top-level names starting with $
            for (int i=0; i<parent.getChildCount(); i++) {
                String compareText = (String)((FilterTreeNode)parent.getChildAt(i)).getUserObject();
                if (compareText.compareToIgnoreCase(text) > 0) {
                    parent.insert(newNode, i);
                    inserted = true;
                    break;
                }
            }

        }
        if (!inserted) {
            parent.add(newNode);
        }
        return newNode;
    }

}
