/*
 * Decides whether a view is available. Flags choose which restriction checks apply, and
 * isApplicable requires all active checks to pass. For the first restriction that matches,
 * getDisabledMessage, getDisabledIcon and getAlternateView explain it and offer a remedy. The
 * ActiveViewHolder overrides adapt these to the DetailColumn contract by casting the holder to
 * FrontendContext. Remedy actions that change session settings are built by reflection and cached
 * per session in a static weak map. They ask for confirmation before editing the configuration and
 * restarting the session.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.toolbar.actions.RecordingAction;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.sections.probes.support.ProbeHandler2;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 *
 * Policy for determining wheter a view is available.
 */
public class ViewAvailability extends DetailColumn {
	/**
	 * Loaded once and returned by getDisabledIcon when no restriction and no open snapshot
	 * applies.
	 */
	private static final Icon detachedIcon = DialogUtil.loadIcon("detached_16.png");

	/**
	 * How detailed the message should be what is wrong.
	 */
	public enum ViewLevel {
		/**
		 * The ordinal is passed as a message argument, so SECTION gives 0 and VIEW gives 1;
		 * reordering the constants changes the messages.
		 */
		SECTION,
		VIEW
	}
	
	/**
	 * For methodCallsEnabled, instrumentationEnabled, cpuDataEnabled, allocationsEnabled and
	 * monitorsEnabled, true turns the matching restriction check on. All of them default to false.
	 */
	private boolean methodCallsEnabled;
	private boolean instrumentationEnabled;
	private boolean cpuDataEnabled;
	private boolean allocationsEnabled;
	private boolean trackingEnabled;
	private boolean monitorsEnabled;
	/**
	 * Works the other way round: true turns isSnapshotRestricted off.
	 */
	private boolean snapshotDisabled;

	/**
	 * When true, isOfflineRestricted, isHprofRestricted and isPhdRestricted all return false.
	 */
	private boolean offlineDisabled;
	/**
	 * Null means no probe check. Otherwise isProbeRestricted and getAlternateView look up the
	 * probe's recording action by its id.
	 */
	private ProbeModel probe;
	/**
	 * Static, so all policies share one action per session and action class. The keys are weak,
	 * and each action holds its session only through a WeakReference. A cached value therefore
	 * does not keep its own key reachable, and the entry can be dropped once the session is
	 * unreachable.
	 */
	private static WeakHashMap<FrontendContext, Map<Class, ToolbarAction>> viewCache = new WeakHashMap<FrontendContext, Map<Class,ToolbarAction>>();
	/**
	 * True turns on isAttachRestricted, which restricts the view while the session is in attach
	 * mode.
	 */
	private boolean attachEnabled;

    /**
     * Whether snapshots shall show only a message. This is used in contrast to a view that shows
     * a message with additional information.
     */
    private boolean liveOnlyRestricted = true;

    private FrontendContext session;
	
    public ViewAvailability() {
    }
    
    public boolean isMethodCallsEnabled() {
		return methodCallsEnabled;
	}

	public boolean isInstrumentationEnabled() {
		return instrumentationEnabled;
	}

	public boolean isCpuDataEnabled() {
		return cpuDataEnabled;
	}

	public boolean isAllocationsEnabled() {
		return allocationsEnabled;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public boolean isMonitorsEnabled() {
		return monitorsEnabled;
	}

    public boolean isOfflineDisabled() {
        return offlineDisabled;
    }

    public boolean isLiveOnlyRestricted() {
        return liveOnlyRestricted;
    }

    public boolean isSnapshotDisabled() {
		return snapshotDisabled;
	}

	public void setMethodCallsEnabled(boolean methodCallsEnabled) {
		this.methodCallsEnabled = methodCallsEnabled;
	}

	public void setInstrumentationEnabled(boolean instrumentationEnabled) {
		this.instrumentationEnabled = instrumentationEnabled;
	}

	public void setCpuDataEnabled(boolean cpuDataEnabled) {
		this.cpuDataEnabled = cpuDataEnabled;
	}

	public void setAllocationsEnabled(boolean allocationsEnabled) {
		this.allocationsEnabled = allocationsEnabled;
	}

	public void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}

	public void setMonitorsEnabled(boolean monitorsEnabled) {
		this.monitorsEnabled = monitorsEnabled;
	}

	public void setAttachEnabled(boolean attachEnabled) {
		this.attachEnabled = attachEnabled;
	}

    public void setOfflineDisabled(boolean offlineDisabled) {
        this.offlineDisabled = offlineDisabled;
    }

    public void setLiveOnlyRestricted(boolean liveOnlyRestricted) {
        this.liveOnlyRestricted = liveOnlyRestricted;
    }
    
    public void setSnapshotDisabled(boolean snapshotDisabled) {
		this.snapshotDisabled = snapshotDisabled;
	}

	/**
	 * Sets the probe that will be checked.
	 * 
	 * @param probe the probe
	 */
	public void setProbe(ProbeModel probe) {
		this.probe = probe;
	}
	
	public ProbeModel getProbe() {
		return probe;
	}

	@Override
	public boolean isApplicable(BaseViewPanel item) {
		FrontendContext context = (FrontendContext) item.getOwner();
		// Every condition must hold: a current session configuration exists, the connection is
		// open, and each active restriction check reports nothing, evaluated left to right with
		// short-circuiting. The item's owner must be a FrontendContext for the cast to succeed.
		return context.getCurrentSessionConfig() != null && !context.isConnectionClosed() && !isLiveOnlyBlocked(context)
				&& !isSnapshotRestricted(context) && !isOfflineRestricted(context)
				&& !isMethodCallsRestricted(context)
				&& !isInstrumentationRestricted(context)
				&& !isCpuDataRestricted(context)
				&& !isAllocationsRestricted(context)
				&& !isMonitorsRestricted(context)
				&& !isAttachRestricted(context)
				&& !isBlockedByLiveState(item)
				&& !isProbeRestricted(context);
	}

	/**
	 * Gets the disabled message for the given level and session state.
	 * 
	 * @param session the session for which to check if the view should be restricted
	 * @param level the level for which to construct the message
	 * @return the message what is wrong
	 */
	public String getDisabledMessage(FrontendContext session, ViewLevel level) {
        // The first matching branch wins, so the order sets priority. For example, an open HPROF
        // session under a policy with offlineDisabled false gets the HPROF message even if
        // monitors are restricted too, and a closed connection comes before everything.
        if (session.isConnectionClosed()) {
            return FrontendMessages.getMessage("view.disabled.connection.closed.label");
        } else if (isLiveOnlyBlocked(session)) {
			return FrontendMessages.getMessage("view.disabled.only.live.label", level.ordinal()); 
		} else if (isHprofRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.hprof.label", level.ordinal()); 
		} else if (isPhdRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.phd.label", level.ordinal()); 
		} else if (isMonitorsRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.monitors.label"); 
		} else if (isAttachRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.attach.label", level.ordinal()); 
		} else if (isMethodCallsRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.method.calls.label"); 
		} else if (isInstrumentationRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.instrumentation.label"); 
		} else if (isCpuDataRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.cpu.data.label"); 
		} else if (isAllocationsRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.allocations.label"); 
		} else if (isProbeRestricted(session)) {
			return FrontendMessages.getMessage("view.disabled.probe.label", probe.toString()); 
        } else if (session.getSessionState().isSnapshot() && session.getSessionState().isOpen()) {
            SnapshotReader.RecordedState state = session.getSessionState().getRecordedState();
            if (state != null && state.isAvailable() && state.getLastFailure() != null) {
                return state.getLastFailure().getMessage();
            }
            return FrontendMessages.getMessage("view.disabled.no.data.label");
        } else {
			return FrontendMessages.getMessage("view.disabled.start.session.label");
		}
	}

	public String getTabTitle(FrontendContext context) {
        // A snapshot whose recorded state is available and has a last failure gets that failure's
        // short message; in every other case the superclass tooltip is used.
        if (context.getSessionState().isSnapshot()) {
            SnapshotReader.RecordedState state = context.getSessionState().getRecordedState();
            if (state != null && state.isAvailable() && state.getLastFailure() != null) {
                return state.getLastFailure().getShortMessage();
            }
        }
		return super.getTooltip(context);
	}

	/**
	 * Gets the icon to show when disabled.
	 * 
	 * @param session the session for which to check if the view should be restricted
	 * @return the icon, null for missing allocation data
	 */
    public Icon getDisabledIcon(FrontendContext session) {
        // Restrictions map to icons in groups. Live-only, limited-snapshot, offline and attach
        // give notAvailableIcon; method call, instrumentation and monitor restrictions give the
        // profiling settings icon; an allocation restriction gives null. CPU data and probe
        // restrictions have no branch of their own and fall through to the later cases.
        if (isLiveOnlyBlocked(session) 
            || isSnapshotRestricted(session)
            || isOfflineRestricted(session) 
            || isAttachRestricted(session)) {
            
            return notAvailableIcon;
        } else if (isMethodCallsRestricted(session)
			|| isInstrumentationRestricted(session)
			|| isMonitorsRestricted(session)) {

			return SessionSettingsDialog.profilingIcon;
		} else if (isAllocationsRestricted(session)) {
			return null;
		} else if (session.getSessionState().isSnapshot() && session.getSessionState().isOpen()) {
			return notAvailableIcon;
		} else {
			return detachedIcon;
		}
	}
	
	/**
	 * Gets an action that lifts the restriction of the view.
	 * 
	 * @param session the session
	 * @return the action or null if there is none
	 */
	public ToolbarAction getAlternateView(FrontendContext session) {
		// These restrictions have no remedy, so null is returned before any other check. Settings
		// changes are served by cached confirmable actions, while CPU, allocation and probe
		// restrictions reuse actions owned by other sections or by the session's recording
		// actions.
		if (isLiveOnlyBlocked(session) || isOfflineRestricted(session) || isSnapshotRestricted(session)) {
			return null;
		} else if (isMonitorsRestricted(session)) {
			return getOrCreateView(session, EnableMonitorsAction.class);
		} else if (isMethodCallsRestricted(session)) {
			return getOrCreateView(session, EnableMethodCallsAction.class);
		} else if (isInstrumentationRestricted(session)) {
			return getOrCreateView(session, SwitchToInstrumentationAction.class);
		} else if (isCpuDataRestricted(session)) {
			return session.getSectionManager().getSection(CpuView.class).getRecordingAction();
		} else if (isAllocationsRestricted(session)) {
			return session.getSectionManager().getSection(MemorySection.class).getObjectTree();
		} else if (isProbeRestricted(session)) {
			String id = ProbeHandler2.getProbeId(probe);
			return session.getRecordingActions().getAction(id);
		} else {
			return null;
		}
	}

	private ToolbarAction getOrCreateView(FrontendContext session, Class<? extends ToolbarAction> clazz) {
		// The per-session map is created on first use, and each action class is built once by
		// calling its public constructor that takes a FrontendContext. Any reflective failure,
		// including a missing constructor, is rethrown as a RuntimeException. Example: two
		// policies asking for EnableMonitorsAction on the same session get the same instance.
		Map<Class, ToolbarAction> map = viewCache.computeIfAbsent(session, context -> new HashMap<Class, ToolbarAction>());
		ToolbarAction action = map.get(clazz);
		if (action == null) {
			try {
				action = clazz.getConstructor(FrontendContext.class).newInstance(session);
				map.put(clazz, action);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return action;		
	}

	@Override
	public DetailColumn<FrontendContext> copy() {
		// Returns null if clone throws CloneNotSupportedException.
		try {
			return (ViewAvailability) clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	private boolean isMethodCallsRestricted(FrontendContext session) {
		// A check that is switched off reports no restriction, and so does a missing session
		// configuration. The instrumentation, CPU and monitor checks follow the same pattern.
		if (!methodCallsEnabled) {
			return false;
		}
		SessionConfig2 sessionConf = session.getCurrentSessionConfig();
		if (sessionConf != null) {
			return sessionConf.isMethodCallRecordingDisabled();
		} else {
			return false;
		}
	}

	private boolean isInstrumentationRestricted(FrontendContext session) {
		if (!instrumentationEnabled) {
			return false;
		}
		SessionConfig2 sessionConf = session.getCurrentSessionConfig();
		if (sessionConf != null) {
			// Any recording type other than INSTRUMENTATION counts as restricted.
			return sessionConf.getMethodCallRecordingType() != MethodCallRecordingType.INSTRUMENTATION;
		} else {
			return false;
		}
	}

	private boolean isCpuDataRestricted(FrontendContext session) {
		if (!cpuDataEnabled) {
			return false;
		}
		SessionConfig2 sessionConf = session.getCurrentSessionConfig();
		if (sessionConf != null) {
			CpuView view = session.getSectionManager().getSection(CpuView.class);
			// Restricted only when both are off. Example: CPU recording disabled in the
			// configuration but started through the CPU view's recording action leaves the view
			// available.
			return !sessionConf.isCpuRecordingEnabled() && !view.getRecordingAction().isActive();
		} else {
			return false;
		}
	}

	private boolean isAllocationsRestricted(FrontendContext session) {
		if (!allocationsEnabled) {
			return false;
		}
		MemorySection memory = session.getSectionManager().getSection(MemorySection.class);
		// For snapshots only the memory section's tracked classes count, and none tracked means
		// restricted. Live sessions combine the configuration with the object tree action, like
		// the CPU check.
		if (session.getSessionState().isSnapshot()) {
			return memory.getTrackedClasses().isEmpty();
		} else {
			SessionConfig2 sessionConf = session.getCurrentSessionConfig();
			if (sessionConf != null) {
				return !sessionConf.isAllocationRecordingEnabled() && !memory.getObjectTree().isActive();
			} else {
				return false;
			}
		}
	}

	private boolean isMonitorsRestricted(FrontendContext session) {
		if (!monitorsEnabled) {
			return false;
		}
		SessionConfig2 sessionConf = session.getCurrentSessionConfig();
		if (sessionConf != null) {
			return sessionConf.isMonitorRecordingDisabled();
		} else {
			return false;
		}
	}

	private boolean isAttachRestricted(FrontendContext session) {
		if (!attachEnabled) {
            return false;
        } else {
            return session.getSessionState().isAttachMode();
        }
	}

    private boolean isOfflineRestricted(FrontendContext session) {
        if (offlineDisabled) {
            return false;
        }
        // Only an open session can be offline-restricted; the HPROF and PHD checks use the same
        // rule with the agent type instead.
        return session.getSessionState().isOpen() && session.getSessionState().isOffline();
    }

    private boolean isHprofRestricted(FrontendContext session) {
        if (offlineDisabled) {
            return false;
        }
        return session.getSessionState().isOpen() && session.getSessionState().getAgentType() == AgentType.HPROF;
    }

    private boolean isLiveOnlyBlocked(FrontendContext session) {
        // With the default true this check is skipped; with false, any open snapshot blocks the
        // view.
        if (liveOnlyRestricted) {
            return false;
        }
        return session.getSessionState().isOpen() && session.getSessionState().isSnapshot();
    }

    private boolean isSnapshotRestricted(FrontendContext session) {
        if (snapshotDisabled) {
            return false;
        }
        // Restricts open snapshots marked as limited unless snapshotDisabled is set.
        return session.getSessionState().isOpen() && session.getSessionState().isLimitedSnapshot();
    }

	private boolean isPhdRestricted(FrontendContext session) {
	    if (offlineDisabled) {
	        return false;
	    }
	    return session.getSessionState().isOpen() && session.getSessionState().getAgentType() == AgentType.PHD;
	}

	private boolean isProbeRestricted(FrontendContext session) {
		if (probe == null) {
			return false;
		}
		SessionConfig2 sessionConf = session.getCurrentSessionConfig();
		String id = ProbeHandler2.getProbeId(probe);
		RecordingAction action = session.getRecordingActions().getAction(id);
		// With a probe set, the view is restricted only when a configuration exists, the probe's
		// recording is off in it, and the recording action for the probe id is not recording. That
		// action is expected to exist.
		return sessionConf != null && !sessionConf.isProbeRecordingEnabled(id) && !action.isRecording();
	}
    
	private boolean isBlockedByLiveState(BaseViewPanel<FrontendContext> item) {
		// Only views that implement CallTracerListener can be blocked, and only once the recorded
		// state is available; the view decides from that state itself.
		if (item instanceof CallTracerListener) {
			SnapshotReader.RecordedState state = item.getOwner().getSessionState().getRecordedState();
			if (state != null && state.isAvailable()) {
				return ((CallTracerListener) item).isBlocked(state);
			}
		}
		return false;
	}

	@Override
	public String getTooltip(ActiveViewHolder holder) {
		// These four overrides assume the holder is a FrontendContext; any other ActiveViewHolder
		// makes the cast throw a ClassCastException.
		return getTabTitle((FrontendContext) holder);
	}
	
	@Override
	public ToolbarAction createNode(ActiveViewHolder holder) {
		return getAlternateView((FrontendContext) holder);
	}
	
	@Override
	public Icon getIcon(ActiveViewHolder holder) {
		return getDisabledIcon((FrontendContext) holder);
	}
	
	@Override
	public String getText(ActiveViewHolder holder, ViewLevel level) {
		return getDisabledMessage((FrontendContext) holder, level);
	}

    /**
     * Base of the remedy actions. It holds the session weakly so that instances cached in
     * viewCache do not keep their own session key alive.
     */
    private static abstract class ConfirmableAction extends ToolbarAction {
        private WeakReference<FrontendContext> sessionRef;

        public ConfirmableAction(FrontendContext session) {
            this.sessionRef = new WeakReference<FrontendContext>(session);
        }

        protected abstract void applyChange(SessionConfig2 sessionConf);
        protected abstract String getConfirmMessage();

        @Override
        public void actionPerformed(ActionEvent e) {
            // If the session has been collected, the click does nothing. A snapshot session only
            // gets a warning. Otherwise the user must confirm before applyChange edits the session
            // configuration and startSession restarts the session.
            FrontendContext session = sessionRef.get();
            if (session != null) {
                if (session.getSessionState().isSnapshot()) {
                    DialogUtil.showMessage(session.getParentWindow(),
                            FrontendMessages.getMessage("snapshot.configuration.immutable.alert"),  
                            FrontendMessages.getText("snapshot.configuration.immutable.message", "You are viewing a snapshot. Please change the session settings\nof the session that is used to generate this snapshot."),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    ConfirmChoice3 choice = DialogUtil.confirm(session.getParentWindow(), FrontendMessages.getMessage("confirm.configuration.change.alert"), getConfirmMessage(), ConfirmChoice3.YES, ConfirmChoice3.NO,  JOptionPane.QUESTION_MESSAGE);
                    // Any answer other than an affirmative one leaves the configuration untouched
                    // and does not restart the session.
                    if (choice.isAffirmative()) {
                        applyChange(session.getSessionConf());
                        session.startSession(session.getParentWindow(), true);
                    }
                }
            }
        }
    }

    /**
     * Each subclass changes one setting and supplies its confirmation text. getOrCreateView relies
     * on its public constructor that takes a FrontendContext.
     */
    private static class EnableMethodCallsAction extends ConfirmableAction {
        public EnableMethodCallsAction(FrontendContext session) {
            super(session);
        }
        @Override
        protected void applyChange(SessionConfig2 sessionConf) {
            sessionConf.setMethodCallRecordingDisabled(false);
        }
        @Override
        protected String getConfirmMessage() {
            return FrontendMessages.getMessage("enable.method.call.recording.message");
        }
    }

    private static class SwitchToInstrumentationAction extends ConfirmableAction {
        public SwitchToInstrumentationAction(FrontendContext session) {
            super(session);
        }
        @Override
        protected void applyChange(SessionConfig2 sessionConf) {
            sessionConf.setMethodCallRecordingType(MethodCallRecordingType.INSTRUMENTATION);
        }
        @Override
        protected String getConfirmMessage() {
            return FrontendMessages.getMessage("switch.to.instrumentation.message");
        }
    }

    private static class EnableMonitorsAction extends ConfirmableAction {
        public EnableMonitorsAction(FrontendContext session) {
            super(session);
        }
        @Override
        protected void applyChange(SessionConfig2 sessionConf) {
            sessionConf.setMonitorRecordingDisabled(false);
        }
        @Override
        protected String getConfirmMessage() {
            return FrontendMessages.getMessage("enable.monitor.recording.message");
        }
    }
}
