/*
 * Calls updateMark(true) on a markable view, the counterpart of MarkCurrentValuesAction's call
 * with false. It has no large icon, uses a spacer as its small icon, and starts disabled.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.memory.MarkableView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveMarkAction extends ToolbarAction
{
    private MarkableView view;

    public RemoveMarkAction(MarkableView view)
    {
        this.view=view;

        putValue(Action.NAME,FrontendMessages.getMessage("remove.mark.action"));
        putValue(Action.SHORT_DESCRIPTION,FrontendMessages.getMessage("remove.mark.description"));
        putValue(Action.SMALL_ICON,FrontendUtil.spacerIcon);
        setToolbarText(FrontendMessages.getMessage("remove.mark.toolbar"));

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.updateMark(true);
    }
}
