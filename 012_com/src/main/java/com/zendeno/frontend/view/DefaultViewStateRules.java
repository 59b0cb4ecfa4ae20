/*
 * Decides whether a view can show data in a frontend window, judged by a set of requirement flags
 * and the window's display session. Each flag has a private check, and that check reports nothing
 * missing while its flag is clear. isAvailableFor combines all checks. The message, icon and
 * action methods walk the checks in a fixed order, so the first failing requirement decides what
 * the user sees. The GraphModel-typed overrides cast the model to FrontendWindow and delegate. Fix
 * actions are built by reflection and cached per window; when run, they ask the user, change the
 * session's profile settings and refresh the windows.
 */
package com.zendeno.frontend.view;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MessageDialogs;
import com.zendeno.core.comm.settings.CallRecordingType;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.config.ConfigManager;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.config.session.SessionIcons;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

public class DefaultViewStateRules extends ViewContext {

  /**
   * A public static, non-final icon shared by every instance; getUnavailableIcon returns it for
   * the HPROF case.
   */
  public static Icon notAvailableIcon = FrontendUtil.loadImage("not_available_16.png");
  private static final Icon detachedIcon = FrontendUtil.loadImage("detached_16.png");
  /**
   * Weak keys let a window's entry go once the window is no longer strongly reachable elsewhere.
   * The inner map holds at most one action per action class for each window.
   */
  private static WeakHashMap<FrontendWindow, Map<Class, ToolbarAction>> actionCache = new WeakHashMap<FrontendWindow, Map<Class, ToolbarAction>>();

  /**
   * Every requirement flag starts false, so a fresh instance demands nothing but an open display
   * session.
   */
  private boolean methodCallRecordingRequired;

  private boolean instrumentationRequired;

  private boolean cpuRecordingRequired;

  private boolean allocationRequired;

  private boolean profilingRequired;

  private boolean monitorContentionRequired;

  /**
   * While false, the view is blocked whenever the window's menu bar holder reports a native
   * snapshot.
   */
  private boolean hprofAllowed;

  public boolean isMethodCallRecordingRequired() {
    return methodCallRecordingRequired;
  }

  public boolean isInstrumentationRequired() {
    return instrumentationRequired;
  }

  public boolean isCpuRecordingRequired() {
    return cpuRecordingRequired;
  }

  public boolean isAllocationRequired() {
    return allocationRequired;
  }

  public boolean isProfilingRequired() {
    return profilingRequired;
  }

  public boolean isMonitorContentionRequired() {
    return monitorContentionRequired;
  }

  /**
   * Sets whether method call recording is required for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setMethodCallRecordingRequired(boolean value) {
    methodCallRecordingRequired = value;
  }

  /**
   * Sets whether method call recording must be done with instrumentation for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setInstrumentationRequired(boolean value) {
    instrumentationRequired = value;
  }

  /**
   * Sets whether CPU recording data are required for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setCpuRecordingRequired(boolean value) {
    cpuRecordingRequired = value;
  }

  /**
   * Sets whether allocations are required for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setAllocationRequired(boolean value) {
    allocationRequired = value;
  }

  /**
   * Sets whether the session must be configured for profiling for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setProfilingRequired(boolean value) {
    profilingRequired = value;
  }

  /**
   * Sets whether the monitor contentions views must be active for this view for it to show anything useful.
   *
   * @param value flag.
   */
  public void setMonitorContentionRequired(boolean value) {
    monitorContentionRequired = value;
  }

  public boolean isHprofAllowed() {
    return hprofAllowed;
  }

  /**
   * Allows or disallows loaded HPROF dumps for this section.
   *
   * @param value flag.
   */
  public void setHprofAllowed(boolean value) {
    hprofAllowed = value;
  }

  /**
   * A missing display session makes the view unavailable before any flag is checked. With only
   * allocationRequired set, availability turns on the HPROF check and the allocation check alone.
   */
  public boolean isAvailableFor(FrontendWindow window) {
    return window.getDisplaySession() != null &&
      !isHprofUnsupported(window) &&
      !isCallRecordingMissing(window) &&
      !isInstrumentationMissing(window) &&
      !isCpuDataMissing(window) &&
      !isAllocationDataMissing(window) &&
      !isMonitorContentionMissing(window);
  }

  /**
   * The checks run in this priority: HPROF, monitor contention, call recording, instrumentation,
   * CPU, then allocation. If call recording is off and instrumentation is also required, the call
   * recording message wins. The final prompt covers a missing display session and any case where
   * no check fails.
   */
  public String buildUnavailableMessage(FrontendWindow window) {
    if (isHprofUnsupported(window)) {
      return "This section is not available when viewing HPROF snapshots";
    }
    if (isMonitorContentionMissing(window)) {
      return "Please enable the monitor contentions views to view data";
    }
    if (isCallRecordingMissing(window)) {
      return "Please enable method call recording to view data";
    }
    if (isInstrumentationMissing(window)) {
      return "Please switch the method call recording type to dynamic instrumentation to view data";
    }
    if (isCpuDataMissing(window)) {
      return "Please record CPU data to view data";
    }
    if (isAllocationDataMissing(window)) {
      return "Please record allocations to view data";
    }
    return "Please open a profiling session to view data";
  }

  /**
   * This order differs from the message order. All three session-setting gaps share the profiling
   * icon.
   */
  public Icon getUnavailableIcon(FrontendWindow window) {
    if (isHprofUnsupported(window)) {
      return notAvailableIcon;
    }
    if (isCallRecordingMissing(window) || isInstrumentationMissing(window) ||
        isMonitorContentionMissing(window)) {
      return SessionIcons.PROFILING_ICON;
    }
    // With no earlier match, the allocation check decides the result. The detached icon is
    // returned when it reports nothing missing, which includes allocationRequired being false;
    // null is returned otherwise.
    if (!isAllocationDataMissing(window)) {
      return detachedIcon;
    }
    return null;
  }

  /**
   * Uses the same priority as buildUnavailableMessage. Session-setting gaps get cached fix
   * actions. CPU and allocation gaps return objects taken from views found in the main panel;
   * these are looked up on each call and are not cached.
   */
  public ToolbarAction createAction(FrontendWindow window) {
    if (isHprofUnsupported(window)) {
      return null;
    }
    if (isMonitorContentionMissing(window)) {
      return getOrCreateAction(window, EnableMonitorContentionAction.class);
    }
    if (isCallRecordingMissing(window)) {
      return getOrCreateAction(window, EnableCallRecordingAction.class);
    }
    if (isInstrumentationMissing(window)) {
      return getOrCreateAction(window, SwitchToInstrumentationAction.class);
    }
    if (isCpuDataMissing(window)) {
      MainViewPanel mainPanel = window.getMainPanel();
      ToolbarView toolbarView = mainPanel.findView(ToolbarView.class);
      return toolbarView.getToolbar();
    }
    if (isAllocationDataMissing(window)) {
      MainViewPanel mainPanel = window.getMainPanel();
      AllocationView toolbarView = mainPanel.findView(AllocationView.class);
      return toolbarView.getActionsPanel();
    }
    return null;
  }

  /**
   * Creates the window's inner map on first use. The action type needs a public constructor taking
   * a FrontendWindow.
   */
  private ToolbarAction getOrCreateAction(FrontendWindow window, Class<? extends ToolbarAction> type) {
    Map<Class, ToolbarAction> actions = actionCache.get(window);
    if (actions == null) {
      actions = new HashMap<Class, ToolbarAction>();
      actionCache.put(window, actions);
    }
    ToolbarAction action = actions.get(type);
    // If construction throws, nothing is stored and null is returned, so the next call tries
    // again.
    if (action == null) {
      try {
        action = type.getConstructor(FrontendWindow.class).newInstance(window);
        actions.put(type, action);
      } catch (Exception e) {
        new RuntimeException(e);
      }
    }
    return action;
  }

  /**
   * clone gives a shallow copy that carries all requirement flags. The static action cache stays
   * shared. ViewContext is Cloneable, so the catch branch is not reached for this class.
   */
  public ViewContext<FrontendWindow> copy() {
    try {
      return (DefaultViewStateRules) clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * A null session counts as nothing missing here; isAvailableFor catches a missing session
   * through its own check.
   */
  private boolean isCallRecordingMissing(FrontendWindow window) {
    if (!methodCallRecordingRequired) {
      return false;
    }
    SessionConfig2 session = window.getDisplaySession();
    return session != null && session.isCallRecordingOff();
  }

  private boolean isInstrumentationMissing(FrontendWindow window) {
    if (!instrumentationRequired) {
      return false;
    }
    SessionConfig2 session = window.getDisplaySession();
    return session != null && session.getProfileSettings().getCallRecordingType() != CallRecordingType.DYNAMIC_INSTRUMENTATION;
  }

  /**
   * Counts as missing only when CPU recording is disabled in the profile settings and the toolbar
   * view also has no data. Data recorded earlier therefore keeps the view available after CPU
   * recording is switched off.
   */
  private boolean isCpuDataMissing(FrontendWindow window) {
    if (!cpuRecordingRequired) {
      return false;
    }
    SessionConfig2 session = window.getDisplaySession();
    if (session != null) {
      MainViewPanel mainPanel = window.getMainPanel();
      ToolbarView toolbarView = mainPanel.findView(ToolbarView.class);
      return !session.getProfileSettings().isCpuRecordingEnabled() &&
        !toolbarView.getToolbar().hasData();
    }
    return false;
  }

  /**
   * Same rule as the CPU check, using the allocation setting and the AllocationView actions panel.
   */
  private boolean isAllocationDataMissing(FrontendWindow window) {
    if (!allocationRequired) {
      return false;
    }
    SessionConfig2 session = window.getDisplaySession();
    if (session != null) {
      MainViewPanel mainPanel = window.getMainPanel();
      AllocationView toolbarView = mainPanel.findView(AllocationView.class);
      return !session.getProfileSettings().isAllocationsEnabled() &&
        !toolbarView.getActionsPanel().hasData();
    }
    return false;
  }

  private boolean isMonitorContentionMissing(FrontendWindow window) {
    if (!monitorContentionRequired) {
      return false;
    }
    SessionConfig2 session = window.getDisplaySession();
    return session != null && session.isMonitorContentionOff();
  }

  /**
   * Does not look at the display session, so it applies even when none is open.
   */
  private boolean isHprofUnsupported(FrontendWindow window) {
    return !hprofAllowed && window.getMenuBarHolder().isNativeSnapshot();
  }

  /**
   * These four adapters cast the model to FrontendWindow; any other GraphModel causes a
   * ClassCastException.
   */
  public ToolbarAction getAction(GraphModel model) {
    return createAction((FrontendWindow) model);
  }

  public Icon getIcon(GraphModel model) {
    return getUnavailableIcon((FrontendWindow) model);
  }

  public String getUnavailableMessage(GraphModel model) {
    return buildUnavailableMessage((FrontendWindow) model);
  }

  public boolean isAvailable(GraphModel model) {
    return isAvailableFor((FrontendWindow) model);
  }

  private static class EnableMonitorContentionAction extends FixAction {
    public EnableMonitorContentionAction(FrontendWindow target) {
      super(target);
    }

    protected void applyFix(SessionConfig2 session) {
      session.getProfileSettings().setMonitorContentionOff(false);
    }

    protected String getPromptText() {
      return "enable the monitor contention views";
    }
  }


  private static class SwitchToInstrumentationAction extends FixAction {
    public SwitchToInstrumentationAction(FrontendWindow target) {
      super(target);
    }

    protected void applyFix(SessionConfig2 session) {
      session.getProfileSettings().setCallRecordingType(CallRecordingType.DYNAMIC_INSTRUMENTATION);
    }

    protected String getPromptText() {
      return "switch the method call recording type to dynamic instrumentation";
    }
  }

  private static class EnableCallRecordingAction extends FixAction {

    public EnableCallRecordingAction(FrontendWindow target) {
      super(target);
    }

    protected void applyFix(SessionConfig2 session) {
      session.getProfileSettings().setCallRecordingOff(false);
    }

    protected String getPromptText() {
      return "enable method call recording";
    }
  }


  /**
   * Holds the window only through a WeakReference. A cached action in actionCache's values
   * therefore does not keep its own window key strongly reachable.
   */
  private static abstract class FixAction extends ToolbarAction {
    private WeakReference<FrontendWindow> targetRef;

    public FixAction(FrontendWindow target) {
      this.targetRef = new WeakReference<FrontendWindow>(target);
    }

    protected abstract void applyFix(SessionConfig2 session);

    protected abstract String getPromptText();

    public void actionPerformed(ActionEvent e) {
      FrontendWindow target = targetRef.get();
      // A return value of 0 is taken as agreement; any other answer leaves the settings untouched.
      int value = FrontendUtil.askOption2(target.getFrame(),
        "Would you like to " + getPromptText() + " for the next profiling run?", MessageDialogs.YES_NO_OPTIONS, 3);
      if (value == 0) {
        SessionConfig2 session = target.getSession();
        applyFix(session);
        // After the subclass changes the settings, the template id is set empty, all main windows
        // are refreshed through ConfigManager, and the target window re-synchronizes its
        // configuration. The prompt says the change applies to the next profiling run.
        session.setTemplateId("");
        ConfigManager.getInstance().refreshMainWindows();
        target.synchronizeConfig();
      }
    }
  }
}
