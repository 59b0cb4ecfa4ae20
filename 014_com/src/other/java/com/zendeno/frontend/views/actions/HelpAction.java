/*
 * Opens help for the active CascadingFrame, falling back to the owning ProfilerWindow's view title
 * as the help id.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.BaseWindow;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JFrame;

public class HelpAction extends ToolbarAction
{
    public static final Icon smallIcon = IconLoader.loadIcon("help_16.png");
    public static final Icon largeIcon = IconLoader.loadIcon("help_24.png");

    private ProfilerWindow frame;

    public HelpAction(ProfilerWindow frame)
    {
        this.frame = frame;

        putValue(NAME, "Help");
        putValue("toolbarText", "Help");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Documentation for ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Frame activeFrame = null;
        String helpId;

        // Takes the first active CascadingFrame among all frames; if none is active, activeFrame
        // stays null.
        for (Frame frame : JFrame.getFrames()){
            if (frame instanceof CascadingFrame && frame.isActive()){
                activeFrame = frame;
                break;
            }
        }

        // A frame that implements BaseWindow.HelpProvider chooses its own id; otherwise the owning
        // window's view title is used.
        if (activeFrame != null && activeFrame instanceof BaseWindow.HelpProvider){
            helpId = ((BaseWindow.HelpProvider)activeFrame).getHelpId();
        } else {
            helpId = frame.getViewTitle();
        }

        // The help id is handed to the context returned by IconLoader.getContext().
        IconLoader.getContext().openHelp(helpId);
    }
}
