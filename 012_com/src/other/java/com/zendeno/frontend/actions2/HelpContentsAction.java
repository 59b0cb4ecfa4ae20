/*
 * Opens help for a topic that depends on which window is active. When the active window is a
 * session host frame, its title text is the topic. Otherwise the main model's help topic is used.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.CascadeFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionWindow;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JFrame;

public class HelpContentsAction extends ToolbarAction {

    public static final Icon helpSmallIcon = FrontendUtil.loadImage("help_16.png");
    public static final Icon helpLargeIcon = FrontendUtil.loadImage("help_24.png");

    private GraphModel mainFrame;

    public HelpContentsAction(GraphModel mainFrame) {
        this.mainFrame = mainFrame;

        putValue(NAME, "Help Contents");
        putValue(SMALL_ICON, helpSmallIcon);
        putValue("largeIcon", helpLargeIcon);
        putValue(SHORT_DESCRIPTION, "Help system for ZendeNo");
    }

    public void actionPerformed(ActionEvent e) {
        Frame frame = null;
        Frame[] frames = JFrame.getFrames();
        // Takes the first active CascadeFrame among all frames of the application. If none is
        // active, frame stays null.
        for (Frame f : frames) {
            if ((f instanceof CascadeFrame) && f.isActive()) {
                frame = f;
                break;
            }
        }

        String topic;
        // For a host frame, its title text is used directly as the help topic. A null frame or any
        // other frame type falls through to the main model's topic.
        if (frame != null && (frame instanceof SessionWindow.HostFrame)) {
            SessionWindow.HostFrame hostFrame = (SessionWindow.HostFrame) frame;
            topic = hostFrame.getTitleText();
        } else {
            topic = mainFrame.getHelpTopic();
        }
        FrontendUtil.showHelp(topic);
    }

}
