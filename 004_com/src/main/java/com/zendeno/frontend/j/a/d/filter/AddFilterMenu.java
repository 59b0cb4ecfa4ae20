/*
 * Builds the "add filter" submenu of a call tree view from the currently selected node. The
 * tree-selection callback only records the selected CallTreeNode. The menu is rebuilt from that
 * node each time it is opened. The rebuild walks from the class name up through each enclosing
 * package prefix. For each name it offers compact, ignore or include filter actions, leaving out
 * those already in that state, and it ends with an ignore-method action. The action starts
 * disabled; enabling it is left to other code.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.welneria.framework.gui.SimpleAction;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.filter.FilterSettings;
import com.zendeno.backend.methods.Config;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.ClassFilterMode;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ProfiledState;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.tree.actions.TreeSelectionAware;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

public class AddFilterMenu extends SimpleAction implements TreeSelectionAware {
    private static final Icon menuIcon = FrontendUtil.loadImage("settings_filters_16.png");

    private CallTreeView owner;
    /**
     * Null when nothing is selected or when the last path component is not a CallTreeNode; read
     * only when the menu opens.
     */
    private CallTreeNode selectedNode;

    public AddFilterMenu(final CallTreeView owner) {
        this.owner = owner;

        // The menu object is created once here, but its items are filled only when it is selected.
        setMenu(createMenu(), 0);

        putValue(Action.NAME, FrontendMessages.getMessage("add.filter.from.selection.action"));
        putValue(Action.SMALL_ICON, menuIcon);
        // While disabled, populateMenu also checks isEnabled and leaves the menu empty.
        setEnabled(false);
    }

    public JMenu createMenu() {
        final JMenu menu = new SimpleAction.ActionMenu((String) getValue(Action.NAME));

        menu.addMenuListener(new AddFilterMenuListener(menu));

        return menu;
    }

    @Override
    protected boolean isToolbarItem() {
        return false;
    }

    @Override
    public boolean isPrimaryAction() {
        return false;
    }

    @Override
    public void selectionChanged(final JTree tree) {
        // Cleared first so that every early return below leaves no stale node from an earlier
        // selection.
        selectedNode = null;

        if (tree == null) {
            return;
        }

        final TreePath path = tree.getSelectionPath();
        if (path == null) {
            return;
        }

        final Object node = path.getLastPathComponent();
        if (node instanceof CallTreeNode) {
            selectedNode = (CallTreeNode) node;
        }
    }

    @Override
    public boolean isPopupOnly() {
        return false;
    }

    private class AddFilterMenuListener implements MenuListener {
        private JMenu menu;

        public AddFilterMenuListener(final JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void menuSelected(final MenuEvent event) {
            populateMenu(menu);
        }

        private void populateMenu(final JMenu menu) {
            // Old items are removed before any early return, so an unusable selection shows an
            // empty menu rather than entries from a previous node.
            menu.removeAll();

            if (selectedNode == null || !isEnabled()) {
                return;
            }

            final ClassRecord rootClass = selectedNode.getClassDesc();
            // Missing or non-filterable classes get no entries at all, not even the ignore-method
            // item.
            if (rootClass == null || !rootClass.isFilterable()) {
                return;
            }

            final MainWindow mainWindow = (MainWindow) owner.getOwnerWindow();
            final SessionConfig config = mainWindow.getSessionConf();
            final FilterSettings filterSettings = config.getFilterSettings();

            final String rootClassName = rootClass.getClassName();
            // For agent classes only ignore entries are offered, whatever the filter state of the
            // root class.
            final boolean rootAgentPackage = ClassFilterMode.isAgentClass(rootClassName, mainWindow.getProfilingSettings()
                    .getAgentPackages());

            // The root class's state decides which kinds of entries are offered for every name in
            // the walk, not just for the class itself.
            final ProfiledState rootClassFilter = filterSettings.getState(rootClassName, ClassFilterMode.NONE);

            final List<String> compact = new ArrayList<String>();
            final List<String> ignored = new ArrayList<String>();
            final List<String> profiled = new ArrayList<String>();

            // Example walk for root "a.b.C": "a.b.C", then "a.b.", then "a.", then stop; searching
            // from length - 2 skips the trailing dot of a package prefix.
            String className = rootClassName;
            while (className != null) {
                final ProfiledState classFilter = filterSettings.getState(className, ClassFilterMode.NONE);

                if (rootAgentPackage) {
                    if (classFilter != ProfiledState.IGNORED) {
                        ignored.add(className);
                    }
                } else {
                    // A root state other than PROFILED or COMPACT, such as IGNORED, matches no
                    // case, so no package entries are added for a non-agent class.
                    switch (rootClassFilter) {
                    // Profiled root: each name can be ignored or compacted unless it is already in
                    // that state.
                    case PROFILED:
                        if (classFilter != ProfiledState.IGNORED) {
                            ignored.add(className);
                        }
                        if (classFilter != ProfiledState.COMPACT) {
                            compact.add(className);
                        }
                        break;
                    // Compact root: each name can be ignored or included as profiled unless it is
                    // already in that state.
                    case COMPACT:
                        if (classFilter != ProfiledState.IGNORED) {
                            ignored.add(className);
                        }
                        if (classFilter != ProfiledState.PROFILED) {
                            profiled.add(className);
                        }
                        break;
                    }
                }

                // step up to the enclosing package, keeping the trailing dot
                final int dotPos = className.lastIndexOf('.', className.length() - 2);
                // A dot at index 0, or no dot before the last character, ends the walk.
                if (dotPos > 0) {
                    className = className.substring(0, dotPos + 1);
                } else {
                    className = null;
                }
            }

            // Items appear grouped as compact, then ignore, then include, each group running from
            // the class itself out to the broadest package.
            for (final String entry : compact) {
                menu.add(new CompactFilterAction(entry, owner).m());
            }

            for (final String entry : ignored) {
                menu.add(new IgnoreFilterAction(entry, owner).m());
            }

            for (final String entry : profiled) {
                menu.add(new IncludeFilterAction(entry, owner).m());
            }

            // The method is matched by class name, method name and signature. It is offered only
            // when no equal Config is already ignored, so the check relies on Config equality.
            final List<Config> ignoredMethods = config.getIgnoredMethods().getMethods();
            final FrameRef method = selectedNode.getMethodDesc();
            final Config selectedMethod = new Config(rootClass.getClassName(), method.getMethodName(), method.getMethodSignature());
            if (!ignoredMethods.contains(selectedMethod)) {
                menu.add(new IgnoreMethodAction(selectedMethod, owner).m());
            }
        }

        @Override
        public void menuDeselected(final MenuEvent event) {
        }

        @Override
        public void menuCanceled(final MenuEvent event) {
        }
    }
}
