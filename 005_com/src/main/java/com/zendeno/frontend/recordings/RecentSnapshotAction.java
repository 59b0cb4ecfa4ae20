/*
 * Menu action for one stored recording profile that applies the profile through the frame's
 * recording profile manager. Its icon is a small bar whose filled length shows the estimated
 * overhead of the profile, and the estimate is worked out again on each paint.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.StartupOverheadEstimator;
import com.zendeno.settings3.ProfileFilter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecentSnapshotAction extends ToolbarAction {
    private ProfileFilter snapshot;
    private FrontendContext frame;

    public RecentSnapshotAction(ProfileFilter snapshot, FrontendContext frame) {
        this.snapshot = snapshot;
        // The profile name doubles as the action name and as the toString result.
        setName(snapshot.getName());
        putValue(SMALL_ICON, new UsageBarIcon());
        this.frame = frame;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.getRecordingProfileManager().applyProfile(snapshot);
    }

    @Override
    public String toString() {
        // Returns the action name, so any component that renders the action through toString shows
        // the profile name.
        return (String) getValue(NAME);
    }

    private class UsageBarIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // bar length is proportional to the estimated overhead percentage
            int filledOut = (int) ((getIconWidth() - 2) * 0.01 * StartupOverheadEstimator.create(snapshot).getOverheadPercent());
            g2.setColor(SwingUtils.getUiColor("ProgressBar.foreground"));
            // Starts one pixel in so the fill sits inside the outline drawn next.
            g2.fillRect(x + 1, y, filledOut, getIconHeight());
            g2.setColor(SwingUtils.getUiColor("Label.foreground"));
            // drawRect covers width plus one pixel, so one is subtracted to keep the outline
            // within 25 by 12.
            g2.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 25;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
