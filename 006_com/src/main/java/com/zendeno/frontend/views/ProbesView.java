/*
 * Drives one probe category section. It keeps a map from probe type id to ProbeCard, seeded with
 * built-in ProbeNode cards whose ProbeType category matches this view and extended with cards for
 * agent probes reported in ProbeInfoResponse messages. Each card is placed under this view's
 * navigator node and registered as a section. Clearing removes every card whose settings are not a
 * ProbeNode. Profile data passes through every card, carrying the current heap snapshot as extra
 * info under a lock. The view also resolves export requests and saved view properties by probe
 * name, or Probe3's alternative name, to select a probe and one of its views.
 */
package com.zendeno.frontend.views;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.HeapSnapshot;
import com.zendeno.core.model.TraceNode;
import com.zendeno.frontend.ExportRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.probe.CategoryIcons;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeNode;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probe.SelectableView;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.session.ProbeType;
import com.zendeno.session.SessionProvider;
import com.welneria.framework.gui.navtree.ViewItem;
import com.welneria.framework.gui.navtree.ViewItemNode;
import com.welneria.framework.gui.navtree.ViewSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;

public class ProbesView extends BaseView implements ResponseListener
{
	private static final String VIEW_ID = "zendeno.views.probes";

	public static final String PROBE_ID_KEY = "probeid";

	/**
	 * Command line option for the "probeid" key, offered through getExtraSections and read by
	 * hasSection and loadSectionState.
	 */
	public static final CliOption PROBE_ID_OPTION = new CliOption(
			PROBE_ID_KEY, "[id]", "The internal ID of the probe that should be exported. Run \"jpexport --listProbes\" to list all available built-in probes and for an explanation of custom probe names.");

	/**
	 * Probe type id to card. createNode puts entries, removeProbe removes them, and getProbeById
	 * looks them up by boxed int.
	 */
	private Map probesById = new HashMap();

	private RecordingControl probeTree;
	/**
	 * Guards only snapshotSource. The card map is read and changed without this lock.
	 */
	private final Object lock = new ProbesLock(this);
	private HeapSnapshot snapshotSource;
	private ConfigCategory category;

	public ProbesView(FrontendFrame frontend, ConfigCategory category)
	{
		super(frontend, sharedAvailability);
		this.category = category;
		setPanelName(category.getTitle());

		// Built-in cards exist before the response handler is registered, so a probe list message
		// can already match them by type id.
		addBuiltInProbes();
		frontend.getSessionControl().addMessageHandler(ProbeInfoResponse.class, this);
	}

	public ConfigCategory getCategory()
	{
		return category;
	}

	public RecordingControl getProbeTree()
	{
		return probeTree;
	}

	@Override
	public void onResponse(ResponseEvent event)
	{
		ProfilingData message = event.getResponse();

		if (message instanceof ProbeInfoResponse)
			FrontendUtil.invokeSafely(new ProbeUpdateTask(this, message));
	}

	void handleProbeList(ProbeInfoResponse response)
	{
		for (Probe3 probe : (Collection<Probe3>) response.getProbes().values())
		{
			// A known type id reuses its card: the agent probe is attached to the existing
			// settings, and the card is rebound only when attachAgentProbe returns true. Unknown
			// ids go to addProbe.
			ProbeCard item = (ProbeCard) probesById.get(probe.getTypeId());
			if (item != null)
			{
				ProbeSettings settings = item.getProbe();
				if (settings.attachAgentProbe(probe))
					settings.bindProbe(item);
				continue;
			}

			addProbe(probe);
		}
	}

	private void addProbe(Probe3 probe)
	{
		// New cards are made only in categories where isProbes is true, and only for probes whose
		// class name maps to no ProbeType. Built-in types get their cards from addBuiltInProbes
		// instead.
		if (category.isProbes() && ProbeType.fromProbeClassName(probe.getProbeClassName()) == null)
		{
			ProbeSettings settings = new ProbeSettings(probe);
			settings.bindProbe(createNode(settings));
		}
	}

	@Override
	protected void createCards()
	{
		super.createCards();

		probeTree = new RecordingControl((FrontendFrame) getSession(), ThreadState.ALL);
		// The tree stays disabled outside a session. onSessionStart enables it and onSessionStop
		// and onClear disable it again.
		probeTree.setEnabled(false);
	}

	@Override
	public void onClear()
	{
		setSnapshotSource(null);

		// remove all probes that are not built in
		List toRemove = new ArrayList();
		for (Iterator it = probesById.values().iterator(); it.hasNext();)
		{
			ProbeCard item = (ProbeCard) it.next();
			if (!(item.getProbe() instanceof ProbeNode))
				toRemove.add(item);
		}

		// Removal happens in a second loop because removeProbe changes probesById, which the first
		// loop is iterating.
		for (Iterator it = toRemove.iterator(); it.hasNext();)
		{
			ProbeCard item = (ProbeCard) it.next();
			removeProbe(item);
		}

		probeTree.reset();
		probeTree.setEnabled(false);

		// The base class clear runs last, after the dynamic cards have been removed and the tree
		// has been reset.
		super.onClear();
	}

	@Override
	public void onSessionStart()
	{
		super.onSessionStart();
		probeTree.setEnabled(true);
	}

	@Override
	public void onSessionStop()
	{
		super.onSessionStop();
		probeTree.setEnabled(false);
	}

	@Override
	public void onShow()
	{
		super.onShow();
		// The thread model is refreshed every time the section is shown.
		probeTree.getThreadModel().refresh();
	}

	private void addBuiltInProbes()
	{
		ProbeType[] probeTypes = ProbeType.values();
		for (int i = 0; i < probeTypes.length; i++)
		{
			ProbeType type = probeTypes[i];
			if (category == type.getCategory()) {
				final ProbeNode node = new ProbeNode(type, (SessionProvider) getSession());
				createNode(node);
			}
		}
	}

	private ProbeCard createNode(ProbeSettings settings)
	{
		ProbeCard item = new ProbeCard(this);
		item.setProbe(settings);
		// A card already mapped to the same type id is replaced in the map.
		probesById.put(settings.getTypeId(), item);

		ViewSelector selector = getViewSelector();
		// The card is added to the navigator only when a selector is available, but it is
		// registered as a section in either case.
		if (selector != null)
			selector.addItemUnder(item, findSection());
		registerSection(item);
		return item;
	}

	private void removeProbe(ProbeCard item)
	{
		// The card is removed from the map, from the navigator children of this view's section,
		// and from the registered sections, then detached from its container.
		probesById.remove(new Integer(item.getProbe().getTypeId()));
		for (Enumeration it = findSection().children(); it.hasMoreElements();)
		{
			ViewItemNode node = (ViewItemNode) it.nextElement();
			if (node.getItem() == item)
			{
				getViewSelector().removeNode(node);
			}
		}
		unregisterSection(item);
		item.removeFromContainer();
	}

	private ViewItemNode findSection()
	{
		// There can be one ProbesView node per category. This view's section is the node whose
		// view has the same category. Having none throws, so callers need the view already
		// registered in the navigator.
		Collection topItems = getViewSelector().getItemsByClass(getClass());
		for (Iterator it = topItems.iterator(); it.hasNext();)
		{
			ViewItemNode node = (ViewItemNode) it.next();
			if (((ProbesView) node.getItem()).getCategory() == category)
				return node;
		}

		throw new RuntimeException("Probes section with category " + category +
				" is not registered in view selector");
	}

	private ViewSelector getViewSelector()
	{
		return ((FrontendFrame) getSession()).getSessionView().getNavigator();
	}

	@Override
	public Icon getIcon(boolean largeIcon)
	{
		return largeIcon ? CategoryIcons.largeIcon(category) : CategoryIcons.smallIcon(category);
	}

	@Override
	public String getPanelTitle()
	{
		return VIEW_ID;
	}

	@Override
	public void addProfileData(ProfileData data)
	{
		synchronized (lock)
		{
			// The current snapshot travels with the data as extra info, and removeProfileData
			// reads it back into snapshotSource.
			data.setExtraInfo(snapshotSource);
		}

		for (Iterator it = probesById.values().iterator(); it.hasNext();)
		{
			ProbeCard probeItem = (ProbeCard) it.next();
			// ProbeCard.updateData -> SelectableView.applyResults: the views write their rows into the data
			probeItem.updateData(data);
		}
	}

	@Override
	public void removeProfileData(ProfileData data)
	{
		// The snapshot is restored from the data before the cards load their state, so trace
		// lookups made during loading can see it.
		setSnapshotSource(data.getExtraInfo());

		for (Iterator it = probesById.values().iterator(); it.hasNext();)
		{
			ProbeCard probeItem = (ProbeCard) it.next();
			probeItem.loadState(data);
		}
	}

	public void refreshSelectedProbe()
	{
		ProbeCard item = getSelectedNode();
		if (item != null)
			item.refresh();
	}

	private ProbeCard getSelectedNode()
	{
		ViewItem item = getViewSelector().getSelectedItem();
		if (item instanceof ProbeCard)
			return (ProbeCard) item;
		else
			return null;
	}

	@Override
	public List getSections(boolean forWizard)
	{
		// For the wizard, probe categories build views from a DummyProbe with object view,
		// telemetry (including one custom telemetry), payload and events switched on, and other
		// categories return an empty list. Otherwise the views of the probe card selected in the
		// navigator are returned.
		if (forWizard)
		{
			if (category.isProbes())
			{
				Probe3 probe = new DummyProbe(this);
				probe.customTypeNames(new String[0]);
				probe.controlObjectView(true);
				probe.telemetry(true);
				probe.addCustomTelemetry("dummy", Unit.PLAIN, 1f);
				probe.payload(true);
				probe.events(true);
				ProbeCard item = new ProbeCard(this);
				ProbeSettings settings = new ProbeSettings(probe);
				item.setProbe(settings);
				// The settings are bound to the card before the detail view is created and
				// initialized from them.
				settings.bindProbe(item);
				ProbeDetailView detailView = new ProbeDetailView(settings, item);
				detailView.initialize();
				return detailView.getViews();
			}
			else
			{
				return Collections.EMPTY_LIST;
			}
		}
		else
		{
			return getSelectedNode().getContent().getViews();
		}
	}

	@Override
	public boolean hasSection(ExportRequest feature)
	{
		String probeName = feature.getOptions().getProperty(PROBE_ID_KEY);
		if (probeName != null)
		{
			// Names are compared ignoring case, against both the given name and its alternative
			// name. In probe categories any non-null probeid counts as present even when no card
			// matches. For example, an unknown "x" still returns true there, while a missing
			// probeid always returns false.
			String alternativeName = Probe3.getAlternativeName(probeName);

			for (Iterator it = probesById.values().iterator(); it.hasNext();)
			{
				ProbeCard item = (ProbeCard) it.next();
				String currProbeName = item.getProbe().getName();
				if (currProbeName.equalsIgnoreCase(probeName) || currProbeName.equalsIgnoreCase(alternativeName))
					return true;
			}

			if (category.isProbes()) return true;
		}
		return false;
	}

	@Override
	public List getExtraSections()
	{
		return Arrays.asList(new CliOption[] {PROBE_ID_OPTION});
	}

	@Override
	public boolean loadSectionState(Properties props, String viewName)
	{
		String probeName = props.getProperty(PROBE_ID_KEY);
		// A missing or empty probeid prints a message to standard error and fails.
		if (probeName != null && probeName.length() != 0)
		{
			// Tries the exact name first and falls back to the alternative name.
			ProbeCard item = findProbeByName(probeName);
			if (item == null)
				item = findProbeByName(Probe3.getAlternativeName(probeName));

			if (item == null)
			{
				System.err.println("The probe with probe ID \"" + probeName + "\" could not be found in the snapshot.");
				return false;
			}

			// The card is selected in the navigator before its detail view is asked to select the
			// named view.
			getViewSelector().selectItem(item);

			ProbeDetailView detailView = item.getContent();
			if (!detailView.selectByProperty(viewName))
			{
				System.err.println("The view name \"" + viewName + "\" could not be found for the probe with ID \"" + probeName + "\".");
				return false;
			}

			// The current view is treated as a SelectableView. When the properties apply, it is
			// repainted and the session's pending data is flushed before reporting success.
			SelectableView selectableView = (SelectableView) detailView.getCurrentView();
			if (!selectableView.applyProperties(props))
        		return false;
        	selectableView.repaintView();
			((FrontendFrame) getSession()).getSessionControl().flushPendingData();
			return true;
		}
		else
		{
			System.err.println("Please specify the view option probeid to select a specific probe");
			return false;
		}
	}

	private ProbeCard findProbeByName(String name)
	{
		for (Iterator it = probesById.values().iterator(); it.hasNext();)
		{
			ProbeCard item = (ProbeCard) it.next();
			ProbeSettings settings = item.getProbe();
			// Unlike hasSection, this match is case-sensitive and skips settings that are not
			// bound.
			if (settings.isBound() && settings.getName().equals(name))
				return item;
		}
		return null;
	}

	public ProbeSettings getProbeById(int probeId)
	{
		ProbeCard item = (ProbeCard) probesById.get(probeId);
		if (item != null)
			return item.getProbe();
		else
			return null;
	}

	public void setSnapshotSource(HeapSnapshot snapshot)
	{
		synchronized (lock)
		{
			snapshotSource = snapshot;
		}
	}

	public TraceNode getTraceNode(int id)
	{
		synchronized (lock)
		{
			// Returns null when no snapshot is set, for example after onClear.
			return snapshotSource != null ? snapshotSource.getEntry(id) : null;
		}
	}
}
