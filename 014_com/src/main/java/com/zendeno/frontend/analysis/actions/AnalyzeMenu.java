/*
 * Toolbar and menu action that groups the analysis actions a host supplies into one "Analyze" menu
 * and forwards tree, filter, enable and cleanup calls to each of them. The host fills the list
 * once in the constructor and the menu is built from it. AbstractAnalysis.addAction looks up
 * instances here with findActionByClass to chain follow-up actions.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.tree.action.TreeBoundAction;
import com.zendeno.frontend.views.calltree.analysis.AnalysisHost;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;

public class AnalyzeMenu extends MenuAction implements TreeBoundAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("analyze_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("analyze_24.png");

    private final List<AnalysisAction> actions = new ArrayList<AnalysisAction>();
    
    public AnalyzeMenu(AnalysisHost host)
    {
        // The list must be filled before buildMenu, which adds one item per collected action.
        host.collectAnalysisActions(actions);

        initMenu(buildMenu(), 0);
        putValue("Name", "Analyze");
        putValue("SmallIcon", smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[] {"Analyze"});
        // Through the override below this also disables every collected action.
        setEnabled(false);
    }

    /**
     * True only when the host supplied no actions.
     */
    public boolean getButtonSize()
    {
        return actions.isEmpty();
    }

    /**
     * Matches the exact runtime class, so an instance of a subclass is not found.
     */
    public AnalysisAction findAction(Class<? extends AnalysisAction> action)
    {
        for (AnalysisAction analysisAction : actions)
            if (analysisAction.getClass() == action)
                return analysisAction;

        return null;
    }

    public JMenu buildMenu()
    {
        JMenu menu = new MenuButton((String) getValue("Name"));
        configureMenu(menu);

        for (AnalysisAction action : actions)
            menu.add(action);

        return menu;
    }

    @Override
    public boolean isRunning()
    {
        return false;
    }

    @Override
    public void setTree(JTree tree)
    {
        for (AnalysisAction action : actions)
            action.setTree(tree);
    }

    /**
     * Each action decides its own state first; the menu is enabled when at least one action is.
     */
    public void updateEnabled(boolean hasNodes, boolean singleNodeSelected, boolean isControlPopupVisible)
    {
        boolean result = false;

        for (AnalysisAction action : actions)
        {
            action.updateEnabled(hasNodes, singleNodeSelected, isControlPopupVisible);
            result |= action.isEnabled();
        }

        // The super call avoids the override, which would push one flag onto all actions and undo
        // the individual states just computed.
        super.setEnabled(result);
    }

    @Override
    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        for (AnalysisAction action : actions)
            action.setEnabled(flag);
    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    /**
     * Disposes the current and kept result views of every action that is not chained.
     */
    public void refreshActions()
    {
        for (AnalysisAction action : actions)
            action.clearPending();
    }

    public void applyFilter(ButtonStateUpdater filter)
    {
        for (AnalysisAction action : actions)
            action.setCurrentFilter(filter);
    }

    public AnalysisAction findActionByClass(Class<? extends ResultAction> actionClass)
    {
        for (AnalysisAction analysisAction : actions)
            if (analysisAction.getClass() == actionClass)
                return analysisAction;

        return null;
    }
}
