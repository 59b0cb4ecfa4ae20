/*
 * Action that opens help for where the user is. If the active application frame is a named window
 * it uses that window's name, and otherwise the view name from the owning frame.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.window.WindowFrame;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;

public class HelpContentsAction extends ToolbarAction
{
    public static final Icon icon = FrontendUtil.loadImage("help_16.png");
    public static final Icon largeIcon = FrontendUtil.loadImage("help_24.png");

    private BaseFrame owner;

    public HelpContentsAction(BaseFrame owner) {
        this.owner = owner;
        putValue(Action.NAME, "Help Contents");
        putValue("toolbarText", "Help");
        putValue(Action.SMALL_ICON, icon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Help system for ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Frame currentFrame = null;
        Frame[] frames = JFrame.getFrames();
        // Java has at most one active window at a time, so the first active AppFrame found is the
        // focused one.
        for (int i = 0; i < frames.length; i++) {
            Frame frame = frames[i];
            if (frame instanceof AppFrame && frame.isActive()) {
                currentFrame = frame;
                break;
            }
        }

        String viewName;
        if (currentFrame != null && currentFrame instanceof WindowFrame)
            viewName = ((WindowFrame)currentFrame).getWindowName();
        else
            viewName = owner.getViewName();

        FrontendUtil.showHelp(viewName);
    }
}
