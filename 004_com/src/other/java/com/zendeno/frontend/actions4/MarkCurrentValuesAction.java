/*
 * Calls updateMark(false) on a markable view when triggered. RemoveMarkAction calls the same
 * method with true, so this flag alone separates setting a mark from removing it. The action
 * starts disabled and has to be enabled by whoever owns the view.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.memory.MarkableView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkCurrentValuesAction extends ToolbarAction
{
    private static final Icon smallIcon=FrontendUtil.loadImage("mark_16.png");
    private static final Icon largeIcon=FrontendUtil.loadImage("mark_24.png");

    private MarkableView view;

    public MarkCurrentValuesAction(MarkableView view)
    {
        this.view=view;

        putValue(Action.NAME,FrontendMessages.getMessage("mark.current.values.action"));
        putValue(Action.SHORT_DESCRIPTION,FrontendMessages.getMessage("mark.current.values.description"));
        putValue(Action.SMALL_ICON,smallIcon);
        putValue("largeIcon",largeIcon);
        setToolbarText(FrontendMessages.getMessage("mark.current.values.toolbar"));

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.updateMark(false);
    }
}
