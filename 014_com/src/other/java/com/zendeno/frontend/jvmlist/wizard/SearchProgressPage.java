/*
 * Wizard page that listens to a running JvmSearch. The search reports the directory being scanned
 * and the number of JVMs found, and polls isCanceled to learn whether to stop. These callbacks may
 * arrive off the event thread, so label updates are queued with invokeLater. Stop sets the shared
 * canceled flag and disables both buttons. activate clears the flag, re-enables the buttons and
 * zeroes the count, so each visit to the page starts fresh.
 */
package com.zendeno.frontend.jvmlist.wizard;

import com.welneria.framework.gui.ButtonUtil;
import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.jvmlist.JvmSearch;
import com.zendeno.frontend.jvmlist.JvmWizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page that shows the progress and allows the user to cancel the
 * search for JVMs.
 */
public class SearchProgressPage extends JvmWizardPage implements JvmSearch.Listener {
  private static final String PAGE_ID = SearchProgressPage.class.getName();

  // UI elements
  private JLabel directoryLabel;
  private JLabel countLabel;
  private JButton stopButton;

  /**
   * Volatile because it is set from the Swing button handler and read through isCanceled by the
   * searching code, possibly on another thread.
   */
  private volatile boolean canceled;

  /**
   * Constructor.
   * @param wizard underlying wizard
   */
  public SearchProgressPage(JvmWizard wizard) {
    super(wizard, PAGE_ID);
    initPage();
  }

  @Override
  public void setDirectory(String directory) {
    SwingUtilities.invokeLater(() -> {
      directoryLabel.setText(directory);
      Dimension ds = directoryLabel.getPreferredSize();
      // Caps the label at the page width minus its x offset and a 30-pixel margin, so a long path
      // cannot widen the page; a 600-wide page with the label at x 150 gives 420.
      ds.width = getWidth() - directoryLabel.getX() - 30;
      directoryLabel.setPreferredSize(ds);
      directoryLabel.setMaximumSize(ds);
    });
  }

  @Override
  public void setJVMsFound(int jvmsFound) {
    SwingUtilities.invokeLater(() -> countLabel.setText(String.valueOf(jvmsFound)));
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Set whether the JVM search is canceled.
   * @param canceled new state
   */
  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {

    // stop button
    if (evt.getSource() == stopButton) {
      // disable both buttons
      stopButton.setEnabled(false);
      // cancelButton comes from the wizard page base class; both buttons stay disabled until
      // activate runs again.
      cancelButton.setEnabled(false);
      setCanceled(true);
    }

    // super class
    else
      super.actionPerformed(evt);
  }

  @Override
  public void activate() {
    // enable buttons
    canceled = false;
    stopButton.setEnabled(true);
    cancelButton.setEnabled(true);

    // reset count label
    setJVMsFound(0);

    // Called last, after the flag and buttons are reset.
    super.activate();
  }

  @Override
  protected String getTitle() {
    return "Searching for Java virtual machines";
  }

  // create elements
  @Override
  protected void createElements() {
    super.createElements();

    // search progress labels
    directoryLabel = new JLabel(" ");
    countLabel = new JLabel("0");

    // search stop button
    stopButton = ButtonUtil.configureButton(new JButton("Stop Search"));
    stopButton.putClientProperty("buttonEqualize", Boolean.FALSE);

    // hide back button
    backButton.setVisible(false);
  }

  // add action listeners
  @Override
  protected void addListeners() {
    super.addListeners();
    // Routes stop clicks to actionPerformed, which handles them before passing other events to the
    // superclass.
    stopButton.addActionListener(this);
  }

  // dialog layout
  @Override
  protected JPanel createLayoutPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]2*para[][]"));

    // description
    panel.add(new PlainTextArea("Searching for installed JVMs. You may stop the search at any time " +
      "and review the JVMs found up to that point."), "growx, spanx");

    // search progress
    panel.add(new JLabel("Searching directory:"));
    panel.add(directoryLabel, "growx");
    panel.add(new JLabel("JVMs found:"));
    panel.add(countLabel, "growx");

    return panel;
  }

  @Override
  protected Box createButtonBox() {
    // Only the stop and cancel buttons appear, separated by a 5-pixel strut.
    return ButtonUtil.createHorizontalBox(new Component[]{stopButton, Box.createHorizontalStrut(5), cancelButton}, 1);
  }

}
