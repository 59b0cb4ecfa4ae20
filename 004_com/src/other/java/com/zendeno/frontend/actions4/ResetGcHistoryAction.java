/*
 * Holds no target and only fires a resetGC property change when triggered, leaving the reset
 * itself to whatever listens on the action. It starts disabled.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ResetGcHistoryAction extends ToolbarAction
{
    public static final String resetGcProperty="resetGC";

    private static final Icon smallIcon=FrontendUtil.loadImage("reset_gc_16.png");
    private static final Icon largeIcon=FrontendUtil.loadImage("reset_gc_24.png");

    public ResetGcHistoryAction()
    {
        putValue(Action.NAME,FrontendMessages.getMessage("reset.gc.history.action"));
        putValue(Action.SMALL_ICON,smallIcon);
        putValue("largeIcon",largeIcon);
        putValue(Action.SHORT_DESCRIPTION,FrontendMessages.getMessage("reset.gc.history.description"));
        setToolbarText(FrontendMessages.getMessage("reset.gc.history.toolbar"));

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Both values are null, so standard property-change support fires the event every time
        // rather than dropping it as an unchanged value.
        firePropertyChange(resetGcProperty,null,null);
    }
}
