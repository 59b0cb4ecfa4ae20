/*
 * Defines a toggle action that opens a dialog for the session's request tracking types, stores the
 * chosen types in the session configuration and keeps the toggle's active flag equal to whether
 * any type is selected. After an accepted change it notifies the profiling view first and the
 * snapshot controller afterwards. It warns when a selected type requires instrumentation while
 * call recording is not in instrumentation mode. It also relays events: each RequestEvent passed
 * to fireRequestEvent goes to every registered RequestListener.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.IconResource;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.commands.ProfilingCommand;
import com.zendeno.core.model.events.RequestEvent;
import com.zendeno.core.model.settings.InstrumentationMode;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.recording.actions.base.RecordingToggleAction;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordingToggleAction {
  public static final IconResource icon = Dialogs.loadIcon("request_tracking.svg");
  private RequestTrackingDialog settingsDialog;

  /**
   * A HashSet registers a given listener only once, and dispatch order is unspecified.
   */
  private Set<RequestListener> listeners = new HashSet<>();

  public RequestTrackingAction(FrontendSession frontendSession) {
    super(frontendSession);

    putValue("commonName", Messages.get("request.tracking.action"));
    putValue("commonIcon", icon.getIcon());

    init();
  }

  public void addListener(RequestListener l) {
    listeners.add(l);
  }

  public void removeListener(RequestListener l) {
    listeners.remove(l);
  }

  @Override
  public String getId() {
    return "tracking";
  }

  @Override
  protected IconResource getStartIcon() {
    return icon;
  }

  @Override
  protected IconResource getChangeIcon() {
    return icon;
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b);
  }

  @Override
  protected ProfilingCommand createCommand(boolean enable) {
    // No profiling command is produced for this toggle; changes go through the stored tracking
    // types in actionPerformed instead.
    return null;
  }

  @Override
  public String getStartActionText() {
    return Messages.get("start.request.tracking.action");
  }

  @Override
  protected String getStartToolbarText() {
    return Messages.get("start.request.tracking.toolbar");
  }

  @Override
  protected String getStartDescription() {
    return Messages.get("start.request.tracking.description");
  }

  @Override
  public String getChangeActionText() {
    return Messages.get("change.request.tracking.action");
  }

  @Override
  protected String getChangeToolbarText() {
    return Messages.get("change.request.tracking.toolbar");
  }

  @Override
  protected String getChangeDescription() {
    return Messages.get("change.request.tracking.description");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FrontendSession frame = getSession();
    AgentConfig sessionConf = frame.getSessionConf();
    if (settingsDialog == null) settingsDialog = new RequestTrackingDialog(frame.getParentFrame());
    // When the dialog reports it is not applicable for this configuration, the action ends before
    // anything is shown or changed.
    if (!settingsDialog.isApplicable(sessionConf, frame.getParentFrame())) return;
    settingsDialog.setTrackingTypes(sessionConf.getRequestTrackingTypes());
    settingsDialog.setVisible(true);
    // A cancelled dialog leaves the configuration and toggle state untouched.
    if (settingsDialog.isCanceled()) return;

    // The view is told before the tracking types are replaced, so it sees the change coming.
    frame.getProfilingView().beforeSettingsChange();

    sessionConf.setRequestTrackingTypes(settingsDialog.getTrackingTypes());
    ConfigManager.getInstance().saveAsync();
    // The base toggle runs only when the saved types disagree with the active flag; for example,
    // clearing all types while active gives false != true and toggles, but switching between two
    // non-empty selections does not.
    if (hasTrackedRequests() != isActive()) super.actionPerformed(e);
    frame.getSnapshotController().settingsChanged();

    // remote request tracking only takes effect with instrumentation
    if (settingsDialog.getTrackingTypes().stream().anyMatch(b -> b.requiresInstrumentation()) && sessionConf.getCallRecordingMode() != InstrumentationMode.INSTRUMENTATION) {
      // Only a warning: the new types are already saved and applied to the toggle by this point.
      Dialogs.showMessage(frame.getParentFrame(), Messages.get("request.tracking.not.in.effect.alert"),
          Messages.getWithDefault("request.tracking.not.in.effect.message",
              "Unlike async tracking, remote request tracking requires instrumentation. When sampling is active, you can\n" +
              "change remote request tracking settings, but they will not have any effect until\n" +
              "you switch to instrumentation."),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  public void refreshState() {
    // Re-derives the active flag from the stored configuration, for use when the types may have
    // changed outside this action's dialog.
    setActive(hasTrackedRequests());
  }

  private boolean hasTrackedRequests() {
    FrontendSession frame = getSession();
    AgentConfig profileManagementConfig = frame.getSessionConf();
    return !profileManagementConfig.getRequestTrackingTypes().isEmpty();
  }

  @Override
  protected void setToolbarButtonAllowed(boolean allowToolbarButton) {}

  public void fireRequestEvent(RequestEvent requestEvent) {
    for (RequestListener listener : listeners) {
      // Listeners run synchronously on the caller's thread, in set iteration order.
      listener.handleEvent(requestEvent);
    }
  }

  public interface RequestListener {
    void handleEvent(RequestEvent event);
  }
}
