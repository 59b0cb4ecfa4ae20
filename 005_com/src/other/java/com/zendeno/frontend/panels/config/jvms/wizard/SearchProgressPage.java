/*
 * Wizard page that shows JVM search progress and implements the searcher's listener interface.
 * Callbacks for the current directory and the found count may arrive off the event dispatch
 * thread, so they queue their label updates with invokeLater. The volatile canceled flag is set
 * from the stop button on the UI thread and read through isCanceled. reset re-arms the page for
 * another run.
 */
package com.zendeno.frontend.panels.config.jvms.wizard;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.JvmSearchHost;
import com.zendeno.frontend.panels.config.jvms.JvmSearcher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SearchProgressPage extends WizardPage implements JvmSearcher.JvmSearchListener {
  private static final String CLASS_NAME = SearchProgressPage.class.getName();

  private JLabel directoryLabel;
  private JLabel foundCountLabel;
  private JButton stopButton;
  /**
   * volatile so that a change made on the event thread is seen by another thread calling
   * isCanceled.
   */
  private volatile boolean canceled;

  public SearchProgressPage(JvmSearchHost frame) {
    super(frame, CLASS_NAME);
    buildPage();
  }

  @Override
  public void setDirectory(final String name) {
    SwingUtilities.invokeLater(() -> {
      directoryLabel.setText(name);
      Dimension size = directoryLabel.getPreferredSize();
      // Fixes the label width to the page width minus the label's x position and a 30 pixel
      // margin, so a long path is cut off instead of widening the page. For example, a page width
      // of 500 and a label x of 120 give a width of 350.
      size.width = getWidth() - directoryLabel.getX() - 30;
      directoryLabel.setPreferredSize(size);
      directoryLabel.setMaximumSize(size);
    });
  }

  @Override
  public void setJVMsFound(final int count) {
    SwingUtilities.invokeLater(() -> foundCountLabel.setText(String.valueOf(count)));
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Stop disables both stop and cancel and only raises the flag; events from any other source go
    // to the page's default handling.
    if (event.getSource() == stopButton) {
      stopButton.setEnabled(false);
      cancelButton.setEnabled(false);
      setCanceled(true);
    }
    else {
      super.actionPerformed(event);
    }
  }

  @Override
  public void reset() {
    // Clears the flag and re-enables both buttons before super.reset; the count label returns to
    // "0" through invokeLater.
    canceled = false;
    stopButton.setEnabled(true);
    cancelButton.setEnabled(true);
    setJVMsFound(0);
    super.reset();
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("searching.for.jvms.label");
  }

  @Override
  protected void init() {
    super.init();
    directoryLabel = new JLabel(" ");
    foundCountLabel = new JLabel("0");
    stopButton = ButtonBars.withBlankIcon(new JButton(FrontendMessages.getMessage("stop.search.action")));
    stopButton.putClientProperty("buttonEqualize", Boolean.FALSE);
    backButton.setVisible(false);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    stopButton.addActionListener(this);
  }

  @Override
  protected JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]2*para[][]"));
    panel.add(new MessageLabel(FrontendMessages.getText(
        "jvm.search.progress",
        "Searching for installed JVMs. You may stop the search at any time and review" +
        " the JVMs found up to that point.")), "growx, spanx");
    panel.add(new JLabel(FrontendMessages.getMessage("searching.directory.label")));
    panel.add(directoryLabel, "growx");
    panel.add(new JLabel(FrontendMessages.getMessage("jvms.found.label")));
    panel.add(foundCountLabel, "growx");
    return panel;
  }

  @Override
  protected Box createButtonBar() {
    // The bar holds only stop and cancel, separated by a 5 pixel strut.
    return ButtonBars.horizontalBox(new Component[]{stopButton, Box.createHorizontalStrut(5), cancelButton}, 1);
  }
}
