/*
 * Wraps an OpenSessionPanel in a dialog whose Open button accepts the chosen session. The panel
 * reports back in two ways: an action event with the panel as source accepts the dialog, and an
 * "openEnabled" property change switches the Open button on or off. Showing the dialog reloads the
 * panel's list and disables Open, and hiding it lets the panel store pending list changes. Callers
 * read getSelectedSession once the dialog has been accepted.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.frontend.MainWindow;
import com.zendeno.model.FilterSettings;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class OpenSessionDialog extends AbstractDialog
{
  private static final String openDialogId = "zendeno.sessions.openDialog";

  private static final int dialogWidth = 500, dialogHeight = 350;

  private MainWindow frontend;

  private OpenSessionPanel sessionPanel;

  public OpenSessionDialog(MainWindow frontend)
  {
    super(frontend.getFrame());

    this.frontend = frontend;

    initDialog();
  }

  @Override
  protected String getDialogId()
  {
    return openDialogId;
  }

  @Override
  protected String getTitleText()
  {
    return "Open Session";
  }

  @Override
  protected JComponent getContentComponent()
  {
    return sessionPanel;
  }

  public FilterSettings getSelectedSession()
  {
    return sessionPanel.getSelectedSession();
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The panel fires this event when a session is started from its list, and that is handled like
    // pressing Open.
    if (e.getSource() == sessionPanel)
      accept();
    else
      super.actionPerformed(e);
  }

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    // The new value must be a Boolean, because it is cast and unboxed straight into setEnabled.
    if (e.getSource() == sessionPanel && e.getPropertyName().equals("openEnabled"))
      getOpenButton().setEnabled((Boolean)e.getNewValue());
    else
      super.propertyChange(e);
  }

  @Override
  public void setVisible(boolean visible)
  {
    if (visible) {
      // The panel refills its list from the stored configuration before the dialog becomes
      // visible.
      sessionPanel.onDialogShown();

      // Open stays disabled until the panel fires openEnabled, even if a row is still selected
      // from an earlier showing.
      getOpenButton().setEnabled(false);
    }
    else
      sessionPanel.onDialogHidden();

    super.setVisible(visible);
  }

  @Override
  protected int getDefaultWidth()
  {
    return dialogWidth;
  }

  @Override
  protected int getDefaultHeight()
  {
    return dialogHeight;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    sessionPanel = new OpenSessionPanel(frontend, this);

    getOpenButton().setText("Open");
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();

    // Without this registration, propertyChange never receives openEnabled, and Open could never
    // be enabled.
    sessionPanel.addPropertyChangeListener(this);
  }
}
