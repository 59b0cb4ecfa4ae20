/*
 * Dialog that hosts a non-compact quick attach panel and turns its events into dialog actions. The
 * panel reports to the dialog as its action listener, which triggers OK, and through openEnabled
 * property changes, which enable or disable the Open button. Showing the dialog resets the panel
 * and starts with Open disabled; OK only proceeds when the panel reports ready.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.DialogBase;
import com.zendeno.attach.JavaProcess;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.startcenter.StartCenterResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachDialog extends DialogBase implements ActionListener {
  private QuickAttachPanel quickAttachPanel;
  private FrontendContext frame;

  public AttachDialog(FrontendContext frame) {
    super(frame.getOwnerWindow());
    this.frame = frame;
    initDialog();
  }

  public StartCenterResult getResult() {
    return quickAttachPanel.getResult();
  }

  public SessionConfig getSessionConfig() {
    return quickAttachPanel.getSessionConfig();
  }

  @Override
  protected String getDialogTitle() {
    return "Attach To Running JVM";
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // The frame serves both as frontend context and as config provider; false selects the
    // non-compact layout.
    quickAttachPanel = new QuickAttachPanel(frame, this, frame, false);
    getOkButton().setText("Open");
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Open stays disabled until the panel fires an openEnabled change.
    getOkButton().setEnabled(false);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    quickAttachPanel.addPropertyChangeListener(this);
  }

  @Override
  protected void addButtons(JPanel root) {
    super.addButtons(root);
    quickAttachPanel.addButtons(root);
  }

  @Override
  protected JComponent createMainComponent() {
    return quickAttachPanel;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == quickAttachPanel) {
      doOk();
    } else {
      super.actionPerformed(e);
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Only openEnabled events from the hosted panel drive the button; everything else goes to the
    // base handling.
    if (evt.getSource() == quickAttachPanel && evt.getPropertyName().equals("openEnabled")) {
      getOkButton().setEnabled((Boolean)evt.getNewValue());
    } else {
      super.propertyChange(evt);
    }
  }

  public void setVisible(boolean b) {
    if (b) {
      quickAttachPanel.reset();
      getOkButton().setEnabled(false);
      quickAttachPanel.onShow();
    } else {
      quickAttachPanel.onHide();
    }
    // Runs for both show and hide, so the current mode panel refreshes its state either way.
    quickAttachPanel.setOpenEnabled(false);
    super.setVisible(b);
  }

  @Override
  protected int getDefaultWidth() {
    return 600;
  }

  @Override
  protected int getDefaultHeight() {
    return 500;
  }

  public JavaProcess getAttachTarget() {
    // A canceled dialog yields null regardless of what the panel selected.
    return isCanceled() ? null : quickAttachPanel.getAttachTarget();
  }

  @Override
  protected void doOk() {
    if (quickAttachPanel.isReady()) {
      super.doOk();
    }
  }
}
