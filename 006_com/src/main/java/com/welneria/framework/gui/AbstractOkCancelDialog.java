package com.welneria.framework.gui;

import com.welneria.framework.AppFramework;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

/**
 * Frame-based variant whose setVisible(true) blocks the caller until the window is hidden.
 */
public abstract class AbstractOkCancelDialog extends AppFrame implements ActionListener {

  private JButton helpButton;
  private JButton okButton;
  private JButton cancelButton;
  private boolean confirmed;  // default = false
  boolean activated;

  /**
   * Monitor that a thread calling setVisible(true) waits on until setVisible(false) calls
   * notifyAll.
   */
  private final Object waitLock = new Object();

  protected abstract String getHelpKey();

  protected abstract String getDialogTitle();

  protected abstract JComponent createContent();

  protected void buildDialog() {
    createButtons();
    layoutContent();
    addListeners();
    bindEscape();
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  @Override
	public void setVisible(final boolean b) {
    // The real show or hide runs on the event dispatch thread; the waiting below happens on the
    // calling thread.
    SwingUtils.runOnEdt(new Runnable() {
      @Override
			public void run() {
        AbstractOkCancelDialog.super.setVisible(b);
      }
    });
    if (b) {
      // Wait until the dialog is hidden again
      synchronized (waitLock) {
        try {
          // Blocks until setVisible(false) notifies. An interrupt ends the wait quietly, and the
          // interrupt flag is not restored.
          waitLock.wait();
        } catch (InterruptedException ex) {
        }
      }
    } else {
      // Resume the paused thread
      dispose();
      synchronized (waitLock) {
        waitLock.notifyAll();
      }
    }
  }

  @Override
	public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == cancelButton) {
      confirm();
    } else if (src == okButton) {
      cancel();
    }
  }

  protected JButton getOkButton() {
    return okButton;
  }

  protected JButton getCancelButton() {
    return cancelButton;
  }

  protected JButton getHelpButton(){
	  return this.helpButton;
  }

  /**
   * Called the first time the dialog is activated after it opens
   */
  protected void onFirstActivated() {
  }

  protected void createButtons () {
    String helpKey = getHelpKey();
    if (helpKey != null){
      helpButton = AppFramework.getInstance().createButton(helpKey);
      helpButton.putClientProperty("buttonEqualize", Boolean.FALSE);
      helpButton.setName("help");
    }
    // Create okButton and cancelButton JButtons
    okButton = new JButton("OK");
    okButton.setName("ok");
    cancelButton = new JButton("Cancel");
    cancelButton.setName("cancel");
  }

  /**
   * Calls createContent() and places it above the button panel. Also calls
   * pack(), setTitle(), and setDefaultCloseOperation() with
   * DO_NOTHING_ON_CLOSE.
   */
  protected void layoutContent() {
    // Set up full panel (okcancel buttons at bottom)
    JPanel fullPanel = new JPanel(new MigLayout("", "[grow]", "[grow][]"));
    fullPanel.add(createContent(), "grow");

    JPanel panel2 = createButtonPanel();
    fullPanel.add(panel2, "newline, gaptop 3, growx");

    // wrapContent may wrap content and buttons, for example in an outer panel; by default it
    // returns them unchanged.
    setMainPanel(wrapContent(fullPanel));
    pack();
    // Needs the packed size from pack(), so pack() must come first.
    setBounds(getInitialBounds(true));
    setTitle(getDialogTitle());
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JRootPane rootPane = getRootPane();
    rootPane.setDefaultButton(okButton);

    String helpKey = getHelpKey();
    if (helpKey != null)
      AppFramework.getInstance().setRootPaneTitle(getRootPane(), helpKey);
  }

  /**
   * Default implementation does nothing
   */
  protected JPanel wrapContent(JPanel contentAndButtons) {
    return contentAndButtons;
  }

  /**
   * Adds listeners to make the cancel and okay buttons do what you'd expect
   */
  protected void addListeners() {
    cancelButton.addActionListener(this);
    okButton.addActionListener(this);
    // Closing the window and the first activation are handled by AbstractDialogWindowListener.
    addWindowListener(new AbstractDialogWindowListener(this));
  }

  protected void bindEscape(){
    // Escape on the content pane acts like pressing the cancel button.
    KeyBindings2.bindListener(1, cancelButton, (JComponent) getContentPane(), this, KeyEvent.VK_ESCAPE, 0);
  }

  /**
   * Creates the panel with the OK and Cancel buttons
   */
  protected JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[nogrid]"));
    if (helpButton != null)
      buttonPanel.add(helpButton, "tag left, h " + SwingUtils.BUTTON_HEIGHT + "!, sgy buttons");
    addCustomButtons(buttonPanel);
    buttonPanel.add(okButton, "tag ok, sgy buttons");
    buttonPanel.add(cancelButton, "tag cancel, sgy buttons");
    return buttonPanel;
  }

  protected JPanel createTitledPanel(String title) {
    // Empty panel with a titled border and 3 pixels of inner padding; the caller fills it using
    // GridBagLayout.
    JPanel acceptedPanel =  new JPanel(new GridBagLayout());
    acceptedPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(title),
        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    return acceptedPanel;
  }

  /**
   * Lets you add custom buttons before the OK Cancel pair. OVERRIDE
   */
  protected void addCustomButtons(JPanel buttonPanel) {
  }

  /**
   * Sets 'confirmed' to true and hides the dialog.
   */
  protected void confirm() {
    confirmed = true;
    setVisible(false);
  }

  /**
   * Sets 'confirmed' to false and hides the dialog.
   */
  protected void cancel() {
    confirmed = false;
    setVisible(false);
  }
}
