/*
 * Decides whether a profiler view can be shown for a MainFrame and, when it cannot, which message,
 * status icon and enabling action to offer. Setters switch individual checks on or off; each
 * private is...Disabled method combines its flag with the frame's session or session state, and
 * isAvailable requires all of them to be false. getDisabledMessage, getIcon and getAction walk the
 * checks in their own orders, so in each the first match decides. Actions that enable monitors,
 * method calls or instrumentation are built reflectively and cached per frame in a static weak map
 * shared by all instances; they ask for confirmation and then change the session configuration.
 */
package com.zendeno.frontend.view;

import com.welneria.framework.gui.MessageChoice;
import com.welneria.framework.gui.GuiAction;
import com.zendeno.session.Session;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.data.DataAvailability;
import com.zendeno.core.config.cpu.MethodCallRecordingType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.CommonIcons;
import com.zendeno.frontend.framework.ProfilerFrame;
import com.zendeno.frontend.framework.view.ViewCondition;
import com.zendeno.frontend.framework.view.ViewItem;
import com.zendeno.frontend.view.probe.ProbeDescriptor;
import com.zendeno.frontend.view.probe.action.ProbeActionKeys;
import com.zendeno.frontend.view.recording.action.RecordingAction;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

public class ViewAvailability extends ViewCondition {
   private static final Icon DETACHED_ICON = FrontendUtil.loadIcon("detached_16.png");
   /**
    * Shared by every instance; weak keys let a frame's map of cached actions go once the frame
    * itself is no longer reachable.
    */
   private static WeakHashMap<MainFrame, Map<Class, GuiAction>> ACTION_CACHE = new WeakHashMap<>();
   private boolean methodCalls;
   private boolean instrumentation;
   private boolean cpuData;
   private boolean allocations;
   private boolean monitors;
   private boolean attachEnabled;
   private boolean offlineHidden;
   private boolean heapHidden;
   private ProbeDescriptor probe;
   private boolean attachHidden;
   /**
    * Starts true so the live-only check is off by default, whereas offlineHidden and heapHidden
    * start false, which leaves the offline and heap-snapshot checks on.
    */
   private boolean liveDataEnabled = true;
   private MainFrame session;

   public boolean getMethodCalls() {
      return this.methodCalls;
   }

   public boolean getInstrumentation() {
      return this.instrumentation;
   }

   public boolean getCpuData() {
      return this.cpuData;
   }

   public boolean getAllocations() {
      return this.allocations;
   }

   public boolean getMonitors() {
      return this.monitors;
   }

   public boolean getAttachEnabled() {
      return this.attachEnabled;
   }

   public boolean getOfflineHidden() {
      return this.offlineHidden;
   }

   public boolean getLiveDataEnabled() {
      return this.liveDataEnabled;
   }

   public boolean getHeapHidden() {
      return this.heapHidden;
   }

   public void setMethodCalls(boolean methodCalls) {
      this.methodCalls = methodCalls;
   }

   public void setInstrumentation(boolean instrumentation) {
      this.instrumentation = instrumentation;
   }

   public void setCpuData(boolean cpuData) {
      this.cpuData = cpuData;
   }

   public void setAllocations(boolean allocations) {
      this.allocations = allocations;
   }

   public void setMonitors(boolean monitors) {
      this.monitors = monitors;
   }

   public void setAttachEnabled(boolean attachEnabled) {
      this.attachEnabled = attachEnabled;
   }

   public void setAttachHidden(boolean attachHidden) {
      this.attachHidden = attachHidden;
   }

   public void setOfflineHidden(boolean offlineHidden) {
      this.offlineHidden = offlineHidden;
   }

   public void setLiveDataEnabled(boolean liveDataEnabled) {
      this.liveDataEnabled = liveDataEnabled;
   }

   public void setHeapHidden(boolean heapHidden) {
      this.heapHidden = heapHidden;
   }

   public void setProbe(ProbeDescriptor probe) {
      this.probe = probe;
   }

   public ProbeDescriptor getProbe() {
      return this.probe;
   }

   @Override
   public boolean isAvailable(ViewItem item) {
      MainFrame session = (MainFrame)item.getFrame();
      // Beyond the checks, a frame with no session or a closed connection is never available;
      // isRecordingBlocked is the only check that looks at the view item instead of the frame.
      return session.getSession() != null && !session.isConnectionClosed() && !this.isLiveDisabled(session) && !this.isHeapDisabled(session) && !this.isOfflineDisabled(session) && !this.isMethodCallsDisabled(session) && !this.isInstrumentationDisabled(session) && !this.isCpuDisabled(session) && !this.isAllocationsDisabled(session) && !this.isMonitorsDisabled(session) && !this.isAttachDisabled(session) && !this.isRecordingBlocked(item) && !this.isProbeDisabled(session);
   }

   public String getDisabledMessage(MainFrame frame, ViewScope scope) {
      // The checks run in a fixed priority and the first hit picks the message; offline sessions
      // are described here through the HPROF and PHD format checks. When no check hits, an open
      // snapshot yields its restriction notice or a no-data text, and anything else asks the user
      // to start a session.
      if (frame.isConnectionClosed()) {
         return FrontendMessages.getMessage("view.disabled.connection.closed.label");
      } else if (this.isLiveDisabled(frame)) {
         // The scope's ordinal, 0 for SECTION and 1 for VIEW, is passed as a message argument, so
         // reordering ViewScope changes the text.
         return FrontendMessages.getMessage("view.disabled.only.live.label", scope.ordinal());
      } else if (this.isHprofDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.hprof.label", scope.ordinal());
      } else if (this.isPhdDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.phd.label", scope.ordinal());
      } else if (this.isMonitorsDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.monitors.label");
      } else if (this.isAttachDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.attach.label", scope.ordinal());
      } else if (this.isMethodCallsDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.method.calls.label");
      } else if (this.isInstrumentationDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.instrumentation.label");
      } else if (this.isCpuDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.cpu.data.label");
      } else if (this.isAllocationsDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.allocations.label");
      } else if (this.isProbeDisabled(frame)) {
         return FrontendMessages.getMessage("view.disabled.probe.label", new Object[]{this.probe.toString()});
      } else if (frame.getSessionState().isSnapshot() && frame.getSessionState().isOpen()) {
         DataAvailability.Status data = frame.getSessionState().getDataAvailability();
         return data != null && data.isRestricted() && data.getNotice() != null ? data.getNotice().getMessage() : FrontendMessages.getMessage("view.disabled.no.data.label");
      } else {
         return FrontendMessages.getMessage("view.disabled.start.session.label");
      }
   }

   public String getLabel(MainFrame frame) {
      // A restricted snapshot replaces the view label with the label of its availability notice;
      // otherwise the inherited label is used.
      if (frame.getSessionState().isSnapshot()) {
         DataAvailability.Status data = frame.getSessionState().getDataAvailability();
         if (data != null && data.isRestricted() && data.getNotice() != null) {
            return data.getNotice().getLabel();
         }
      }

      return super.getViewLabel(frame);
   }

   public Icon getIcon(MainFrame frame) {
      // A disabled live, heap, offline or attach check gives the plain default icon; a disabled
      // method-call, instrumentation or monitor check gives the settings icon; disabled
      // allocations give no icon; otherwise an open snapshot keeps the default icon and anything
      // else gets the detached icon. The CPU and probe checks are not consulted here.
      if (!this.isLiveDisabled(frame) && !this.isHeapDisabled(frame) && !this.isOfflineDisabled(frame) && !this.isAttachDisabled(frame)) {
         if (!this.isMethodCallsDisabled(frame) && !this.isInstrumentationDisabled(frame) && !this.isMonitorsDisabled(frame)) {
            return this.isAllocationsDisabled(frame) ? null : (frame.getSessionState().isSnapshot() && frame.getSessionState().isOpen() ? defaultIcon : DETACHED_ICON);
         } else {
            return CommonIcons.SETTINGS;
         }
      } else {
         return defaultIcon;
      }
   }

   public GuiAction getAction(MainFrame frame) {
      // No action is offered when the live, offline or heap check hits; otherwise the first
      // disabled check picks either a cached confirming action or the recording action of the CPU
      // views, the allocation views or the probe. A view disabled only by the attach check also
      // ends with null.
      if (!this.isLiveDisabled(frame) && !this.isOfflineDisabled(frame) && !this.isHeapDisabled(frame)) {
         if (this.isMonitorsDisabled(frame)) {
            return this.getOrCreateAction(frame, ViewAvailability.EnableMonitorsAction.class);
         } else if (this.isMethodCallsDisabled(frame)) {
            return this.getOrCreateAction(frame, ViewAvailability.EnableMethodCallsAction.class);
         } else if (this.isInstrumentationDisabled(frame)) {
            return this.getOrCreateAction(frame, ViewAvailability.SwitchInstrumentationAction.class);
         } else if (this.isCpuDisabled(frame)) {
            return frame.getViews().get(CpuViews.class).getRecordingAction();
         } else if (this.isAllocationsDisabled(frame)) {
            return frame.getViews().get(AllocationViews.class).getRecordingAction();
         } else if (this.isProbeDisabled(frame)) {
            String key = ProbeActionKeys.keyFor(this.probe);
            return frame.getProbeActions().get(key);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private GuiAction getOrCreateAction(MainFrame frame, Class<? extends GuiAction> actionClass) {
      // Each frame gets its own map from action class to instance, so an action is created once
      // per frame and class. Creation calls the public constructor that takes a MainFrame, which
      // every ConfirmingAction subclass here declares, and any reflective failure is rethrown
      // unchecked.
      Map map = ACTION_CACHE.computeIfAbsent(frame, (key) -> {
         return new HashMap<>();
      });
      GuiAction action = (GuiAction)map.get(actionClass);
      if (action == null) {
         try {
            action = (GuiAction)actionClass.getConstructor(MainFrame.class).newInstance(frame);
            map.put(actionClass, action);
         } catch (Exception ex) {
            throw new RuntimeException(ex);
         }
      }

      return action;
   }

   @Override
   public ViewCondition<MainFrame> copy() {
      try {
         // Copies through Object.clone, a shallow field copy; null is returned if cloning is
         // refused.
         return (ViewAvailability)this.clone();
      } catch (CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Like the other flag-gated checks, this reports false when its flag is off or no session
    * exists, and otherwise defers to the session.
    */
   private boolean isMethodCallsDisabled(MainFrame frame) {
      if (!this.methodCalls) {
         return false;
      } else {
         Session sess = frame.getSession();
         return sess != null ? sess.isMethodCallRecordingDisabled() : false;
      }
   }

   private boolean isInstrumentationDisabled(MainFrame frame) {
      if (!this.instrumentation) {
         return false;
      } else {
         Session sess = frame.getSession();
         // Disabled whenever the session records method calls with any type other than
         // INSTRUMENTATION.
         return sess != null ? sess.getMethodCallRecordingType() != MethodCallRecordingType.INSTRUMENTATION : false;
      }
   }

   private boolean isCpuDisabled(MainFrame frame) {
      if (!this.cpuData) {
         return false;
      } else {
         Session sess = frame.getSession();
         if (sess != null) {
            CpuViews cpuInfo = frame.getViews().get(CpuViews.class);
            // CPU data counts as missing only when it is neither recorded from startup nor being
            // recorded right now, so starting a recording later clears the condition.
            return !sess.isCpuRecordingOnStartup() && !cpuInfo.getRecordingAction().isRecording();
         } else {
            return false;
         }
      }
   }

   private boolean isAllocationsDisabled(MainFrame frame) {
      if (!this.allocations) {
         return false;
      } else {
         AllocationViews allocInfo = frame.getViews().get(AllocationViews.class);
         // Snapshots are judged by whether any allocation data exists, live sessions the same way
         // as CPU data.
         if (frame.getSessionState().isSnapshot()) {
            return allocInfo.getAllocationData().isEmpty();
         } else {
            Session sess = frame.getSession();
            return sess != null ? !sess.isAllocationRecordingOnStartup() && !allocInfo.getRecordingAction().isRecording() : false;
         }
      }
   }

   private boolean isMonitorsDisabled(MainFrame frame) {
      // The attachEnabled flag switches this monitor check on.
      if (!this.attachEnabled) {
         return false;
      } else {
         Session sess = frame.getSession();
         return sess != null ? sess.isMonitorRecordingDisabled() : false;
      }
   }

   private boolean isAttachDisabled(MainFrame frame) {
      // Only when attachHidden is set does an attached session disable the view.
      return !this.attachHidden ? false : frame.getSessionState().isAttached();
   }

   private boolean isOfflineDisabled(MainFrame frame) {
      // For the session-type checks the flag works the other way round: setting offlineHidden
      // switches the check off, and while it is false an open offline session disables the view.
      // The HPROF and PHD checks below use the same flag.
      return this.offlineHidden ? false : frame.getSessionState().isOpen() && frame.getSessionState().isOffline();
   }

   private boolean isHprofDisabled(MainFrame frame) {
      return this.offlineHidden ? false : frame.getSessionState().isOpen() && frame.getSessionState().getSnapshotFormat() == SnapshotFormat.HPROF;
   }

   private boolean isLiveDisabled(MainFrame frame) {
      // With liveDataEnabled false, any open snapshot disables the view.
      return this.liveDataEnabled ? false : frame.getSessionState().isOpen() && frame.getSessionState().isSnapshot();
   }

   private boolean isHeapDisabled(MainFrame frame) {
      // Unless heapHidden is set, an open heap snapshot disables the view.
      return this.heapHidden ? false : frame.getSessionState().isOpen() && frame.getSessionState().isHeapSnapshot();
   }

   private boolean isPhdDisabled(MainFrame frame) {
      return this.offlineHidden ? false : frame.getSessionState().isOpen() && frame.getSessionState().getSnapshotFormat() == SnapshotFormat.PHD;
   }

   private boolean isProbeDisabled(MainFrame frame) {
      // With a probe set, the view stays disabled until that probe is recorded from startup or its
      // recording action, looked up by the same key getAction uses, is running.
      if (this.probe == null) {
         return false;
      } else {
         Session sess = frame.getSession();
         String key = ProbeActionKeys.keyFor(this.probe);
         RecordingAction action = frame.getProbeActions().get(key);
         return !sess.isProbeRecordedOnStartup(key) && !action.isRecording();
      }
   }

   private boolean isRecordingBlocked(ViewItem<MainFrame> item) {
      // Only items implementing RestrictedView can be blocked, and only when the data availability
      // is restricted; the view itself then decides from that status.
      if (item instanceof RestrictedView) {
         DataAvailability.Status data = item.getFrame().getSessionState().getDataAvailability();
         if (data != null && data.isRestricted()) {
            return ((RestrictedView)item).isBlockedBy(data);
         }
      }

      return false;
   }

   @Override
   public String getViewLabel(ProfilerFrame item) {
      return this.getLabel((MainFrame)item);
   }

   @Override
   public GuiAction getEnableAction(ProfilerFrame item) {
      return this.getAction((MainFrame)item);
   }

   @Override
   public Icon getStatusIcon(ProfilerFrame item) {
      return this.getIcon((MainFrame)item);
   }

   @Override
   public String getUnavailableMessage(ProfilerFrame item, ViewScope scope) {
      return this.getDisabledMessage((MainFrame)item, scope);
   }

   /**
    * Offered when isInstrumentationDisabled holds; after confirmation it switches the session's
    * method call recording to instrumentation.
    */
   private static class SwitchInstrumentationAction extends ConfirmingAction {
      public SwitchInstrumentationAction(MainFrame frame) {
         super(frame);
      }

      @Override
      protected void applyChange(Session sess) {
         sess.setMethodCallRecordingType(MethodCallRecordingType.INSTRUMENTATION);
      }

      @Override
      protected String getMessage() {
         return FrontendMessages.getMessage("switch.to.instrumentation.message");
      }
   }

   private static class EnableMethodCallsAction extends ConfirmingAction {
      public EnableMethodCallsAction(MainFrame frame) {
         super(frame);
      }

      @Override
      protected void applyChange(Session sess) {
         sess.setMethodCallRecordingDisabled(false);
      }

      @Override
      protected String getMessage() {
         return FrontendMessages.getMessage("enable.method.call.recording.message");
      }
   }

   private static class EnableMonitorsAction extends ConfirmingAction {
      public EnableMonitorsAction(MainFrame frame) {
         super(frame);
      }

      @Override
      protected void applyChange(Session sess) {
         sess.setMonitorRecordingDisabled(false);
      }

      @Override
      protected String getMessage() {
         return FrontendMessages.getMessage("enable.monitor.recording.message");
      }
   }

   private abstract static class ConfirmingAction extends GuiAction {
      /**
       * The frame is held weakly so that a cached action, stored as a value in ACTION_CACHE, does
       * not keep its own weak key reachable.
       */
      private WeakReference<MainFrame> sessionRef;

      public ConfirmingAction(MainFrame frame) {
         this.sessionRef = new WeakReference<>(frame);
      }

      protected abstract void applyChange(Session session);

      protected abstract String getMessage();

      @Override
      public void actionPerformed(ActionEvent event) {
         // Nothing happens once the frame has been collected. A snapshot gets a message that its
         // configuration cannot be changed; otherwise, after a Yes, the subclass edits the session
         // configuration and applySessionSettings is called with the frame's window.
         MainFrame frame = this.sessionRef.get();
         if (frame != null) {
            if (frame.getSessionState().isSnapshot()) {
               FrontendUtil.showMessage(frame.getWindow(), FrontendMessages.getMessage("snapshot.configuration.immutable.alert"), FrontendMessages.getText("snapshot.configuration.immutable.message", "You are viewing a snapshot. Please change the session settings\nof the session that is used to generate this snapshot."), 2);
            } else if (FrontendUtil.showConfirmation(frame.getWindow(), FrontendMessages.getMessage("confirm.configuration.change.alert"), this.getMessage(), MessageChoice.YES, MessageChoice.NO, 3).isYes()) {
               this.applyChange(frame.getSessionConf());
               frame.applySessionSettings(frame.getWindow(), true);
            }
         }

      }
   }

   public enum ViewScope {
      SECTION,
      VIEW;
   }
}
