/*
 * Read-only dialog that draws the configured method call filters as a package tree. Each time it
 * is shown, setVisible reads the filter list from the settings dialog's define panel, adds a
 * catch-all entry when needed and passes every filter to addEntry. Groups are flattened
 * recursively, and each plain filter name is split on dots and walked by addPathNodes, which
 * creates or reuses one node per segment through findOrAddChild. The model is rebuilt from scratch
 * on every show, so the tree matches the list at that moment.
 */
package com.zendeno.frontend.packagetree;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.TreeUtil;
import com.zendeno.frontend.filters.FilterSettingsDialog;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.filter.GroupFilterConfig;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class PackageFilterPanel extends AbstractDialog {
    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 500;
    private PackageTree tree;
    private JScrollPane scrollPane;
    /**
     * Source of the filter list; setVisible reads only its define panel.
     */
    private FilterSettingsDialog settings;

    public PackageFilterPanel(StackedDialog owner, FilterSettingsDialog settings) {
        super(owner);
        this.settings = settings;
        initDialog();
    }

    @Override
    protected void createButtons() {
        // computeSize adds scrollPane to the content panel, so it relies on this method having
        // created it first.
        super.createButtons();
        tree = new PackageTree();
        scrollPane = new JScrollPane(tree);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // Nothing can be changed in this dialog, so the cancel button is hidden.
        getCancelButton().setVisible(false);
    }

    @Override
    protected String getTitle() {
        return "Filter tree";
    }

    @Override
    protected JComponent computeSize() {
        // Single-column content: the read-only notice on top, then the scroll pane, which takes
        // the remaining height through the growing second row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
        panel.add(new HtmlTextPane("<html>This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please use the" +
                        "\"Define Filters\" tab in the filter settings."), "growx");
        panel.add(scrollPane, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return PREFERRED_HEIGHT;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Raw list from the define panel; the entries are cast to FilterConfig below.
            List filterConfigList = this.settings.getDefinePanel().getFilterConfigs();
            // The root has an empty label and PackageTree hides it, so its children appear as
            // top-level rows.
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
            DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
            // Packages not matched by a leading profiled filter are shown as profiled
            if (filterConfigList.size() == 0 || ((FilterConfig)filterConfigList.get(0)).getType() != FilterType.PROFILED) {
                rootNode.add(new PackageTreeNode(filterConfigList.size() == 0 ? "[all packages]" : "[all other packages]", FilterType.PROFILED));
            }

            for (FilterConfig filterConfig : (List<FilterConfig>) filterConfigList) {
                this.addEntry(filterConfig, rootNode);
            }

            this.tree.setModel(treeModel);
            // Resets the view to the top-left corner before all rows are expanded.
            this.tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            TreeUtil.expandAll(this.tree);
        }

        // When the dialog is hidden, the rebuild is skipped and the call only delegates.
        super.setVisible(visible);
    }

    /**
     * Group filters add only their children, all attached to the same parent, so a group gets no
     * node of its own. A trailing "*" is cut first: "com.foo.*" becomes "com.foo." and splits into
     * ["com", "foo"], because split drops the trailing empty string.
     */
    private void addEntry(FilterConfig filterConfig, DefaultMutableTreeNode parent) {
        if (filterConfig instanceof GroupFilterConfig) {
            for (FilterConfig child : ((GroupFilterConfig)filterConfig).getFilters()) {
                this.addEntry(child, parent);
            }
        } else {
            String name = filterConfig.getName();
            if (name.endsWith("*")) {
                name = name.substring(0, name.length() - 1);
            }

            this.addPathNodes(parent, (new LinkedList<String>(Arrays.asList(name.split("\\.")))), name, filterConfig.getType());
        }

    }

    /**
     * Consumes the list from the front, one segment per tree level; only the last segment is a
     * filter leaf, and every earlier one is passed as intermediate. Example: ["com", "foo", "Bar"]
     * yields com, then foo, then Bar, and only Bar carries the filter type.
     */
    private void addPathNodes(DefaultMutableTreeNode node, LinkedList<String> list, String path, FilterType filterType) {
        String name = list.removeFirst();
        boolean hasMore = list.size() > 0;
        PackageTreeNode child = this.findOrAddChild(node, name, path, filterType, hasMore);
        if (hasMore) {
            this.addPathNodes(child, list, path, filterType);
        }
    }

    /**
     * An existing child with the same label is reused. When it is reached as the final segment,
     * its type is overwritten, so a later filter for the same package replaces the type set by an
     * earlier one.
     */
    private PackageTreeNode findOrAddChild(DefaultMutableTreeNode node, String name, String path, FilterType filtertype, boolean intermediate) {
        PackageTreeNode insertedNode;
        for (int index = 0; index < node.getChildCount(); ++index) {
            insertedNode = (PackageTreeNode)node.getChildAt(index);
            if (insertedNode.getUserObject().equals(name)) {
                if (!intermediate) {
                    insertedNode.setProfileType(filtertype);
                }

                return insertedNode;
            }
        }

        // A leaf gets a "*" unless its filter ended in ".". Example: "com.foo.Bar" and
        // "com.foo.Bar*" both show a leaf "Bar*", while "com.foo.*" shows a plain "foo".
        if (!intermediate && !path.endsWith(".")) {
            name = name + "*";
        }

        // Intermediate nodes get a null type, which the renderer draws with the plain package
        // icon.
        insertedNode = new PackageTreeNode(name, intermediate ? null : filtertype);
        boolean inserted = false;
        // Keep children sorted, except top-level entries starting with "$", which are appended
        if (node.getParent() != null || !name.startsWith("$")) {
            for (int childIndex = 0; childIndex < node.getChildCount(); ++childIndex) {
                // The new node goes before the first child whose label sorts after it, ignoring
                // case; for example, "net" lands between "com" and "org". If no label is larger,
                // the node is appended below.
                if (((String)((PackageTreeNode)node.getChildAt(childIndex)).getUserObject()).compareToIgnoreCase(name) > 0) {
                    node.insert(insertedNode, childIndex);
                    inserted = true;
                    break;
                }
            }
        }

        if (!inserted) {
            node.add(insertedNode);
        }

        return insertedNode;
    }
}
