/*
 * Keeps a registry, by name, of recording actions: CPU, tracer, XHR, allocation, monitors and
 * every probe controller, and turns requests to switch recordings on or off into toggles on those
 * actions. Every registered action shares one property listener that refreshes the recording
 * toolbar and the record button when its recording or enabled property changes. Active recordings
 * come from the session's call-tree mode when one exists, and from the selected actions otherwise.
 * While runBatch runs, sendRecordingCommand does nothing, and it sends one sync command to the IDE
 * when the batch ends. probeRecordings groups names so that switching a group key also switches
 * its members.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.views.ViewRegistry;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.model.recording.RecordingSettings;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.commands.IdeCommunicator;
import com.zendeno.frontend.dialogs.settings.recording.RecordingDialog;
import com.zendeno.frontend.sections.probe.control.ProbeController;
import com.zendeno.frontend.sections.recording.actions.RecordingAction;
import com.zendeno.agent.probe.ProbeDescription;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RecordingType;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.integrations.util.CommandFactory;
import com.zendeno.model.Configuration;
import com.zendeno.model.ProbeType;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class ProbeRecordingController
{
	public static final Icon ProbeIcon = Resources.loadIcon("record_generic_16.png");
	/**
	 * Filled once from RecordingType; translates SetRecordingCommand types to action names and
	 * decides which types go into the sync command.
	 */
	private static final Map<RecordingType, String> recordingLabels = new EnumMap<>(RecordingType.class);
	private FrontendFrame frame;
	static {
		for (RecordingType type : RecordingType.getEntries()) {
			recordingLabels.put(type, typeName(type));
		}
	}
	private Map<String, RecordingAction> recordingsByName = new LinkedHashMap<>();
	/**
	 * Maps a group key to member recording names; addController puts custom probe controllers
	 * under the ALL_CUSTOM key.
	 */
	private Multimap<String, String> probeRecordings = ArrayListMultimap.create();
	/**
	 * Added to every registered action, so any toggle updates the toolbar and record button.
	 */
	private PropertyChangeListener changeListener = ev -> {
		String propName = ev.getPropertyName();
		if (propName.equals("recording") || propName.equals("enabled")) {
			applyRecordingState();
		}
	};
	/**
	 * True only while runBatch is running its action.
	 */
	private boolean updating;

	public ProbeRecordingController(FrontendFrame frame)
	{
		this.frame = frame;
		// Needs the CPU, allocation and events views already in the registry, since
		// refreshRecordings uses them without null checks.
		refreshRecordings();
	}

	/**
	 * Apply a group of updates with a single synchronization command.
	 * @param action the action to perform
	 */
	public void runBatch(Runnable action)
	{
		// In nested batches the inner finally clears the flag and sends a command before the outer
		// batch finishes.
		updating = true;
		try {
			action.run();
		} finally {
			updating = false;
			sendRecordingCommand();
		}
	}

	/**
	 * Rebuilds the map of available recording actions.
	 */
	public void refreshRecordings()
	{
		// Clearing probeRecordings also drops the groups added by addController, so they must be
		// added again afterwards.
		recordingsByName.clear();
		probeRecordings.clear();

		ViewRegistry selector = frame.getViewManager().getRegistry();
		CpuView cpuView = selector.getView(CpuView.class);
		registerRecording(cpuView.getRecordingPanel());
		registerRecording(cpuView.getTracerPanel());
		registerRecording(cpuView.getXhrPanel());

		AllocationView allocationView = selector.getView(AllocationView.class);
		registerRecording(allocationView.getRecordingToggle());

		EventsTab eventsTab = selector.getView(EventsTab.class);
		registerRecording(eventsTab.getMonitorsView());
		// Covers the controllers of every category view, including those made for dummy probes by
		// getPanels.
		Iterator<?> probeViews = selector.findViews(CategoryView.class).iterator();
		while (probeViews.hasNext()) {
			for (ProbeController controller : ((CategoryView) probeViews.next()).getControllers()) {
				registerRecording(controller);
			}
		}

		// Changes to the recording model's enabled property update the record button.
		frame.getRecordingModel().addPropertyChangeListener(ev -> {
			if (ev.getPropertyName().equals("enabled")) {
				updateEnabledState();
			}
		});
	}

	public RecordingAction getRecording(String recordingName)
	{
		return recordingsByName.get(recordingName);
	}

	/**
	 * Look up the first action of the given class.
	 * @param requestedAction the requested action
	 * @return the matching action
	 */
	public RecordingAction findRecordingByClass(Class<? extends RecordingAction> requestedAction)
	{
		for (RecordingAction action : recordingsByName.values()) {
			// Matches the exact class only, not subclasses, and returns the first in registration
			// order.
			if (action.getClass() == requestedAction) {
				return action;
			}
		}
		return null;
	}

	public boolean isEnabled(RecordingType recordingType)
	{
		return isActive(typeName(recordingType));
	}

	/**
	 * Return whether the recording action is selected.
	 * @param recordingName the name of the recording
	 * @return whether the recording is selected
	 */
	public boolean isActive(String recordingName)
	{
		RecordingAction recording = getRecording(recordingName);
		return recording != null && recording.isSelected();
	}

	/**
	 * Return whether the recording is enabled in the current model.
	 * This behaves differently from {@link #isActive(String)} when opening a snapshot:
	 * In that case, the recording state is taken from the active recordings instead of the current settings.
	 * @param recordingName the name of the recording
	 * @return whether the recording is enabled
	 */
	public boolean isEnabledFor(String recordingName)
	{
		SessionController controller = frame.getSessionController();
		// While a snapshot opens, membership in the active recordings decides; otherwise the
		// action's selection does.
		if (controller.isOpeningSnapshot()) {
			for (RecordingAction action : getActiveRecordings()) {
				if (action.getName().equals(recordingName)) {
					return true;
				}
			}
		} else {
			return isActive(recordingName);
		}
		return false;
	}

	public boolean isForced(String recordingName)
	{
		RecordingAction recording = getRecording(recordingName);
		return recording != null && recording.isForced();
	}

	public void applyCommand(SetRecordingCommand setRecordingCommand)
	{
		// The command's type is mapped to its action name, so group members are switched as well.
		setRecordingState(recordingLabels.get(setRecordingCommand.getRecordingType()), setRecordingCommand.getEnabled());
	}

	public void setRecording(String recordingName, boolean enable)
	{
		setRecordingState(recordingName, enable);
	}

	public void applySettings(RecordingSettings settings)
	{
		runBatch(() -> {
			// Starts from every active name, enables each name in the settings and removes it from
			// the set, then disables what is left; for example, active cpu and alloc with settings
			// cpu and monitors enable cpu and monitors and disable alloc.
			Set<String> toBeDeactivated = new HashSet<>();
			for (RecordingAction action : getActiveRecordings()) {
				toBeDeactivated.add(action.getName());
			}

			for (String recordingName : settings.getRecordingNames()) {
				toBeDeactivated.remove(recordingName);
				setRecordingState(recordingName, true);
			}

			for (String recordingName : toBeDeactivated) {
				setRecordingState(recordingName, false);
			}
		});
	}

	public void disableAllRecordings()
	{
		runBatch(() -> {
			for (RecordingAction action : getActiveRecordings()) {
				// Switches only the actions themselves, not group members, and sends one command
				// at the end of the batch.
				setRecordingEnabled(action, false);
			}
		});
	}

	public void addController(ProbeController controller)
	{
		registerRecording(controller);
		probeRecordings.put(ProbeType.ALL_CUSTOM.getKey(), controller.getName());
	}

	private void registerRecording(RecordingAction recording)
	{
		// An icon already set on the action is kept.
		if (recording.getValue("commonIcon") == null) {
			recording.putValue("commonIcon", ProbeIcon);
		}
		recording.addPropertyChangeListener(changeListener);
		// A later action with the same name replaces the earlier one.
		recordingsByName.put(recording.getName(), recording);
	}

	private void updateEnabledState()
	{
		// Enabled only when some action is selected and no snapshot is being opened.
		frame.getRecordingButton().setEnabled(hasEnabledRecording() && !frame.getSessionController().isOpeningSnapshot());
	}

	public void applyRecordingState()
	{
		frame.getRecordingToolbar().setRecordings(getActiveRecordings());
		updateEnabledState();
	}

	public boolean isRequested(RecordingAction recording)
	{
		// A forced recording counts as requested even when it is not active.
		return recording.isForced() || (getActiveRecordings().contains(recording));
	}

	private List<RecordingAction> getActiveRecordings()
	{
		SessionController controller = frame.getSessionController();
		CallTreeEvent.EventFilterItem callTreeMode = controller.getCallTreeMode();
		// Without a call-tree mode the selected actions are used instead.
		if (callTreeMode != null) {
			return recordingsFor(callTreeMode);
		} else {
			return getEnabledRecordings();
		}
	}

	private List<RecordingAction> recordingsFor(CallTreeEvent.EventFilterItem callTreeMode)
	{
		List<RecordingAction> result = new ArrayList<>();
		// An inactive mode yields an empty list; otherwise the fixed kinds it reports are looked
		// up by their names, then each enabled filter entry whose name is registered.
		if (callTreeMode.isActive()) {
			if (callTreeMode.isCpu()) {
				result.add((RecordingAction) recordingsByName.get("cpu"));
			}
			if (callTreeMode.isAlloc()) {
				result.add((RecordingAction) recordingsByName.get("alloc"));
			}
			if (callTreeMode.isCallTracer()) {
				result.add((RecordingAction) recordingsByName.get("callTracer"));
			}
			if (callTreeMode.isMonitors()) {
				result.add((RecordingAction) recordingsByName.get("monitors"));
			}
			if (callTreeMode.isComplexity()) {
				result.add((RecordingAction) recordingsByName.get("complexity"));
			}
			for (String name : callTreeMode.getFilterNames()) {
				CallTreeEvent.FilterEntry entry = callTreeMode.findEntry(name);
				if (entry.isEnabled()) {
					RecordingAction recording = recordingsByName.get(name);
					if (recording != null) {
						result.add(recording);
					}
				}
			}
		}

		return result;
	}

	private List<RecordingAction> getEnabledRecordings()
	{
		List<RecordingAction> result = new ArrayList<>();
		for (RecordingAction action : recordingsByName.values()) {
			if (action.isSelected()) {
				result.add(action);
			}
		}

		return result;
	}

	private boolean hasEnabledRecording()
	{
		for (RecordingAction action : recordingsByName.values()) {
			if (action.isSelected()) {
				return true;
			}
		}
		return false;
	}

	private void setRecordingState(String recordingName, boolean newEnabled)
	{
		RecordingAction action = recordingsByName.get(recordingName);
		// Unknown names give a null action, which setRecordingEnabled ignores.
		setRecordingEnabled(action, newEnabled);
		// Also apply the state to the recordings grouped under this one
		Collection<String> listeners = probeRecordings.get(recordingName);
		// Members take the same state; their own groups are not followed.
		for (String listener : listeners) {
			action = recordingsByName.get(listener);
			setRecordingEnabled(action, newEnabled);
		}
	}

	private void setRecordingEnabled(RecordingAction action, boolean newEnabled)
	{
		if (action != null) {
			// The action is toggled by firing it only when its selection differs, so a repeated
			// call with the same value does nothing.
			if (action.isSelected() != newEnabled) {
				action.actionPerformed(new ActionEvent(frame.getWindow().getContentPane(), 0, null));
			}
		}
	}

	public void createRecordingSnapshot()
	{
		Configuration conf = Configuration.getInstance();
		List<RecordingSettings> entries = conf.getProfile().getRecordingSettings();

		// A null answer means the dialog was closed; otherwise the chosen settings get the current
		// active names appended before they are stored in the profile.
		String firstSelectedSnapshot = RecordingDialog.ask("", frame.getViewManager(), entries, null);
		if (firstSelectedSnapshot != null) {
			RecordingSettings settings = new RecordingSettings();
			settings.parse(firstSelectedSnapshot);
			List<String> names = settings.getRecordingNames();
			for (RecordingAction action : getActiveRecordings()) {
				names.add(action.getName());
			}
			entries.add(settings);
			frame.getRecordingModel().refresh();
		}
	}

	/**
	 * Send a single command synchronizing the state of probes and recordings,
	 * unless a batch of updates is in progress.
	 */
	public void sendRecordingCommand()
	{
		// Inside a batch nothing is sent; runBatch sends once when its action finishes.
		if (updating) {
			return;
		}

		IdeCommunicator ideCommunicator = frame.getIdeCommunicator();
		AbstractProfilingCommand sessionCommand = frame.getSessionCommand();
		// Nothing is sent without an IDE connection and a session command.
		if (ideCommunicator != null && sessionCommand != null) {
			Set<RecordingType> cpuAlloc = new HashSet<>();
			// Recording types whose named action is selected go into one set, and probe names
			// whose action is selected into the other.
			for (Map.Entry<RecordingType, String> recording : recordingLabels.entrySet()) {
				if (isActive(recording.getValue())) {
					cpuAlloc.add(recording.getKey());
				}
			}
			Set<String> probes = new HashSet<>();
			for (ProbeDescription probeDescription : frame.getProbeViews().getProbeDescriptions().values()) {
				String name = probeDescription.getName();
				if (isActive(name)) {
					probes.add(name);
				}
			}
			ideCommunicator.sendCommand(CommandFactory.createSyncRecordingsCommand(sessionCommand, cpuAlloc, probes));
		}
	}

	private static String typeName(RecordingType type)
	{
		return switch (type) {
		case CPU -> "cpu";
		case MEMORY -> "alloc";
		};
	}
}
