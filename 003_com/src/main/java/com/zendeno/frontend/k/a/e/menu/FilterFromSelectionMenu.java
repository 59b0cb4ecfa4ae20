/*
 * Builds a context menu for a call tree that offers filter entries taken from the selected method
 * node. updateSelection records the selected tree node whenever the tree selection changes. The
 * menu listener rebuilds the menu each time it opens: it walks from the node's class name up
 * through its enclosing packages to decide which package entries to offer, then appends a method
 * entry. The action starts disabled, and populateMenu leaves the menu empty while it stays
 * disabled or while no suitable node is selected.
 */
package com.zendeno.frontend.k.a.e.menu;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.config.AgentConfig;
import com.zendeno.filter.FilterList;
import com.zendeno.config.methods.MethodKey;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.FilterRule;
import com.zendeno.core.model.MatchMode;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.views.tree.actions.DataType;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.viewers.analysis.calltree.MethodTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

public class FilterFromSelectionMenu extends BaseAction implements DataType {
    private CallTreeView view;
    /**
     * Set only by updateSelection; null when the tree has no selection or the last selected node
     * is not a MethodTreeNode.
     */
    private MethodTreeNode selectedNode;

    private class MenuPopulator implements MenuListener {
        private JMenu menu;

        public MenuPopulator(JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void menuSelected(MenuEvent e) {
            // Rebuilt on every opening so the entries follow the current selection and the current
            // filter configuration.
            populateMenu(menu);
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        private void populateMenu(JMenu menu) {
            // Cleared first so earlier entries never pile up, and so every early return below
            // leaves the menu empty.
            menu.removeAll();

            if (selectedNode == null) return;

            if (!isEnabled()) return;

            ClassDescriptor classDescriptor = selectedNode.getDescriptor();

            if (classDescriptor == null) return;

            if (!classDescriptor.isInstrumentable()) return;

            AgentConfig config = ((FrontendSession)view.getSession()).getSessionConf();
            FilterList classFilters = config.getClassFilters();

            String className = classDescriptor.getName();

            // When resolve returns true, the loop only collects unignorable entries and the switch
            // on the original rule is skipped.
            boolean alwaysUsePackages = MatchMode.resolve(className, ((FrontendSession)view.getSession()).getAnalysisOptions().isPackageMode());

            List<String> unignorables = new ArrayList<>();
            List<String> profilables = new ArrayList<>();
            List<String> compactables = new ArrayList<>();

            // The rule for the full class name decides, for the whole walk, which lists get
            // filled; an original rule other than PROFILED or COMPACT adds nothing in the switch
            // branch.
            FilterRule originalRule = classFilters.classify(className, MatchMode.NONE);

            // Walk up from the class name through all enclosing packages
            while (className != null) {
                FilterRule rule = classFilters.classify(className, MatchMode.NONE);

                if (alwaysUsePackages) {
                    if (rule != FilterRule.IGNORED) unignorables.add(className);
                } else {
                    switch (originalRule) {
                        case PROFILED:
                            if (rule != FilterRule.IGNORED) unignorables.add(className);
                            if (rule != FilterRule.COMPACT) profilables.add(className);
                            break;
                        case COMPACT:
                            if (rule != FilterRule.IGNORED) unignorables.add(className);
                            if (rule != FilterRule.PROFILED) compactables.add(className);
                            break;
                    }
                }

                // Searching from the second-to-last character skips a trailing dot, so for
                // "com.a.B" the walk yields "com.a.B", then "com.a.", then "com."; for "com." no
                // earlier dot exists, the index is -1 and the loop ends, as it also does for an
                // index of 0.
                int index = className.lastIndexOf('.', className.length() - 2);

                if (index > 0) {
                    className = className.substring(0, index + 1);
                } else {
                    className = null;
                }
            }

            // Entries appear in groups: profiled packages first, then unignorable ones, then
            // compact ones, each in the order the walk found them, from the most specific name to
            // the outermost package.
            for (String profilable : profilables) {
                menu.add(new ProfiledPackageMenuItem(profilable, view).create());
            }

            for (String unignorable : unignorables) {
                menu.add(new PackageMenuItem(unignorable, view).create());
            }

            for (String compactable : compactables) {
                menu.add(new CompactPackageMenuItem(compactable, view).create());
            }

            List<MethodKey> methodKeys = config.getMethodFilters().getEntries();

            MethodRef methodRef = selectedNode.getMethodRef();

            MethodKey methodKey = new MethodKey(classDescriptor.getName(), methodRef.getMethodName(), methodRef.getMethodSignature());

            // The method entry is offered only when the configured method filter entries hold no
            // key equal to the one built from the selected node's class, method name and
            // signature.
            if (!methodKeys.contains(methodKey)) {
                menu.add(new MethodMenuItem(methodKey, view).create());
            }
        }
    }

    public FilterFromSelectionMenu(CallTreeView view) {
        this.view = view;
        setMenu(createMenu(), 0);
        setActionName(CommonMessages.getString("add.filter.from.selection.action"));
        // Starts disabled; populateMenu checks isEnabled and leaves the menu empty until the
        // action is enabled.
        setEnabled(false);
    }

    public JMenu createMenu() {
        JMenu menu = new ActionMenu((String) getValue(NAME));
        menu.addMenuListener(new MenuPopulator(menu));
        return menu;
    }

    @Override
    public boolean supportsMultipleSelection() {
        return false;
    }

    @Override
    protected boolean isShownInToolbar() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void updateSelection(JTree tree) {
        // Reset first so any early return leaves no stale node from an earlier selection.
        selectedNode = null;

        if (tree == null) return;

        TreePath selectionPath = tree.getSelectionPath();

        if (selectionPath == null) return;

        Object node = selectionPath.getLastPathComponent();

        if (!(node instanceof MethodTreeNode)) return;

        selectedNode = (MethodTreeNode)node;
    }
}
