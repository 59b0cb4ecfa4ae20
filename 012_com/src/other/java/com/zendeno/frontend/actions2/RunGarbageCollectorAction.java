/*
 * Forwards each firing to requestStop on the frame's SessionController; the action holds the frame
 * only to reach that controller.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.MainFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action for running the garbage collector in the profiled application.
 *
 */
public class RunGarbageCollectorAction extends BaseAction
{
    /**
     * The icons are loaded once per class and shared by every instance.
     */
    private static final Icon smallIcon = FrontendUtil.loadImage("recycle_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("recycle_24.png");

    private MainFrame frame;

    public RunGarbageCollectorAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Run Garbage Collector");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Run garbage collector in profiled application");

        // Created disabled, so toolbar and menu entries cannot trigger it until setEnabled(true)
        // is called.
        setEnabled(false);
    }


    public void actionPerformed(ActionEvent ev)
    {
        frame.getMenuBarHolder().requestStop();
    }
}
