/*
 * Builds a read-only package tree from the filters being edited on the define tab, rebuilding it
 * each time the tab is about to be shown. Each filter name is split on dots and merged into the
 * tree one segment at a time, with groups flattened into their members. Siblings are kept sorted
 * ignoring case, and the whole tree is expanded after each rebuild.
 */
package com.zendeno.frontend.sessions.filters;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.HtmlTextPane;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.filters.model.Filter;
import com.zendeno.frontend.filters.model.FilterGroup;
import com.zendeno.frontend.sessions.filters.tree.FilterTree;
import com.zendeno.frontend.sessions.filters.tree.FilterTreeNode;
import com.zendeno.frontend.filters.ui.FilterType;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class FilterTreeView extends SettingsEditorBase {
    private static final String VIEW_KEY = "zendeno.sessions.filters.view";

    private FilterTree tree;
    private JScrollPane scrollPane;

    public FilterTreeView(FilterSettingsPage parent) {
        super(parent);
        initTree();
        initLayout();
    }

    private void initTree() {
        tree = new FilterTree();
        scrollPane = new JScrollPane(tree);
    }

    private void initLayout() {
        setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));

        add(new HtmlTextPane(
                "<html>This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please " +
                        "switch to the\"Define Filters\" tab."), "growx, wrap");
        add(scrollPane, "grow, wrap");

        FrontendUtil.enableHelp(this, VIEW_KEY);
    }

    public boolean isInputValid() {
        return true;
    }

    @Override
    public void beforeShow() {
        super.beforeShow();

        // The list comes from the define tab's editor, so edits not yet written to the document
        // are shown too.
        List<Filter> filters = ((FilterSettingsPage)getSettings()).getDefineTab().getFilters();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
        DefaultTreeModel model = new DefaultTreeModel(root);

        // With no filters, or a first filter that is excluded, everything else is profiled, so an
        // inclusive catch-all node leads the tree.
        if(filters.size() == 0 || filters.get(0).getType() == FilterType.EXCLUSIVE) {
            FilterTreeNode child = new FilterTreeNode(filters.size() == 0 ? "[all packages]" : "[all other packages]", FilterType.INCLUSIVE);
            root.add(child);
        }

        for(Filter filter : filters) {
            addFilterNode(filter, root);
        }

        tree.setModel(model);
        tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
        expandAll();
    }

    private void addFilterNode(Filter filter, DefaultMutableTreeNode parent) {
        if(filter instanceof FilterGroup) {
            FilterGroup group = (FilterGroup)filter;
            for(Filter child : group.getFilters()) {
                addFilterNode(child, parent);
            }
        } else {
            String name = filter.getName();
            // A trailing wildcard is dropped before splitting, e.g. "com.foo.*" becomes "com.foo."
            // and "com.foo*" becomes "com.foo".
            if(name.endsWith("*")) {
                name = name.substring(0, name.length() - 1);
            }

            // split drops trailing empty strings, so "com.foo." gives the path [com, foo]; the
            // full name keeps its trailing dot for findOrAddChild.
            addPath(parent, new LinkedList<String>(Arrays.asList(name.split("\\."))), name, filter.getType());
        }
    }

    private void addPath(DefaultMutableTreeNode parent, LinkedList<String> path, String fullName, FilterType type) {
        String name = path.removeFirst();
        // Only the last segment becomes a node carrying the filter type; each earlier segment
        // becomes or reuses an untyped package node.
        boolean intermediate = path.size() > 0;
        FilterTreeNode child = findOrAddChild(parent, name, fullName, type, intermediate);
        if(intermediate) {
            addPath(child, path, fullName, type);
        }
    }

    private FilterTreeNode findOrAddChild(DefaultMutableTreeNode parent, String name, String fullName, FilterType type, boolean intermediate) {
        for(int i = 0; i < parent.getChildCount(); i++) {
            FilterTreeNode node = (FilterTreeNode)parent.getChildAt(i);
            // An existing child with the same text is reused; a filter ending here overwrites its
            // type, so the later filter wins.
            if(node.getUserObject().equals(name)) {
                if(!intermediate) {
                    node.setFilterType(type);
                }
                return node;
            }
        }

        // A last segment gets a star unless the filter named a package with a trailing dot, e.g.
        // "com.foo*" ends in a node "foo*" while "com.foo.*" ends in "foo".
        if(!intermediate && !fullName.endsWith(".")) {
            name = name + "*";
        }

        FilterTreeNode newNode = new FilterTreeNode(name, intermediate ? null : type);
        boolean inserted = false;
        // The new node goes before the first sibling that sorts after it ignoring case; at the top
        // level, names starting with "$" skip this and go to the end.
        if(parent.getParent() != null || !name.startsWith("$")) {
            for(int i = 0; i < parent.getChildCount(); i++) {
                FilterTreeNode n = (FilterTreeNode)parent.getChildAt(i);
                String s = (String)n.getUserObject();
                if(s.compareToIgnoreCase(name) > 0) {
                    parent.insert(newNode, i);
                    inserted = true;
                    break;
                }
            }
        }

        if(!inserted) {
            parent.add(newNode);
        }
        return newNode;
    }

    /**
     * depthFirstEnumeration visits children before parents, and the path of every visited node is
     * expanded so all levels open.
     */
    private void expandAll() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
    }
}
