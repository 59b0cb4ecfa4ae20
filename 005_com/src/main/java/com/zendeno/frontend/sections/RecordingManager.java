/*
 * Keeps a registry of recording actions, keyed by title, gathered from the view tree: CPU view
 * actions, the memory object tree, the monitors locking graph and every probe handler of each
 * probes section. Profiles, agent commands and bulk calls become on/off requests on those actions,
 * and group members stored under a name follow it. Each action's property changes refresh the
 * recordings display and the enabled state of the recording-profile action. When the event bus has
 * a recorded snapshot state, the active set comes from that snapshot instead of the live actions.
 * syncToAgent sends the active built-in types and probe names to the IDE communicator, and bulk
 * updates hold it back until they finish.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.nodes.TreeBase;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.descriptors.IdeCommunicator;
import com.zendeno.frontend.sections.probes.support.ProbeHandler2;
import com.zendeno.frontend.profiles.ProfileNameDialog;
import com.zendeno.frontend.toolbar.actions.RecordingAction;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RecordingType;
import com.zendeno.integrations.commands.SetProbeRecordingCommand;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.integrations.commands.SyncRecordingsCommand;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.Probe2;
import com.zendeno.settings3.ProfileFilter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class RecordingManager {

	public static final Icon recordIcon = DialogUtil.loadIcon("record_generic_16.png"); //$NON-NLS-1$
	
	/**
	 * Registry key for each RecordingType, filled once at class load through nameOf; syncToAgent
	 * walks its entries to map active actions back to types.
	 */
	private static final EnumMap<RecordingType, String> recordingNames = new EnumMap<RecordingType, String>(RecordingType.class); //keys are initialized in static{}
		
	static {
		for (RecordingType type : RecordingType.values())
			recordingNames.put(type, nameOf(type));
	}
	
	/**
	 * Maps CPU to "cpu" and MEMORY to "alloc"; any other constant throws, which during the static
	 * block would fail class initialization.
	 */
	private static String nameOf(RecordingType recordingType) {
		switch (recordingType) {
			case CPU: return "cpu"; //$NON-NLS-1$
			case MEMORY: return "alloc"; //$NON-NLS-1$
			default:
				throw new IllegalStateException(recordingType.name());
		}
	};
	
	private FrontendContext frontend;
	/**
	 * Insertion-ordered, so getRecording returns the first matching action in registration order;
	 * re-registering a title replaces the action but keeps its position.
	 */
	private Map<String, RecordingAction> recordingsByName = new LinkedHashMap<String, RecordingAction>();
  /**
   * Group key to member titles switched together with it; only registerProbeGroup adds entries,
   * under the ALL_CUSTOM key. ArrayListMultimap keeps duplicates, but setRecording makes a
   * repeated member a no-op.
   */
  private Multimap<String, String> groupMembers = ArrayListMultimap.create();

	/**
	 * Shared by every registered action, so a change to "recording" or "enabled" on any one of
	 * them re-renders the whole active list.
	 */
	private PropertyChangeListener recordingListener = evt -> {
		String name = evt.getPropertyName();
		
		if (name.equals("recording") || name.equals("enabled")) //$NON-NLS-1$ //$NON-NLS-2$
			pushRecordings();
	};

	public RecordingManager(FrontendContext frontend) {
		this.frontend = frontend;
		reload();
	}
	
	/**
	 * Rebuilds the registry from the current view tree; both maps are emptied first so actions
	 * from a previous tree are dropped.
	 */
	public void reload() {
		recordingsByName.clear();
		groupMembers.clear();
		
		TreeBase tree = frontend.getMainWindow().getViewSelector();
		CpuView cpuView = tree.getItem( CpuView.class );
		register(cpuView.getCpuRecordingAction());
		register(cpuView.getCallTracerAction());
		
		register(cpuView.getComplexityAction());
		
		register(tree.getItem( MemorySection.class ).getObjectTree());
		register(tree.getItem( MonitorsSection.class ).getLockingGraphPanel());
		
    // Probe handlers come from every ProbesSection in the tree, including any added by
    // ProbesSection.getSections for its throwaway panel.
    for (ProbesSection probesSection : tree.getItems(ProbesSection.class))
      for (ProbeHandler2 handler : probesSection.getProbeHandlers()) {
        register(handler);
      }
    
		frontend.getSettings().addPropertyChangeListener(
      evt -> {
        if ( evt.getPropertyName().equals( "enabled" ) ) //$NON-NLS-1$
          updateEnabledState();
		  });
	}
	
	public RecordingAction getRecordingByName(String title) {
		return recordingsByName.get(title);
	}

	public RecordingAction getRecording(Class<? extends RecordingAction> clazz) {
		for (RecordingAction recording : recordingsByName.values())
			if (recording.getClass() == clazz)
				return recording;
		
		return null;
	}
  
	public boolean isRecording(RecordingType recordingActionClass) {
		return isActive(nameOf(recordingActionClass));
	}

  public boolean isActive(String name) {
    RecordingAction recording = getRecordingByName(name);
    return recording != null && recording.isRecording();
	}
	
	/**
	 * Offline, a title counts as enabled if it is in the active list, which reflects the
	 * snapshot's recorded state when one exists; online, only the live action's own recording flag
	 * counts.
	 */
	public boolean isRecordingEnabled(String recordingTitle) {
		if (frontend.getEventBus().isOffline()) {
			for (RecordingAction active : getActiveRecordings())
				if (active.getTitle().equals(recordingTitle))
					return true;
			
			return false;
		}
		else
			return isActive(recordingTitle);
	}
	
	/**
	 * Uses isStarted, the requested state, unlike isActive, which uses isRecording.
	 */
	public boolean isRecordingRequested(String name) {
		RecordingAction recording = getRecordingByName(name);
		return recording != null && recording.isStarted();
	}
	
	public void onSetRecording(SetRecordingCommand command) {
		setRecordingState(recordingNames.get(command.getRecordingType()), command.getEnabled());
	}

	public void onSetProbeRecording(SetProbeRecordingCommand command) {
		setRecordingState(command.getProbeName(), command.getEnabled());
	}
	
  /**
   * Makes the live set equal the filter: each listed name is switched on and removed from the
   * current set, and whatever remains is switched off. Example: active {cpu, alloc}, filter [cpu,
   * monitors] gives cpu unchanged, monitors on, alloc off. The flag holds back agent syncs until
   * the single sync at the end.
   */
  public void applyRecordingSettings(ProfileFilter filter) {
    updating = true;

    try {
      Set<String> active = new HashSet<String>();
      for (RecordingAction recording : getActiveRecordings())
        active.add( recording.getTitle() );

      for (String name : filter.getRecordings()) {
        active.remove(name);
        setRecordingState(name, true);
      }

      for (String name : active)
        setRecordingState(name, false);

    }
    finally {
      updating = false;
    }

    syncToAgent();
  }

	/**
	 * getActiveRecordings returns a new list, so switching actions off does not disturb the loop;
	 * group members are not followed here.
	 */
	public void disableAll() {
		updating = true;
		
		try {
			for (RecordingAction active : getActiveRecordings())
				setRecording(active, false);
		}
		finally {
			updating = false;
		}
		
		syncToAgent();
	}
	
  /**
   * Registers the handler and lists it under the ALL_CUSTOM key, so switching that key through
   * setRecordingState switches this handler too.
   */
  public void registerProbeGroup(ProbeHandler2 handler) {
		register(handler);
		groupMembers.put( Probe2.ALL_CUSTOM.getKey(), handler.getTitle() );
	}
	
	private void register(RecordingAction recording) {
		// Only supplies the shared record icon when the action has none of its own.
		if (recording.getValue("commonIcon") == null) { //$NON-NLS-1$
			recording.putValue("commonIcon", recordIcon); //$NON-NLS-1$
		}
		
		recording.addPropertyChangeListener(recordingListener);
		recordingsByName.put(recording.getTitle(), recording);
	}
	
	private void updateEnabledState() {
		boolean offline = frontend.getEventBus().isOffline();
		// Enabled only when some registered action is recording and the session is not offline.
		boolean enabled = anyActive() && !offline;  
		frontend.getRecordingProfileAction().setEnabled(enabled);
	}
	
	public void pushRecordings() {
		frontend.getRecordingsDisplay().showRecordings(getActiveRecordings());
		updateEnabledState();
	}

	public boolean isEnabledOrListed(RecordingAction action) {
		return action.isStarted() || getActiveRecordings().contains(action);
	}

  private List<RecordingAction> getActiveRecordings() {
		SnapshotReader.RecordedState state = frontend.getEventBus().getRecordedState();

		if (state != null)
			return collectRecordings(state);
		else
			return getRunningRecordings();
  }

	/**
	 * Returns an empty list when the state is unavailable. Built-in entries are added by fixed
	 * title as looked up, while probe entries are added only if a recorded probe name is
	 * registered here.
	 */
	private List<RecordingAction> collectRecordings(SnapshotReader.RecordedState state) {
		List<RecordingAction> active = new ArrayList<RecordingAction>();
		
		if (state.isAvailable()) {
			if (state.hasCpuData())
				active.add(recordingsByName.get("cpu")); //$NON-NLS-1$

			if (state.hasAllocations())
				active.add(recordingsByName.get("alloc")); //$NON-NLS-1$

			if (state.hasCallTracer())
				active.add(recordingsByName.get("callTracer")); //$NON-NLS-1$

			if (state.hasMonitors())
				active.add(recordingsByName.get("monitors")); //$NON-NLS-1$

			if (state.hasComplexity())
				active.add(recordingsByName.get("complexity")); //$NON-NLS-1$
			
			for (String probe : state.getProbeNames())
				if (state.getProbeState(probe).isRecorded()) {
					RecordingAction probeRecording = recordingsByName.get(probe);
					if (probeRecording != null)
						active.add(probeRecording);
				}
		}
		
		return active;
	}
	
	private List<RecordingAction> getRunningRecordings() {
		List<RecordingAction> active = new ArrayList<RecordingAction>();
				
		for (RecordingAction recording : recordingsByName.values())
			if (recording.isRecording())
				active.add(recording);
		
		return active;
	}
	
	private boolean anyActive() {
		for (RecordingAction recording : recordingsByName.values())
			if (recording.isRecording())
				return true;
		
		return false;
	}

	/**
	 * Unknown names are ignored because setRecording skips null actions; group members are
	 * resolved the same way.
	 */
	private void setRecordingState(String name, boolean enabled) {
		setRecording(recordingsByName.get(name), enabled);
		
		for (String member : groupMembers.get(name))
			setRecording(recordingsByName.get(member), enabled);
	}

  /**
   * Set during bulk changes so syncToAgent returns at once; cleared in finally so an exception
   * cannot leave syncing switched off.
   */
  private boolean updating;

	/**
	 * Acts as a setter over a toggling action: it fires actionPerformed, with a synthetic event
	 * sourced from the frame's content pane, only when the current state differs from the
	 * requested one.
	 */
	private void setRecording(RecordingAction recording, boolean enabled) {
		if (recording != null && (recording.isRecording() != enabled))
			recording.actionPerformed( new ActionEvent(frontend.getFrame().getContentPane(), 0, null) );
	}

	/**
	 * Saves the currently active titles as a new recording profile under a name from the dialog; a
	 * null name (dialog dismissed) changes nothing.
	 */
	public void importRecordings() {
		List<ProfileFilter> profiles = ConfigManager.getInstance().getGlobalSettings().getRecordingProfiles();
		String name = ProfileNameDialog.showDialog("", frontend.getMainWindow(), profiles, null); //$NON-NLS-1$
		if (name != null) {
			ProfileFilter profile = new ProfileFilter();
			profile.setName(name);
			List<String> recordings = profile.getRecordings();
			for (RecordingAction active : getActiveRecordings())
				recordings.add(active.getTitle());
			
			profiles.add(profile);
			frontend.getSettings().save();
		}
	}

  /**
   * Skipped while updating or without a communicator and session command. Built-in types are
   * picked by their registry key, and probes by the names in the session's probe configs, each
   * included only if its action is recording.
   */
  public void syncToAgent() {
    if (updating)
      return;

    IdeCommunicator communicator = frontend.getIdeCommunicator();
    AbstractProfilingCommand session = frontend.getSessionCommand();
    if (communicator == null || session == null)
      return;

    Set<RecordingType> recordings = new HashSet<RecordingType>();
    for (Map.Entry<RecordingType, String> entry : recordingNames.entrySet())
      if (isActive(entry.getValue()))
        recordings.add(entry.getKey());

    Set<String> probes = new HashSet<String>();
    for (FrontendProbeMetaData config : frontend.getSession().getProbeConfigs().values()) {
      String name = config.getName();
      if (isActive(name))
        probes.add(name);
    }
    
    communicator.send( new SyncRecordingsCommand( session.getSessionId(), recordings, probes) );
  }
}
