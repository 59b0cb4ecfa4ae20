/*
 * Recording toggle whose active state tracks whether the session config holds any request tracking
 * settings, and whose click opens a dialog to edit them. actionPerformed stores the edited
 * settings, saves global settings, toggles the inherited state only when it disagrees with whether
 * settings exist, and then asks the session handler to update tracking. Listeners added through
 * addListener receive each TrackedRequest passed to notifyListeners.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.agent.config.ProfilingMethod;
import com.zendeno.core.agent.config.RequestTrackingSetting;
import com.zendeno.core.agent.data.TrackedRequest;
import com.zendeno.core.remote.RemoteCommand;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.view.toolbar.recording.RecordingToggleAction;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordingToggleAction {
  public final static ActionIcon icon = Dialogs.loadIcon("request_tracking.svg");
  /**
   * Created on the first click and reused for later clicks.
   */
  private RequestTrackingDialog trackingDialog;
  /**
   * A HashSet, so adding the same listener twice keeps one entry and the notification order is not
   * defined.
   */
  private Set<RequestTrackingListener> listeners = new HashSet<>();

  public RequestTrackingAction(Frontend frontend) {
    super(frontend);

    putValue("commonName", FrontendMessages.getString("request.tracking.action"));
    putValue("commonIcon", icon.getIcon());
    updatePresentation();
  }

  public interface RequestTrackingListener {
    void onRequest(TrackedRequest request);
  }

  public void addListener(RequestTrackingListener l) {
    listeners.add(l);
  }

  public void removeListener(RequestTrackingListener l) {
    listeners.remove(l);
  }

  @Override
  public String getRecordingKey() {
    return "tracking";
  }

  @Override
  protected ActionIcon getInactiveIcon() {
    return icon;
  }

  @Override
  protected ActionIcon getActiveIcon() {
    return icon;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }

  @Override
  protected RemoteCommand createCommand(boolean b) {
    return null;
  }

  @Override
  public String getInactiveActionName() {
    return FrontendMessages.getString("start.request.tracking.action");
  }

  @Override
  protected String getInactiveToolbarText() {
    return FrontendMessages.getString("start.request.tracking.toolbar");
  }

  @Override
  protected String getInactiveDescription() {
    return FrontendMessages.getString("start.request.tracking.description");
  }

  @Override
  public String getActiveActionName() {
    return FrontendMessages.getString("change.request.tracking.action");
  }

  @Override
  protected String getActiveToolbarText() {
    return FrontendMessages.getString("change.request.tracking.toolbar");
  }

  @Override
  protected String getActiveDescription() {
    return FrontendMessages.getString("change.request.tracking.description");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Frontend ui = getFrontend();
    SessionConfig sessionConf = ui.getSessionConf();

    if (trackingDialog == null)
      trackingDialog = new RequestTrackingDialog(ui.getMainWindow());

    // A false result from prepare ends the action before the dialog is filled or shown.
    if (!trackingDialog.prepare(sessionConf, ui.getMainWindow()))
      return;

    trackingDialog.setTrackingSettings(sessionConf.getRequestTrackingSettings());

    trackingDialog.setVisible(true);
    // Cancelling leaves the session config and global settings untouched.
    if (trackingDialog.isCanceled())
      return;

    // Runs before the new settings are stored into the session config.
    ui.getViewController().prepareSettingsChange();

    sessionConf.setRequestTrackingSettings(trackingDialog.getTrackingSettings());
    // Saved before the toggle check. For example, clearing every setting while active gives
    // hasRequestFilters false against isActive true, so the superclass flips the state off.
    GlobalSettings.getInstance().save();
    // toggle only when the configured filters no longer match the current state
    if (hasRequestFilters() != isActive())
      super.actionPerformed(e);
    
    // Runs after the settings are saved and the active state is synced.
    ui.getSessionHandler().updateRequestTracking();

    // Warns when any saved setting needs instrumentation while the session uses another profiling
    // method; the settings stay stored either way.
    if (trackingDialog.getTrackingSettings().stream().anyMatch(RequestTrackingSetting::requiresInstrumentation) && sessionConf.getProfilingMethod()!=ProfilingMethod.INSTRUMENTATION) {
      Dialogs.showMessage(ui.getMainWindow(),
          FrontendMessages.getString("request.tracking.not.in.effect.alert"),
          FrontendMessages.getStringWithDefault("request.tracking.not.in.effect.message", "Unlike async tracking, remote request tracking requires instrumentation. When sampling is active, you can\n" +
              "change remote request tracking settings, but they will not have any effect until\n" +
              "you switch to instrumentation."), JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Syncs the state without opening the dialog: active exactly when at least one tracking setting
   * exists.
   */
  public void refresh() {
    setActive(hasRequestFilters());
  }

  private boolean hasRequestFilters() {
    // Reads the current session config on each call, so it sees settings stored by
    // actionPerformed.
    return !getFrontend().getSessionConf().getRequestTrackingSettings().isEmpty();
  }

  @Override
  protected void onActiveChanged(boolean b) {
  }

  /**
   * Calls each registered listener once per request, on the caller's thread.
   */
  public void notifyListeners(TrackedRequest request) {
    for (RequestTrackingListener l : listeners)
      l.onRequest(request);
  }

}
