/*
 * Base for settings dialogs tied to a frame session. Each time the dialog is shown, updateControls
 * copies the model into the controls; on OK, applyChanges writes them back, and the dialog closes
 * only if that returns true. Subclasses supply the controls and the ComparisonConfig they edit.
 * getSession looks the session up in ConfigManager on every call rather than holding one.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.Session;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.windows.FrameSession;

public abstract class AbstractSettingsDialog<F extends FrameSession> extends AbstractDialog {

  private static final int DEFAULT_WIDTH = -350;
  private static final int DEFAULT_HEIGHT = -400;

  private F frontend;

  public AbstractSettingsDialog(F frontend) {
    super(frontend.getParentWindow());

    this.frontend = frontend;
  }

  @Override
  public void setVisible(boolean visible) {
    // The refresh happens before super.setVisible, so the dialog never appears with values left
    // over from its previous opening.
    if (visible) {
      updateControls();
    }

    super.setVisible(visible);
  }

  public abstract ComparisonConfig getSettings();

  protected abstract void updateControls();

  protected abstract boolean applyChanges();

  @Override
  protected String getDialogTitle() {
    return FrontendMessages.getMessage("view.settings.title");
  }

  protected F getFrontend() {
    return frontend;
  }

  @Override
  protected void okPressed() {
    // A false result keeps the dialog open, which lets subclasses reject input.
    if (applyChanges()) {
      super.okPressed();
    }
  }

  @Override
  protected void setupContent() {
    super.setupContent();
    FrontendUi.getUiSettings().registerRootPane(getRootPane(), getContent());
  }

  @Override
  protected int getInitialWidth() {
    return DEFAULT_WIDTH;
  }

  @Override
  protected int getInitialHeight() {
    return DEFAULT_HEIGHT;
  }

  protected Session getSession() {
    return ConfigManager.getInstance().getSession();
  }

  public void close() {
    dispose();
  }

}
