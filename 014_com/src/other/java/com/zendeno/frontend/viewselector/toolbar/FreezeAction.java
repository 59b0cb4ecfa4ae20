/*
 * Toolbar action that toggles between freezing and unfreezing the current view, swapping its name,
 * two-line toolbar text, icons and tooltip with each state. getButtonSize sets the unfrozen state
 * and showUnfreezeAction the frozen one, and both then ask the frame's menus to update their
 * actions. The action starts unfrozen and disabled.
 */
package com.zendeno.frontend.viewselector.toolbar;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.TitledPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FreezeAction extends ToolbarAction {

    public static final Icon unfreezeSmallIcon = IconLoader.getIcon("unfreeze_16.png");

    public static final Icon freezeSmallIcon = IconLoader.getIcon("freeze_16.png");

    private static final Icon unfreezeLargeIcon = IconLoader.getIcon("unfreeze_24.png");

    private static final Icon freezeLargeIcon = IconLoader.getIcon("freeze_24.png");

    private TitledPanel<SessionFrame> context;

    private boolean frozen;

    public FreezeAction(TitledPanel<SessionFrame> context) {
        this.context = context;
        // Calling getButtonSize here sets every display value before the action is first shown.
        getButtonSize();
        setEnabled(false);
    }

    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (this.frozen) {
            getButtonSize();
            // Leaving the frozen state also calls update(1) on the frame's menus and refreshes all
            // views of the main panel, which freezing does not.
            context.getFrame().createMenus().update(1);
            context.getFrame().getMainPanel().refreshViews();
        } else {
            showUnfreezeAction();
        }
    }

    public void getButtonSize() {
        this.frozen = false;
        putValue(Action.NAME, "Freeze View");
        putValue("toolbarText", new String[]{"Freeze", "View"});
        putValue(Action.SMALL_ICON, freezeSmallIcon);
        putValue("largeIcon", freezeLargeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Freeze current view and continue profiling in the background");
        refreshViews();
    }

    public void showUnfreezeAction() {
        this.frozen = true;
        putValue(Action.NAME, "Unfreeze View");
        putValue("toolbarText", new String[]{"Unfreeze", "View"});
        putValue(Action.SMALL_ICON, unfreezeSmallIcon);
        putValue("largeIcon", unfreezeLargeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Unfreeze current views and show continuous profiling data");
        refreshViews();
    }

    private void refreshViews() {
        context.getFrame().createMenus().updateActions();
    }

    public int adjustIndex(int curIndex) {
        // While frozen every index maps to -1; otherwise it passes through, so 5 stays 5.
        return this.frozen ? -1 : curIndex;
    }
}
