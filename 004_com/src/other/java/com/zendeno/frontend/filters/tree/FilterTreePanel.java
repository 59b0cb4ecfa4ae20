/*
 * Shows the configured filter entries as a read-only package tree in a dialog. Each time the
 * dialog is shown, setVisible reads the entries from the host's FilterSettingsDialog view, builds
 * a fresh DefaultTreeModel and hands it to the PackageTree. addFilterEntry flattens groups
 * recursively and splits each pattern into dot-separated segments. addPathNodes walks those
 * segments and calls findOrCreateNode, which reuses a matching child or inserts a new one, keeping
 * siblings sorted.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.CustomScrollPane;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.backend.filters.FilterEntry;
import com.zendeno.backend.filters.FilterGroup;
import com.zendeno.backend.filters.PackageKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.filters.FilterSettingsDialog;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class FilterTreePanel extends BaseDialog {
    // ---------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------

    private static final int defaultWidth = 500;
    private static final int defaultHeight = 500;

    // ---------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------

    private PackageTree tree;
    private CustomScrollPane treeScrollPane;

    private SettingsHost settings;

    // ---------------------------------------------------------------------------
    // Constructors/initializers
    // ---------------------------------------------------------------------------

    public FilterTreePanel(SettingsHost settings) {
        super(settings.getWindow());
        this.settings = settings;
        init();
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        tree = new PackageTree();
        treeScrollPane = new CustomScrollPane(tree);
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        // The tree cannot be edited here, so there is nothing to cancel and only the confirming
        // button stays visible.
        getCancelButton().setVisible(false);
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("filter.tree.title");
    }

    // ---------------------------------------------------------------------------
    // BaseDialog
    // ---------------------------------------------------------------------------

    @Override
    protected JComponent createMainComponent() {
        // One column with two rows: the explanatory header, then the tree scroll pane, which takes
        // up the remaining height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"));
        panel.add(new HtmlLabel(FrontendMessages.getHtml("filter.tree.header"
                , "This package-tree representation of the configured filters is <b>read-only</b>. To change filter settings, please use the" +
                        "\"Define Filters\" tab in the filter settings.")), "growx");
        panel.add(treeScrollPane, "grow");
        return panel;
    }

    @Override
    protected int getPreferredWidth() {
        return defaultWidth;
    }

    @Override
    protected int getPreferredHeight() {
        return defaultHeight;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The model is rebuilt on every show, so changes made on the filter settings tab since
            // the last opening are picked up.
            FilterSettingsDialog dlg = settings.getView(FilterSettingsDialog.class);
            List<FilterEntry> entries = dlg.getFilterEntries();
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
            DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
            // A catch-all node comes first whenever the first entry is not PROFILED. It reads [all
            // packages] when there are no entries and [all other packages] otherwise.
            if (entries.size() == 0 || entries.get(0).getPackageKind() != PackageKind.PROFILED) {
                rootNode.add(new PackageTreeNode(entries.size() == 0 ? "[all packages]" : "[all other packages]", PackageKind.PROFILED));
            }
            for (FilterEntry entry : entries)
                addFilterEntry(entry, rootNode);
            tree.setModel(treeModel);
            // After the new model is set, the view scrolls back to the top and every node is
            // expanded.
            tree.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            TreeUtils.expandAll(tree);
        }
        super.setVisible(visible);
    }

    private void addFilterEntry(FilterEntry entry, DefaultMutableTreeNode rootNode) {
        // Groups add no node of their own; their members are added directly under the root, and
        // nested groups are flattened the same way.
        if (entry instanceof FilterGroup) {
            for (FilterEntry member : ((FilterGroup)entry).getEntries())
                addFilterEntry(member, rootNode);
        }
        else {
            String pattern = entry.getPattern();
            // Only one trailing asterisk is removed. For example, com.foo.* becomes com.foo. and
            // then splits into com and foo, because split drops trailing empty strings.
            if (pattern.endsWith("*"))
                pattern = pattern.substring(0, pattern.length()-1);
            String[] parts = pattern.split("\\.");
            addPathNodes(rootNode, new LinkedList<>(Arrays.asList(parts)), pattern, entry.getPackageKind());
        }
    }

    private void addPathNodes(DefaultMutableTreeNode node, LinkedList<String> parts, String pattern, PackageKind profileState) {
        String currentPart = parts.removeFirst();
        // Despite its name, this flag is true while further segments remain. It is false only for
        // the final segment, which is the one that receives the entry's PackageKind.
        boolean lastPart = parts.size() > 0;
        PackageTreeNode existingNode = findOrCreateNode(node, currentPart, pattern, profileState, lastPart);
        if (lastPart)
            addPathNodes(existingNode, parts, pattern, profileState);
    }

    private PackageTreeNode findOrCreateNode(DefaultMutableTreeNode node, String currentPart, String pattern, PackageKind profileState, boolean lastPart) {
        for (int i=0; i<node.getChildCount(); ++i) {
            PackageTreeNode child = (PackageTreeNode)node.getChildAt(i);
            // The match compares against the bare segment name, before any asterisk is appended
            // below. When an existing node is reached as the final segment, its state is
            // overwritten, so a later entry for the same path wins.
            if (child.getUserObject().equals(currentPart)) {
                if (!lastPart)
                    child.setProfileState(profileState);
                return child;
            }
        }
        // A final segment gets an asterisk unless the pattern ended with a dot. com.foo.* leaves
        // foo unchanged, while com.foo.Bar gives Bar*. Intermediate segments keep a null state and
        // so render with the plain package icon.
        if (!lastPart && !pattern.endsWith("."))
            currentPart += "*";
        PackageTreeNode newNode = new PackageTreeNode(currentPart, lastPart ? null : profileState);
        // always append $-objects at the end of the root node
        boolean inserted = false;
        // At the root level, names starting with $ skip the sorted search and fall through to the
        // append below. Everywhere else the new node goes before the first sibling that compares
        // greater, ignoring case.
        if (node.getParent() != null || !currentPart.startsWith("$")) {
            for (int i = 0; i < node.getChildCount(); ++i) {
                PackageTreeNode child = (PackageTreeNode) node.getChildAt(i);
                String childName = (String) child.getUserObject();
                if (childName.compareToIgnoreCase(currentPart) > 0) {
                    node.insert(newNode, i);
                    inserted = true;
                    break;
                }
            }
        }
        // This covers $-names at the root as well as names that sort after every existing sibling,
        // including the first child of an empty node.
        if (!inserted)
            node.add(newNode);
        return newNode;
    }
}
