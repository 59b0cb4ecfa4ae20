/*
 * Brings one given DockableView to the front of the frame's main panel through showViewOf when
 * fired. The view's name is read once in the constructor for both the label and the tooltip, so a
 * later change of that name does not show here.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.BaseAction;
import com.app.ui.SizedIcon;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.view.DockableView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action for switching between views. Uses a blank icon.
 *
 */
public class SwitchViewAction extends BaseAction
{
    /**
     * A single blank SizedIcon of 32 by 16 is shared by every instance as its small icon.
     */
    static private final Icon blankIcon = new SizedIcon(32, 16);

    private FrontendFrame frame;
    private DockableView<FrontendFrame> view;


    public SwitchViewAction(FrontendFrame frame, DockableView<FrontendFrame> v)
    {
        this.frame = frame;
        view = v;

        String name = view.getName();

        putValue(NAME, name);
        putValue(SMALL_ICON, blankIcon);
        putValue(SHORT_DESCRIPTION, name);
    }

    public void actionPerformed(ActionEvent ev)
    {
        frame.getMainPanel().showViewOf(view);
    }
}
