/*
 * Toolbar action with a localized name and tooltip, a back-arrow icon and a Ctrl+Shift+R
 * accelerator. When triggered, it asks its owning TelemetryGroupView to select its first group.
 */
package com.zendeno.frontend.probe.telemetry;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReturnToOverviewAction extends ToolbarAction
{
    private static final KeyStroke SHORTCUT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    private static final Icon BACK_ICON = CommonIcons.loadCommonIcon("browser_backward_16.png");
    /**
     * Set once in the constructor; actionPerformed acts on this view and on nothing else.
     */
    private TelemetryGroupView owner;

    public ReturnToOverviewAction(TelemetryGroupView owner)
    {
        this.owner = owner;
        setActionName(ProbeMessages.getString("return.to.overview.action"));
        putValue(SHORT_DESCRIPTION, ProbeMessages.getString("return.to.overview.description"));
        putValue(SMALL_ICON, BACK_ICON);
        putValue(ACCELERATOR_KEY, SHORTCUT_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // All the work is done by the owner, so what "first" means depends on how the owner orders
        // its groups.
        owner.selectFirstGroup();
    }
}
