/*
 * Waiting panel with a gear icon, a ProgressPanel and a Skip button on one row and an optional
 * HTML message on the row below. The Skip button stays hidden until setSkipVisible(true) and runs
 * whatever Runnable setSkipAction last stored, doing nothing when none is set.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ProgressPanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WaitPanel extends JPanel {
  private static final Icon GEAR_ICON = DialogUtil.loadIcon("gear_time_32.png");

  private ProgressPanel progressBar;
  private JButton skipButton;
  private Runnable skipAction;
  private HtmlLabel messageLabel;

  public WaitPanel() {
    initComponents();
    layoutComponents();
  }

  public ProgressPanel getProgressBar() {
    return progressBar;
  }

  public void setSkipAction(Runnable skipAction) {
    this.skipAction = skipAction;
  }

  private void initComponents() {
    progressBar = new ProgressPanel(false);
    progressBar.setBackground(SwingUtils.getControlBackgroundColor());

    skipButton = new JButton(Messages.getString("skip.action"));
    skipButton.setVisible(false);
    skipButton.addActionListener(e -> {
      if (skipAction != null) {
        skipAction.run();
      }
    });

    messageLabel = new HtmlLabel(" ");
    messageLabel.setVisible(false);
  }

  private void layoutComponents() {
    setBackground(SwingUtils.getControlBackgroundColor());
    // Three columns with a 10 px gap after the icon; the message row skips the icon column, grows
    // across the rest and starts from a width of 100.
    setLayout(new MigLayout("insets 5", "[]10[][]", "[align 50%][]"));

    add(new JLabel(GEAR_ICON));
    add(progressBar);
    add(skipButton, "aligny bottom");
    add(messageLabel, "newline, growx, w 100, skip");
  }

  public void setSkipVisible(boolean skipVisible) {
    skipButton.setVisible(skipVisible);
  }

  public void setMessage(String message) {
    // Null hides the label without clearing it, so the previous text stays in place.
    if (message == null) {
      messageLabel.setVisible(false);
    } else {
      messageLabel.setVisible(true);
      messageLabel.setText(message);
    }
  }
}
