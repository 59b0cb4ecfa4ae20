/*
 * Shows help for the topic that fits the window the user is working in. On each trigger it looks
 * for the active application frame. A holder frame supplies its own topic; otherwise the topic
 * comes from the active view holder given at construction.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.WindowHolder;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JFrame;

public class HelpAction extends ToolbarAction {
    public static final Icon helpIcon = Dialogs.getIcon("help_16.png");
    public static final Icon helpLargeIcon = Dialogs.getIcon("help_24.png");
    
    private ActiveViewHolder owner;

    public HelpAction(ActiveViewHolder owner) {
        this.owner = owner;
        // The menu text comes from the framework's Messages bundle, while the toolbar text and
        // tooltip come from FrontendMessages.
        setMenuText (Messages.getString("help.action"));
        setToolbarText(FrontendMessages.getMessage("help.toolbar"));
        putValue(SMALL_ICON, helpIcon);
        putValue("largeIcon", helpLargeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("help.description"));
    }

    public void actionPerformed(ActionEvent e) {
        Frame activeFrame = null;
        // Takes the first active BaseFrame. When no frame is active, activeFrame stays null, the
        // instanceof test below fails, and the owner's topic is used.
        for (Frame frame : JFrame.getFrames()) {
            if (frame instanceof BaseFrame && frame.isActive()) {
                activeFrame = frame;
                break;
            }
        }
        String topic;
        if (activeFrame instanceof WindowHolder.HolderFrame) {
            WindowHolder.HolderFrame holderFrame = (WindowHolder.HolderFrame) activeFrame;
            topic = holderFrame.getHelpTopic();
        }
        else {
            topic = owner.getHelpTopic();
        }

        Dialogs.getInstance().showHelp(topic);
    }

}
