package com.zendeno.frontend.filtertree;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterGroup;
import com.zendeno.a.filter.FilterType;
import com.zendeno.frontend.filters.FilterSettingsPanel;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/*
 * Read-only view of a package tree.
 */
public class FilterTreeView extends OkCancelDialog {

    private static final int PREFERRED_WIDTH = 500;

    private static final int PREFERRED_HEIGHT = 500;

	private static final String VIEW_KEY = "zendeno.sessions.filters.view";

    private FilterTree tree;

    private JScrollPane scrollPane;

    private FilterSettingsPanel filters;

    public FilterTreeView(AppDialog owner, FilterSettingsPanel filters) {
        super(owner);
        this.filters = filters;
        buildDialog();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        tree = new FilterTree();
        scrollPane = new JScrollPane(tree);
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        // The view is read-only, so only the confirming button stays visible.
        getCancelButton().setVisible(false);
    }

    protected String getHelpKey() {
        return VIEW_KEY;
    }

    @Override
    protected String getDialogTitle2() {
        return "Filter tree";
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));

        panel.add(new DetailLabel("<html>This package-tree representation of the configured filters is <b>read-only</b>. " +
                "To change filter settings, please use the\"Define Filters\" tab in the filter settings."), "growx");
        panel.add(scrollPane, "grow");

        return panel;
    }

    @Override
    protected int getContentWidth() {
		return PREFERRED_WIDTH;
	}

	@Override
    protected int getContentHeight() {
        return PREFERRED_HEIGHT;
    }

    public void setVisible(boolean on) {
        // The tree is rebuilt each time the dialog is shown, so it always matches the current
        // filters.
        if (on) {
            // get filters from the "Define Filters" tab
            List filterList = filters.getDefineFilters().getFilters();

            // create package tree
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
            DefaultTreeModel model = new DefaultTreeModel(rootNode);

            // if there are no filters or the first filter is an exclusive one, insert "all packages" or "all other packages" node
            if (filterList.size() == 0 || ((FilterConfig)filterList.get(0)).getType() == FilterType.EXCLUSIVE) {
                rootNode.add(new PackageTreeNode(filterList.size() == 0 ? "[all packages]" : "[all other packages]", FilterType.INCLUSIVE));
            }
            for (FilterConfig filter : (List<FilterConfig>)filterList) {
                addFilterNode(filter, rootNode);
            }

            // set model and scroll to top of tree
            tree.setModel(model);
            // Scrolls to the top so a reused dialog does not keep the old scroll position.
            tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));

            expandAll();
        }
        super.setVisible(on);
    }

    private void addFilterNode(FilterConfig filter, DefaultMutableTreeNode rootNode) {
        // Groups are flattened: their members are added directly below the root, not below a group
        // node.
        if (filter instanceof FilterGroup) {
            for (FilterConfig childFilter : (List<FilterConfig>)((FilterGroup)filter).getFilters()) {
                addFilterNode(childFilter, rootNode);
            }
        }
        else {
            String name = filter.getName();
            // One trailing "*" is removed; a name such as "com.foo.*" splits into "com" and "foo".
            if (name.endsWith("*"))
                name = name.substring(0, name.length() - 1);
            // A mutable copy is needed because addPath consumes segments from the front.
            LinkedList segments = new LinkedList(Arrays.asList(name.split("\\.")));
            addPath(rootNode, segments, name, filter.getType());
        }
    }

    /**
     * Add a path to the package tree.
     * @param node a parent node to which the path will be added
     * @param segments a list containing the segments to add
     * @param origName the filter name without a trailing wildcard
     * @param pkg the filter type set on the last segment
     */
    private void addPath(DefaultMutableTreeNode node, LinkedList segments, String origName, FilterType pkg) {

        // The list must not be empty; split always returns at least one element, so this holds for
        // the first call.
        String segment = (String)segments.removeFirst();

        // whether more segments follow this one
        boolean isPackage = (segments.size() > 0);

        PackageTreeNode child = findOrAddChild(node, segment, origName, pkg, isPackage);

        if (isPackage)
            addPath(child, segments, origName, pkg);
    }

    /**
     * Find the child node underneath <tt>node</tt> for <tt>segment</tt>. If not available, create it and insert it in a sorted manner.
     * Returns the newly found or created child node.
     */
    private PackageTreeNode findOrAddChild(DefaultMutableTreeNode node, String segment, String origName, FilterType pkg, boolean isPackage) {

        // find child
        for (int i = 0; i < node.getChildCount(); i++) {
            PackageTreeNode childNode = (PackageTreeNode)node.getChildAt(i);

            // When two filters share a segment they share a node; the filter that ends there sets
            // the type.
            if (childNode.getUserObject().equals(segment)) {
                // the last segment carries the filter type
                if (!isPackage) {
                    childNode.setPkg(pkg);
                }

                return childNode;
            }
        }

        // the last segment gets a wildcard unless the filter name ends with a dot
        if (!isPackage) {
            // With "com.foo." the last piece is "foo", shown without a star; "com.foo" gives
            // "foo*". Matching by name happens before this, so an existing "foo*" node never
            // matches "foo".
            if (!origName.endsWith("."))
                segment = segment + "*";
        }

        // the child was not found, so add it in a sorted manner
        PackageTreeNode child = new PackageTreeNode(segment, isPackage ? null : pkg);

        boolean appended = false;
        // Top-level names starting with "$" skip sorting and always go to the end.
        if (node.getParent() != null || !segment.startsWith("$")) {
            // insert alphabetically, ignoring case; top-level names starting with "$" are appended
            for (int i = 0; i < node.getChildCount(); i++) {
                PackageTreeNode childNode = (PackageTreeNode)node.getChildAt(i);
                String str = (String)childNode.getUserObject();
                // The new node goes before the first sibling that sorts after it, ignoring case,
                // so siblings stay in order.
                if (str.compareToIgnoreCase(segment) > 0) {
                    node.insert(child, i);
                    appended = true;
                    break;
                }
            }
        }
        if (!appended) {
            node.add(child);
        }

        return child;
    }

    private void expandAll() {
        // Depth-first order visits children before parents; expanding every path still opens the
        // whole tree.
        for (Enumeration it= ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration(); it.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)it.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
    }

}
