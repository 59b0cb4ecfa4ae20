/*
 * Opens the session settings dialog, owned by the event's window or else the main window. For
 * snapshots it first shows a suppressible notice about limited editing. A page class set through
 * setPageClass picks the opening page once. On confirm, the frame applies the session settings
 * before the dialog commits its changes. updateEnabled limits use to live sessions and ZENDENO
 * snapshots.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.general.MessageKey;
import com.zendeno.core.agent.SnapshotType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.SessionSettingsPage;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SessionSettingsAction extends ToolbarAction {
  public final static ActionIcon icon = Dialogs.loadIcon("settings.svg");

  private Frontend frame;
  /**
   * Set by setPageClass and used by the next actionPerformed only.
   */
  private Class<? extends SessionSettingsPage> pageClass;
    
  public SessionSettingsAction(Frontend frame) {
    this.frame = frame;
    setEnabled(false);
    setActionName(FrontendMessages.getString("session.settings.action"));
    setToolbarText(FrontendMessages.getString("session.settings.toolbar"));
    icon.applyTo(this);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("session.settings.description"));
  }

  public void setPageClass(Class<? extends SessionSettingsPage> pageClass) {
    this.pageClass = pageClass;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // When no window is found for the event, the main window owns the dialog.
    Window owner = findWindow(e);
    if (owner==null)
      owner = frame.getMainWindow();
      
    // snapshots only get a notice, the dialog still opens for source and class path
    if (frame.getSessionHandler().isSnapshot()) {
      Dialogs.showSuppressibleMessage(owner, FrontendMessages.getString("unmodifiable.session.settings.alert"),
                FrontendMessages.getStringWithDefault("unmodifiable.session.settings.message",
                                         "The session settings of a snapshot are unmodifiable except for source path and class path.\n" +
                                         "\n" +
                                         "To profile with different session settings, edit the original session instead."),
                JOptionPane.INFORMATION_MESSAGE, MessageKey.SNAPSHOT_SESSION_SETTINGS);
    }
    SessionSettingsDialog dialog = SessionSettingsDialog.create(owner, frame);
    dialog.setSessionConfig(frame.getSessionConf());
    dialog.selectPage(pageClass);
    // Cleared right away, so a later plain click opens without this page preference.
    pageClass = null;

    dialog.setVisible(true);
    // Nothing is applied or committed when the dialog is cancelled.
    if (!dialog.isCancelPressed()) {
      frame.applySessionSettings();
      dialog.commitChanges();
    }
  }

  /**
   * Enabled for live sessions, where the type is null, and ZendeNo snapshots; disabled for other
   * snapshot types such as JFR.
   */
  public void updateEnabled() {
    SnapshotType mode = frame.getSessionHandler().getSnapshotType();
    setEnabled(mode==null || mode==SnapshotType.ZENDENO);
  }

}
