/*
 * Turns one configured recording into a menu action. Triggering it asks the main window's
 * recording controller to start that recording. The action is named after the recording. Its icon
 * is a small bar gauge whose fill is recomputed from a fresh overhead estimate on every paint.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.intellij.ui.Gray;
import com.zendeno.config.general.Recording;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.RecordingOverheadEstimator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.UIManager;

public class RecordingAction extends ToolbarAction {

    private static final Color macBarColor = new Color(0x89FC);

    private static final Color barColor = new Color(0x75DA);

    /**
     * The recording this action starts. The icon also reads it each time it paints.
     */
    private Recording recording;

    private MainWindow mainWindow;

    public RecordingAction(Recording recording, MainWindow mainWindow) {
        this.recording = recording;
        putValue(Action.NAME, recording.getName());
        putValue(Action.SMALL_ICON, new BarIcon());

        this.mainWindow = mainWindow;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.getRecordingController().startRecording(recording);
    }

    @Override
    public String toString() {
        // Returns the recording name stored under NAME in the constructor, so any list that
        // renders actions through toString shows that name.
        return (String) getValue(Action.NAME);
    }

    // Draws a bar whose filled width reflects the estimated overhead of the recording
    private class BarIcon implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The estimate is read as a percentage of the 23-pixel inner width. For example, an
            // estimate of 40 gives (25 - 2) * 0.01 * 40 = 9.2, which the int cast truncates to 9
            // pixels.
            int w = (int) ((getIconWidth() - 2) * 0.01D * RecordingOverheadEstimator.create(recording).getEstimate());
            g2.setColor(getBarColor());
            // The fill starts one pixel in from the left edge and spans the full height. The
            // outline drawn next covers the icon's outer border pixels.
            g2.fillRect(x + 1, y, w, getIconHeight());
            g2.setColor(UIManager.getColor("Label.foreground"));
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

    /**
     * Dark look-and-feels get a fixed gray. All others use the look-and-feel's progress bar
     * foreground, so the gauge matches the theme.
     */
    private Color getBarColor() {
        if (GuiUtils.isDarkLookAndFeel()) {
            if (GuiUtils.isDarkLookAndFeel()) {
                return Gray.xA0;
            }
            return Util.isMacOS()? macBarColor : barColor;
        }
        return UIManager.getColor("ProgressBar.foreground");
    }

}
