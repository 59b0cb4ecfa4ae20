/*
 * Wraps a framework progress panel in a white panel with a gear icon, an initially hidden Skip
 * button and an initially hidden message line. Callers drive progress through getProgress and show
 * or hide parts through setSkipVisible and setMessage. A click on Skip reaches the Runnable last
 * passed to setOnSkip through SkipListener, which reads the package-visible onSkip field at click
 * time.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.DetailLabel;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProgressPanel extends JPanel {

  private static final Icon gearIcon = FrontendUtil.loadImage("gear_time_32.png");

  private com.welneria.framework.gui.ProgressPanel progress;
  private JButton skipButton;
  /**
   * Package-visible so SkipListener can read it; while it is null, Skip clicks do nothing.
   */
  Runnable onSkip;
  private DetailLabel messageLabel;

  public ProgressPanel() {
    // Controls must be created before layoutControls adds them to the panel.
    buildControls();
    layoutControls();
  }

  public com.welneria.framework.gui.ProgressPanel getProgress() {
    return progress;
  }

  public void setOnSkip(Runnable onSkip) {
    this.onSkip = onSkip;
  }

  private void buildControls() {
    progress = new com.welneria.framework.gui.ProgressPanel(false);
    progress.setBackground(Color.WHITE);
    skipButton = new JButton("Skip");
    skipButton.setVisible(false);
    skipButton.addActionListener(new SkipListener(this));
    messageLabel = new DetailLabel(" ");
    messageLabel.setVisible(false);
  }

  private void layoutControls() {
    setBackground(Color.WHITE);
    // Three columns hold the icon, the progress panel and the Skip button; the message label goes
    // on a second row.
    setLayout(new MigLayout("insets 5", "[]10[][]", "[align 50%][]"));
    add(new JLabel(gearIcon));
    add(progress);
    add(skipButton, "aligny bottom");
    // skip leaves the icon column empty so the message starts under the progress panel; growx
    // stretches it from the base width of 100.
    add(messageLabel, "newline, growx, w 100, skip");
  }

  public void setSkipVisible(boolean visible) {
    skipButton.setVisible(visible);
  }

  public void setMessage(String message) {
    // A null message hides the label instead of showing empty text; the earlier text stays set but
    // invisible.
    if (message == null) {
      messageLabel.setVisible(false);
    } else {
      messageLabel.setVisible(true);
      messageLabel.setText(message);
    }
  }

}
