/*
 * Collects the recording toggle actions of the CPU, tracer, method statistics, live memory and
 * monitors views, plus every ProbeCard found under each probes section, keyed by label in
 * registration order. One shared RecordingListener reacts to recording or enabled changes on any
 * of them by sending the currently recording actions to the status bar and recomputing whether the
 * start action is enabled. Saved feature sets hold the labels of the actions that were recording.
 * Applying a set toggles actions through actionPerformed until each one's state matches the set.
 */
package com.zendeno.frontend.views;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.recordingprofile.ProfileNameDialogs;
import com.zendeno.frontend.methodstats.MethodStatisticsView;
import com.zendeno.frontend.tracer.TracerView;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.ui.recording.ToggleRecordingAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.FeatureSet;
import com.welneria.framework.gui.navtree.ViewItem;
import com.welneria.framework.gui.navtree.ViewItemNode;
import com.welneria.framework.gui.navtree.ViewSelector;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a collection of {@link ToggleRecordingAction}
 * objects and propagates state changes to the status bar.
 */
public class ActionRegistry
{
	private static final Object RECORD_ICON = FrontendUtil.loadImage("record_generic_16.png");

	private FrontendFrame frontend;
	/**
	 * Maps label to action, kept in a linked map so the status bar list and saved sets follow
	 * registration order. A second action with the same label replaces the first one's value but
	 * keeps its position.
	 */
	private Map actionsByKey = Maps.newLinkedHashMap();

	/**
	 * A single listener instance is shared by every registered action.
	 */
	private PropertyChangeListener listener = new RecordingListener(this);

	public ActionRegistry(FrontendFrame frontend)
	{
		this.frontend = frontend;

		ViewSelector selector = frontend.getSessionView().getNavigator();

		registerAction(((CpuView) selector.getItemByClass(CpuView.class)).getToolbar());
		registerAction(((TracerView) selector.getItemByClass(TracerView.class)).getRecordAction());
		registerAction(((MethodStatisticsView) selector.getItemByClass(MethodStatisticsView.class)).getRecordButton());
		registerAction(((LiveMemoryView) selector.getItemByClass(LiveMemoryView.class)).getTable());
		registerAction(((MonitorsView) selector.getItemByClass(MonitorsView.class)).getRecordButton());

		// A probes section node can hold several items. Only ProbeCard children are registered and
		// any other item type under the section is skipped.
		Collection probeSections = selector.getItemsByClass(ProbesView.class);
		for (Iterator it = probeSections.iterator(); it.hasNext();)
		{
			ViewItemNode node = (ViewItemNode) it.next();
			Iterable probeItems = selector.getItemsUnder(node);
			for (Iterator it2 = probeItems.iterator(); it2.hasNext();)
			{
				ViewItem item = (ViewItem) it2.next();
				if (item instanceof ProbeCard)
					registerAction(((ProbeCard) item).getControl());
			}
		}

		// Changes to the profiling menu action's enabled state also feed into the start action's
		// enabled state.
		frontend.getProfilingMenuAction().addPropertyChangeListener(
				new EnabledListener(this));
	}

	public void saveCurrentAsSet()
	{
		List sets = ConfigStore.getInstance().getOptionsStore().getRecordingProfiles();
		String name = ProfileNameDialogs.showNameDialog("", frontend.getSessionView(), sets, null);
		// A null name from the dialog saves nothing and leaves the profile list and menu
		// unchanged.
		if (name != null)
		{
			FeatureSet set = new FeatureSet();
			set.setName(name);

			// Only actions that are recording right now are stored, by label. For example, if only
			// CPU and monitors record, the new set holds exactly those two labels.
			List list = set.getActionKeys();
			Iterator it = getRecordingActions().iterator();
			while (it.hasNext()) {
				ToggleRecordingAction action = (ToggleRecordingAction) it.next();
				list.add(action.getLabel());
			}

			// The set goes into the shared profile list from the options store, and the profiling
			// menu is then refreshed so it shows the new entry.
			sets.add(set);
			frontend.getProfilingMenuAction().refresh();
		}
	}

	public void applySet(FeatureSet set)
	{
		// Starts from the labels of all currently recording actions. Names in the set are removed,
		// so what remains is recording but not in the set. Example: recording {A, B} with set {B,
		// C} turns on C, leaves B as it is, then turns A off.
		Set toDisable = Sets.newHashSet();
		for (Iterator it = getRecordingActions().iterator(); it.hasNext();)
		{
			ToggleRecordingAction action = (ToggleRecordingAction) it.next();
			toDisable.add(action.getLabel());
		}

		List names = set.getActionKeys();
		for (Iterator it = names.iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			toDisable.remove(name);
			setActionState(name, true);
		}

		for (Iterator it = toDisable.iterator(); it.hasNext();)
			setActionState((String) it.next(), false);
	}

	public void disableAll()
	{
		for (Iterator it = getRecordingActions().iterator(); it.hasNext();)
		{
			ToggleRecordingAction action = (ToggleRecordingAction) it.next();
			setActionState(action, false);
		}
	}

	private void registerAction(ToggleRecordingAction action)
	{
		// The generic record icon is set only when the action has no "commonIcon" value yet, so an
		// icon the action already carries is kept.
		if (action.getValue("commonIcon") == null)
			action.putValue("commonIcon", RECORD_ICON);
		action.addPropertyChangeListener(listener);

		actionsByKey.put(action.getLabel(), action);
	}

	/**
	 * Updates the enabled state of the start action.
	 */
	void refreshEnabledState()
	{
		// The start action is enabled only while at least one registered action records and the
		// session control's default action flag is false.
		frontend.getStartAction().setEnabled(
			isAnyRecording() && !frontend.getSessionControl().getDefaultAction()
		);
	}

	/**
	 * Updates the contents of the status bar.
	 */
	void refreshActions()
	{
		frontend.getStatusBar().setRecordingActions(getRecordingActions());
		refreshEnabledState();
	}

	/**
	 * Returns a new list of the recording actions in registration order, which may be empty.
	 */
	private List getRecordingActions()
	{
		List result = Lists.newArrayList();
		for (Iterator it = actionsByKey.values().iterator(); it.hasNext();)
		{
			ToggleRecordingAction action = (ToggleRecordingAction) it.next();
			if (action.isRecording())
				result.add(action);
		}
		return result;
	}

	private boolean isAnyRecording()
	{
		for (Iterator it = actionsByKey.values().iterator(); it.hasNext();)
		{
			ToggleRecordingAction action = (ToggleRecordingAction) it.next();
			if (action.isRecording())
				return true;
		}
		return false;
	}

	private void setActionState(String name, boolean enabled)
	{
		// A label with no registered action yields null, which the overload ignores. This is how
		// set entries for unknown actions are skipped.
		ToggleRecordingAction action = (ToggleRecordingAction)
				actionsByKey.get(name);
		setActionState(action, enabled);
	}

	private void setActionState(ToggleRecordingAction action, boolean enabled)
	{
		// The actions are toggles: actionPerformed flips the recording state. It is fired only
		// when the current state differs from the wanted one, because firing it otherwise would
		// invert an already correct state.
		if (action != null && action.isRecording() != enabled)
		{
			action.actionPerformed(new ActionEvent(frontend.getWindowHandle().getContentPane(), 0, null));
		}
	}

}
