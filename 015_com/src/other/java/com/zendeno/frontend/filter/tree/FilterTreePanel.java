/*
 * Dialog that shows the configured filter rules as a read-only package tree. Each time it is made
 * visible, setVisible reads the current rule list from the FilterPage in the settings context and
 * builds a new tree model. addFilter flattens groups, and addPath walks the dot-separated name
 * segments. getOrAddChild finds or creates one node per segment and inserts it in case-insensitive
 * order. The finished model is set on the FilterTree and fully expanded.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.CustomScrollPane;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.config.filter.FilterGroup;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.filter.FilterPage;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class FilterTreePanel extends DialogBase {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 500;

    /**
     * createContent adds scrollPane, so createControls must have created these before the content
     * is built.
     */
    private FilterTree filterTree;
    private CustomScrollPane scrollPane;
    private SettingsContext settings;

    public FilterTreePanel(SettingsContext settings) {
        super(settings.getDialogParent());
        this.settings = settings;
        setupDialog();
    }

    @Override
    protected void createControls() {
        super.createControls();
        filterTree = new FilterTree();
        scrollPane = new CustomScrollPane(filterTree);
    }

    @Override
    protected void finishSetup() {
        super.finishSetup();
        // The view only displays data, so the dialog keeps just its OK-style close button.
        getCancelButton().setVisible(false);
    }

    @Override
    protected String getDialogTitle() {
        return "Filter tree";
    }

    @Override
    protected JComponent createContent() {
        JPanel contentPane = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
        contentPane.add(new HtmlLabel("<html>This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please use the"
                + "\"Define Filters\" tab in the filter settings."), "growx");
        contentPane.add(scrollPane, "grow");
        return contentPane;
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            FilterPage filterPage = settings.findView(FilterPage.class);
            List filters = filterPage.getFilterList();
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
            DefaultTreeModel model = new DefaultTreeModel(root);
            // The synthetic entry appears when the list is empty ("[all packages]") or when the
            // first rule is not PROFILED ("[all other packages]"). It is always PROFILED.
            if (filters.size() == 0 || ((FilterRule) filters.get(0)).getType() != FilterType.PROFILED) {
                root.add(new FilterTreeNode(filters.size() == 0 ? "[all packages]" : "[all other packages]", FilterType.PROFILED));
            }
            for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
                FilterRule filterRule = (FilterRule) iterator.next();
                addFilter(filterRule, root);
            }
            // A new model is built on every open, so the tree shows the filter list as it is when
            // the dialog opens.
            filterTree.setModel(model);
            // An empty rectangle at the origin scrolls the view back to the top.
            filterTree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            TreeUtils.expandAll(filterTree);
        }
        super.setVisible(visible);
    }

    private void addFilter(FilterRule filter, DefaultMutableTreeNode root) {
        // Groups are flattened, and their rules are added to the same root in order.
        if (filter instanceof FilterGroup) {
            FilterGroup filterGroup = (FilterGroup) filter;
            for (FilterRule filterRule : filterGroup.getRules()) {
                addFilter(filterRule, root);
            }
        }
        else {
            String filterString = filter.getName();
            // Example: "com.foo.*" loses the "*" and becomes "com.foo.". split drops the trailing
            // empty string, which leaves ["com", "foo"].
            if (filterString.endsWith("*")) {
                filterString = filterString.substring(0, filterString.length() - 1);
            }
            LinkedList<String> pathElements = new LinkedList<String>(Arrays.asList(filterString.split("\\.")));
            addPath(root, pathElements, filterString, filter.getType());
        }
    }

    private void addPath(DefaultMutableTreeNode parent, LinkedList<String> pathElements, String filterString, FilterType type) {
        String elem = pathElements.removeFirst();
        // leaf is true while more segments remain after this one, so the recursion continues. It
        // is false only for the last segment.
        boolean leaf = pathElements.size() > 0;
        FilterTreeNode child = getOrAddChild(parent, elem, filterString, type, leaf);
        if (leaf) {
            addPath(child, pathElements, filterString, type);
        }
    }

    /**
     * The lookup compares against the raw segment, before any "*" is appended below.
     */
    private FilterTreeNode getOrAddChild(DefaultMutableTreeNode parent, String elem, String filterString, FilterType type, boolean leaf) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            FilterTreeNode child = (FilterTreeNode) parent.getChildAt(i);
            if (child.getUserObject().equals(elem)) {
                // Only the last segment takes the rule's type, so an existing intermediate node
                // keeps its state.
                if (!leaf) {
                    child.setProfilingState(type);
                }
                return child;
            }
        }
        // The last segment gets a trailing "*" unless the stripped name ended with ".". So
        // "com.foo*" gives a node "foo*", while "com.foo.*" gives "foo".
        if (!leaf && !filterString.endsWith(".")) {
            elem += '*';
        }
        // Intermediate segments get a null type, which the renderer draws as a package.
        FilterTreeNode newChild = new FilterTreeNode(elem, leaf ? null : type);
        boolean inserted = false;
        // top-level entries starting with "$" are appended instead of sorted in
        if (parent.getParent() != null || !elem.startsWith("$")) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                FilterTreeNode otherChild = (FilterTreeNode) parent.getChildAt(i);
                // The new node goes before the first sibling that sorts after it ignoring case,
                // which keeps siblings in alphabetical order. If no such sibling exists, it is
                // appended at the end.
                if (((String) otherChild.getUserObject()).compareToIgnoreCase(elem) > 0) {
                    parent.insert(newChild, i);
                    inserted = true;
                    break;
                }
            }
        }
        if (!inserted) {
            parent.add(newChild);
        }
        return newChild;
    }

}
