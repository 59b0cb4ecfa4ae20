/*
 * Entry for one recording profile; invoking it asks the session's details panel to select that
 * profile. Its name is the profile's name. Its small icon is a 25 by 12 pixel bar gauge whose
 * filled width follows the profile's overhead score, which is recomputed on every paint. toString
 * returns that stored name.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.RecordingOverhead;
import com.zendeno.export.RecordingProfile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.UIManager;

public class SessionSelectAction extends ToolbarAction
{
    private RecordingProfile profileItem;

    private SessionFrame session;

    public SessionSelectAction(RecordingProfile profile, SessionFrame session)
    {
        profileItem = profile;

        putValue(Action.NAME, profile.getName());
        putValue(Action.SMALL_ICON, new UsageIcon());

        this.session = session;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.getDetailsPanel().selectProfile(profileItem);
    }

    @Override
    public String toString()
    {
        return (String) getValue(NAME);
    }

    private class UsageIcon implements Icon
    {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // bar width is proportional to the overhead percentage of the profile
            final RecordingOverhead overhead = RecordingOverhead.create(profileItem);
            // The score is scaled by 1E-2 over the 23 pixels between the border columns. For
            // example, a log score of 50 gives (int)(23 * 0.01 * 50) = 11 pixels of fill, starting
            // one pixel in from the left edge.
            int w = (int) ((getIconWidth() - 2) * 1E-2 * overhead.getLogScore());
            g.setColor(UIManager.getColor("ProgressBar.foreground"));
            g.fillRect(x + 1, y, w, getIconHeight());
            g.setColor(Color.DARK_GRAY);
            // The outline is drawn after the fill so it sits on top. It ends at width-1 and
            // height-1, so the 25x12 frame stays inside the icon's bounds.
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth()
        {
            return 25;
        }

        @Override
        public int getIconHeight()
        {
            return 12;
        }
    }
}
