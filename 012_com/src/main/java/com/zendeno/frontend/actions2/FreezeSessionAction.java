/*
 * Switches a session back and forth between two states each time it fires, and swaps its own name,
 * icons and tooltip to describe the next switch. The int field state records which of the two
 * labels is showing, and that decides what actionPerformed does. In the freeze state it swaps the
 * labels, refreshes the views, calls onConnectionEstablished on the controller and sets the status
 * bar to 3. In the unfreeze state it swaps them back, calls onDisconnected and sets the status bar
 * to 1.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.SessionStatusBar;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.FrontendFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Freeze the main views and profile in the background, or unfreeze.
 *
 */
public class FreezeSessionAction extends BaseAction
{
    public static final Icon unfreezeIcon = FrontendUtil.loadImage("unfreeze_16.png");
    public static final Icon freezeIcon = FrontendUtil.loadImage("freeze_16.png");

    private static final Icon unfreezeLargeIcon = FrontendUtil.loadImage("unfreeze_24.png");
    private static final Icon freezeLargeIcon = FrontendUtil.loadImage("freeze_24.png");

    /**
     * Only these two values are ever stored in state, and each branch of actionPerformed matches
     * exactly one of them.
     */
    private static final int freezeState = 1;
    private static final int unfreezeState = 2;

    private FrontendFrame frame;
    private int state;


    public FreezeSessionAction(FrontendFrame frame)
    {
        this.frame = frame;

        showFreezeAction();

        // The labels are set, but the action stays disabled until setEnabled(true) is called on
        // it.
        setEnabled(false);
    }


    public void actionPerformed(ActionEvent ev)
    {
        SessionController controller = frame.getMenuBarHolder();
        SessionStatusBar statusBar = frame.getStatusBar();
        if (state == freezeState)
        {
            // Swapping the labels also flips state, so the next event takes the other branch.
            showUnfreezeAction();

            controller.refreshViews();
            controller.onConnectionEstablished();

            statusBar.setState(3);
        }
        else if (state == unfreezeState)
        {
            showFreezeAction();

            controller.onDisconnected();

            statusBar.setState(1);
        }
    }


    /**
     * Prepare the action for freezing the views.
     */
    public void showFreezeAction()
    {
        state = freezeState;

        putValue(NAME, "Freeze Session");
        putValue(SMALL_ICON, freezeIcon);
        putValue("largeIcon", freezeLargeIcon);
        putValue(SHORT_DESCRIPTION, "Freeze views and continue profiling in the background");
    }


    /**
     * Prepare the action for unfreezing the views.
     */
    public void showUnfreezeAction()
    {
        state = unfreezeState;

        putValue(NAME, "Unfreeze Session");
        putValue(SMALL_ICON, unfreezeIcon);
        putValue("largeIcon", unfreezeLargeIcon);
        putValue(SHORT_DESCRIPTION, "Unfreeze views and show continuous profiling data");
    }
}
