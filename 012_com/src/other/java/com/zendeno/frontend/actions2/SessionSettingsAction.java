/*
 * Opens the session settings dialog for the frame's current session. The dialog is owned by the
 * event's window, or by the frame's window when there is none. A section and subsection set
 * beforehand, as GlobalFiltersAction sets them, are passed to the dialog once and then cleared to
 * null.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.classpath.SessionSettingsDialog;
import com.zendeno.frontend.MainFrame;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionSettingsAction extends BaseAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("settings_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("settings_24.png");

    private MainFrame frame;
    private String section;
    private String subsection;

    public SessionSettingsAction(MainFrame frame)
    {
        this.frame = frame;
        setEnabled(false);

        putValue(NAME, "Session Settings");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Settings for the current session");
    }


    public void setSection(String section)
    {
        this.section = section;
    }


    public void setSubsection(String subsection)
    {
        this.subsection = subsection;
    }


    public void actionPerformed(ActionEvent ev)
    {
        Window owner = getEventWindow(ev);
        if (owner == null)
            owner = frame.getWindow();

        SessionSettingsDialog dialog = SessionSettingsDialog.getInstance(owner, frame);
        dialog.setSession(frame.getSession());
        dialog.setSection(section);
        // Each value is cleared right after use, so a later plain click opens the dialog with no
        // section or subsection preselected.
        section = null;
        dialog.setSubsection(subsection);
        subsection = null;
        dialog.setVisible(true);

        if (!dialog.isConfirmed()) dialog.commit();
    }
}
