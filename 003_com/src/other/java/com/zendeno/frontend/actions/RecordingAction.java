/*
 * Defines a menu action that starts one configured recording through the session's recording
 * controller. Its small icon draws that recording's progress as a partly filled bar. The icon
 * reads the progress from RecordingState each time it paints, so the bar follows the current value
 * without the action updating itself.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.GuiAction;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.config.settings.RecordingSettings;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.RecordingState;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecordingAction extends GuiAction {
  private RecordingSettings recording;
  private FrontendSession frame;

  public RecordingAction(RecordingSettings recording, FrontendSession frame) {
    this.recording = recording;
    setActionName(recording.getName());
    // One icon instance stays with the action; its inner class reads the enclosing recording field
    // when painting.
    putValue("SmallIcon", new ProgressIcon());
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.getRecordingController().startRecording(recording);
  }

  @Override
  public String toString() {
    // Returns the name stored from recording.getName() in the constructor.
    return (String) getValue("Name");
  }

  private class ProgressIcon implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D graphics2D = (Graphics2D) g;
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // filled width follows the recording's progress in percent
      int w = (int) ((getIconWidth() - 2) * 0.01 * RecordingState.of(recording).getProgress());
      graphics2D.setColor(ThemeColors.get("ProgressBar.foreground"));
      // The fill starts one pixel inside the border; for example, at 50 percent the width is 23 *
      // 0.01 * 50 = 11.5, truncated to 11 pixels.
      graphics2D.fillRect(x + 1, y, w, getIconHeight());
      graphics2D.setColor(ThemeColors.get("Label.foreground"));
      // Width and height minus one keep the outline inside the 25 by 12 box, from x to x + 24.
      graphics2D.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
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
