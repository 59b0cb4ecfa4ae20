/*
 * Builds and keeps up the probe section for one category: each probe is wrapped in a DetailRequest
 * model, a ProbeController and a lazily built DetailView, and registered under the section's node
 * in the view registry. Session events for probe descriptions, telemetries and statuses reach
 * onEvent and are handed to EdtRunner.runOnEdt, where they add probes, refresh descriptions or
 * route data to views looked up by id or by name. The maps probesById, probesByName and
 * probeModels are filled together in registerProbeModel and emptied together in removeProbe. A
 * heap data source, set on each data update and cleared on hide, backs the lookup and snapshot
 * methods under one lock.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.model.PanelItem;
import com.welneria.framework.model.Subscriptions;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.holder.LazyViewHolder;
import com.welneria.framework.gui.holder.ViewHolder;
import com.welneria.framework.gui.views.ViewContent;
import com.welneria.framework.gui.views.ViewNode;
import com.welneria.framework.gui.views.ViewRegistry;
import com.welneria.framework.gui.views.WrappedContent;
import com.zendeno.agent.probe.ProbeDescription;
import com.zendeno.agent.probe.events.ProbeRecord;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.cli.CliParser;
import com.zendeno.cli.CliOption;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.heap.ClassSummary;
import com.zendeno.core.heap.HeapDataSource;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.SnapshotResult;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.core.source.events.ProbeEvent;
import com.zendeno.core.source.events.ProbeTelemetriesResult;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.core.source.events.StatusEvent;
import com.zendeno.core.source.dispatch.EventHolder;
import com.zendeno.core.source.dispatch.EventSink;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewKey;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probe.DetailView;
import com.zendeno.frontend.sections.probe.ProbeIcons;
import com.zendeno.frontend.probe.ProbeNode;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.probe.ProbeView;
import com.zendeno.frontend.sections.probe.control.ProbeController;
import com.zendeno.frontend.sections.probe.control.ProbeDataHandler;
import com.zendeno.frontend.sections.probe.control.ProbeEventHandler;
import com.zendeno.frontend.sections.probe.events.ProbeEventView;
import com.zendeno.frontend.probetracker.ProbeTrackerView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.model.CategoryType;
import com.zendeno.model.ProbeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;

/**
 * A view showing the telemetries for a category of probes.
 */
public class CategoryView extends BaseView implements EventSink
{
	/**
	 * Returned by getId, so every category view reports the same id whatever its category.
	 */
	private static final String probesKey = "zendeno.probes";
	/**
	 * Read once from a system property; when true, updateProbes prints each incoming description
	 * to standard error.
	 */
	public static final boolean debug = Boolean.getBoolean("zendeno.probeDebug");

	/**
	 * Property key that accepts and applyOption read from view options to pick a probe by its
	 * name.
	 */
	public static final String probeIdKey = "probeid";
	public static final CliOption probeIdOption = new CliOption(probeIdKey, "<id>", FrontendMessages.getText("probe.id.help.console", "jpexport --listProbes"));
	public static final String sectionTitle = FrontendMessages.getMessage("jfr.probes.section.title");

	/**
	 * Two indexes onto the same holders: by id for description updates and data subscriptions, by
	 * name for telemetries, statuses and command-line lookups.
	 */
	private Map<Integer, ViewHolder<DetailView>> probesById = new HashMap<>();
	private Map<String, ViewHolder<DetailView>> probesByName = new HashMap<>();

	/**
	 * The probe models connected to this view, keyed by probe id.
	 */
	private Map<Integer, DetailRequest> probeModels = new LinkedHashMap<>();
	/**
	 * Also holds models made by createDummyProbe, which never enter probeModels; removeProbe does
	 * not remove entries from this map.
	 */
	private Map<DetailRequest, ProbeController> controllers = new LinkedHashMap<>();

	/**
	 * The category treated in this view. This category determines which type of probe can be added to the view.
	 */
	private CategoryType category;
	/**
	 * Guards dataSource so that setDataSource and the query methods below do not interleave across
	 * threads.
	 */
	private final Object lock = new Object(){};
	private HeapDataSource dataSource;
	/**
	 * Filled by onDataUpdate with a source; all entries are removed and the list cleared in
	 * notifyViewsFiltered.
	 */
	private List<Subscriptions.Subscription> subscriptions = new ArrayList<>();

	/**
	 * @param category the category
	 */
	public CategoryView(FrontendFrame frame, CategoryType category, ViewMode viewMode)
	{
		super(frame, DEFAULT_OPTIONS, viewMode);
		this.category = category;
		// In JFR mode every category shows the same section title.
		setTitle(isJfr() ? sectionTitle : category.getTitle());
	}

	public CategoryType getCategory()
	{
		return category;
	}

	public Collection<DetailRequest> getProbeModels()
	{
		return probeModels.values();
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();
		// Outside JFR, every built-in probe of the category is registered up front without a tree
		// node; in JFR, probe nodes are created later by findOrCreateModel as events report them.
		if (!isJfr()) {
			addMissingProbes();
		}
	}

	@Override
	protected void registerListener()
	{
		super.registerListener();
		SessionController controller = getFrame().getSessionController();
		controller.addConsumer(ProbeEvent.class, this);
		controller.addConsumer(ProbeTelemetriesResult.class, this);
		controller.addConsumer(StatusEvent.class, this);
	}

	@Override
	public void onEvent(EventHolder holder)
	{
		// Each branch runs its handler through EdtRunner.runOnEdt, so the maps and views are
		// changed from there rather than from the calling thread; other event types are ignored.
		SessionEvent event = holder.getEvent();
		if (event instanceof ProbeEvent) {
			EdtRunner.runOnEdt(() -> updateProbes((ProbeEvent) event));
		} else if (event instanceof ProbeTelemetriesResult) {
			EdtRunner.runOnEdt(() -> applyViewUpdates((ProbeTelemetriesResult) event));
		} else if (event instanceof StatusEvent) {
			EdtRunner.runOnEdt(() -> applyProbeData((StatusEvent) event));
		}
	}

	private void updateProbes(ProbeEvent probeEvent)
	{
		// First pass: an id with no model goes to addProbe; for a known id, when updateDescription
		// returns true the model's addView is run once the lazy view is ready.
		for (ProbeDescription proDesc : probeEvent.getDescriptions().values()) {
			if (debug) {
				System.err.println(proDesc);
			}
			int id = proDesc.getId();
			DetailRequest request = probeModels.get(id);
			if (request == null) {
				addProbe(proDesc);
			} else if (request.updateDescription(proDesc)) {
				probesById.get(id).onReady(request::addView);
			}
		}

		// Second pass over visible built-in probes of this category: findOrCreateModel may create
		// a JFR node, then updateDescription is called with the model's own current description
		// and, if it returns true, the view is attached when ready.
		for (ProbeType probe : ProbeType.values()) {
			if (probe.isVisible() && category == probe.getCategory()) {
				DetailRequest request = findOrCreateModel(probe);
				if (request != null && request.updateDescription(request.getDescription())) {
					probesById.get(probe.getId()).onReady(request::addView);
				}
			}
		}
	}

	private DetailRequest findOrCreateModel(ProbeType probe)
	{
		// Outside JFR a missing model is returned as null and the caller skips it; in JFR a
		// ProbeNode is built, registered and added to the tree.
		DetailRequest request = probeModels.get(probe.getId());
		if (isJfr() && request == null) {
			ProbeNode probeNode = new ProbeNode(probe, getFrame());
			// registerProbeModel already puts this same holder into probesById, so this put stores
			// the same value again.
			probesById.put(probe.getId(), registerProbeModel(probeNode, true));
			return probeNode;
		} else {
			return request;
		}
	}

	private void addProbe(ProbeDescription description)
	{
		// Only show unknown probes, and only if this category supports them
		if (category.isSupported() && ProbeType.findByName(description.getName()) == null) {
			// Reached only for names ProbeType does not know, so these models are plain
			// DetailRequests, not ProbeNodes, and notifyViewsHidden removes them again.
			DetailRequest request = new DetailRequest(description, getFrame());
			registerProbeModel(request, true).onReady(request::addView);
		}
	}

	private void applyViewUpdates(ProbeTelemetriesResult telemetriesResult)
	{
		for (ProbeTelemetriesResult.ProbeTelemetry telemetry : telemetriesResult.getTelemetries()) {
			// Telemetries are matched by probe name; names not registered here are skipped, and
			// each matched panel receives the whole result, not the single telemetry.
			ViewHolder<DetailView> holder = probesByName.get(telemetry.getProbeName());
			if (holder != null) {
				ProbePanel probePanel = holder.get().getPanel();
				if (probePanel != null) {
					// The event view and tracker view are looked up by handler class; a panel
					// lacking either simply skips that update.
					ProbeEventView eventView = (ProbeEventView) probePanel.getView(ProbeEventHandler.class);
					if (eventView != null) {
						eventView.applyTelemetries(telemetriesResult);
					}
					ProbeTrackerView trackerView = (ProbeTrackerView) probePanel.getView(ProbeDataHandler.class);
					if (trackerView != null) {
						trackerView.applyTrackingUpdate(telemetriesResult);
					}
				}
			}
		}
	}

	private void applyProbeData(StatusEvent event)
	{
		// Only status names that match a registered probe reach a view, and that view receives the
		// whole event.
		for(String name : event.getStatuses().keySet()) {
			ViewHolder<DetailView> view = probesByName.get(name);
			if (view != null) {
				view.get().applyStatus(event);
			}
		}
	}

	@Override
	public void notifyViewsHidden()
	{
		// Drops the heap data source; the next onDataUpdate with a source sets it again.
		setDataSource((HeapDataSource) null);

		// only remove custom probes
		List<DetailView> detailViews = new ArrayList<>();
		// Views are filtered into their own list first, so removeProbe changes probesById only
		// after the scan is done.
		for(DetailView dv : getProbePanels())
		{
			// ProbeNode models are built-in probes and stay registered; only views that have
			// already been built are seen here.
			if(!(dv.getRequest() instanceof ProbeNode))
			{
				detailViews.add(dv);
			}
		}

		for (DetailView detailView : detailViews) {
			removeProbe(detailView);
		}
		// Controllers of removed custom probes are still in this map, so they receive onHide as
		// well.
		for (ProbeController controller : controllers.values()) {
			controller.onHide();
		}
		// In JFR mode every probe node and map entry is dropped, so updateProbes rebuilds them
		// from the next probe event.
		if (isJfr()) {
			getViewSelector().clearChildren(getSectionNode());
			probeModels.clear();
			probesByName.clear();
			probesById.clear();
		}
		super.notifyViewsHidden();
	}

	@Override
	public void notifyViewsCleared()
	{
		super.notifyViewsCleared();
		for (ProbeController controller : controllers.values()) {
			controller.onCleared();
		}
	}

	/**
	 * This returns all probe views that have been initialized so far.
	 */
	private Collection<DetailView> getProbePanels()
	{
		// Only holders whose view already exists are returned; none is built by this call.
		return probesById.values().stream()
			.filter(Subscriptions::isReady)
			.map(Subscriptions::get)
			.collect(Collectors.toList());
	}

	/**
	 * Adds a {@link ProbeNode} for all probes in the category.
	 */
	private void addMissingProbes()
	{
		// Unlike updateProbes, this does not check isVisible, so hidden probes of the category are
		// registered too.
		for (ProbeType probe : ProbeType.values()) {
			if (category == probe.getCategory()) {
				registerProbeModel(new ProbeNode(probe, getFrame()), false);
			}
		}
	}

	/**
	 * Add a probe model to this category view.
	 * Register a new probe with the view registry, as a lazily initialized view panel.
	 * @param request the model
	 * @param addToTree whether the view is also added to the section node
	 */
	private ViewHolder<DetailView> registerProbeModel(DetailRequest request, boolean addToTree)
	{
		ProbeController probeController = new ProbeController(request, this);
		controllers.put(request, probeController);

		// The factory runs only when the view is first needed; the onEdt flag passes straight
		// through to DetailView.
		ViewHolder<DetailView> viewHolder = new LazyViewHolder<>(onEdt -> new DetailView(this, request, onEdt));
		// A later registration with the same id or name replaces the earlier holder in these maps.
		probesById.put(request.getId(), viewHolder);
		probesByName.put(request.getName(), viewHolder);
		probeModels.put(request.getId(), request);
		ViewItem viewItem = new ViewItem(request.getTitle(), DetailView.class, viewHolder);
		ViewRegistry viewRegistry = getViewSelector();
		// Only probes added to the tree get a node and have their controller registered with the
		// frame's listeners; addMissingProbes passes false.
		if (addToTree) {
			viewRegistry.addItem(viewItem, getSectionNode());
			getFrame().getListeners().register(probeController);
		}

		attachItem(viewItem);
		return viewHolder;
	}

	/**
	 * Be careful when calling this method.
	 * @param origView the probe view
	 */
	private void removeProbe(DetailView origView)
	{
		// The maps are cleared before the tree lookup because findTreeNode scans the section
		// node's children, not the maps.
		int probeId = origView.getRequest().getId();
		probesById.remove(probeId);
		probeModels.remove(probeId);
		probesByName.remove(origView.getRequest().getName());
		ViewNode node = findTreeNode(origView);
		removeContent((WrappedContent) origView);
		origView.detach();
		// The node is null when the view has no child under the section, for example a probe
		// registered with addToTree false.
		if (node != null) {
			getViewSelector().removeNode(node);
		}
	}

	/**
	 * An inefficient way to find the tree node, but it works.
	 */
	private ViewNode findTreeNode(DetailView origView)
	{
		Enumeration<?> children = getSectionNode().children();
		while (children.hasMoreElements()) {
			ViewNode node = (ViewNode) children.nextElement();
			ViewContent nodeContent = node.getContent();
			Object content;
			// Wrapped contents whose view has not been created cannot be this view and are
			// skipped; matching is by identity.
			if (nodeContent instanceof WrappedContent holder) {
				if (!holder.hasContent()) {
					continue;
				}
				content = holder.getContent();
			} else {
				content = nodeContent;
			}
			if (content == origView) {
				return node;
			}
		}

		return null;
	}

	private ViewNode getSectionNode()
	{
		// Several category views may be registered under this class; the one with the same
		// category is chosen, and if none matches the RuntimeException ends any caller that needs
		// the node.
		for (ViewNode node : getViewSelector().findNodes(getClass())) {
			CategoryView categoryView = (CategoryView) node.getContent();
			if (categoryView.getCategory() == category) {
				return node;
			}
		}
		throw new RuntimeException("Probes section with category " + category + " is not registered in view selector");
	}

	private ViewRegistry getViewSelector()
	{
		return getFrame().getViewManager().getRegistry();
	}

	@Override
	public Icon getIcon(boolean selected)
	{
		return selected ? ProbeIcons.getSelectedIcon(category) : ProbeIcons.getIcon(category);
	}

	@Override
	public String getId()
	{
		return probesKey;
	}

	@Override
	public void onDataUpdate(SessionState state)
	{
		// Only views that already exist receive the new state.
		for (DetailView view : getProbePanels()) {
			view.onDataUpdate(state);
		}
	}

	@Override
	public void onDataUpdate(SessionState state, ZendeNoSource source)
	{
		setDataSource(source.getDataSource());
		// Every holder subscribes whether or not its view exists yet; holders whose subscribe
		// returns null are not tracked for later removal.
		for (ViewHolder<DetailView> view : probesById.values()) {
			Subscriptions.Subscription sub = view.subscribe(100, (Consumer<DetailView>) detailView -> detailView.submitData(state));
			if (sub != null) {
				subscriptions.add(sub);
			}
		}
	}

	@Override
	public void notifyViewsFiltered()
	{
		super.notifyViewsFiltered();
		for (Subscriptions.Subscription subscription : subscriptions) {
			subscription.remove();
		}
		subscriptions.clear();
	}

	public void refreshSelectedProbe()
	{
		DetailView selectedProbe = getSelectedProbe();
		if (selectedProbe != null) {
			selectedProbe.refresh();
		}
	}

	private DetailView getSelectedProbe()
	{
		Object content = getViewSelector().getSelected();
		if (content instanceof DetailView) {
			return (DetailView) content;
		}
		return null;
	}

	/**
	 * Refreshes all active probe views except the selected one.
	 */
	public void refreshOtherProbes()
	{
		DetailView selectedProbe = getSelectedProbe();
		for (DetailView view : getProbePanels()) {
			// The selected probe is left to refreshSelectedProbe; only other active views refresh
			// here.
			if (view.isActive() && view != selectedProbe) {
				view.refresh();
			}
		}
	}

	@Override
	public List<ViewPanel<FrontendFrame>> getPanels()
	{
		// For supported categories the panels come from a dummy probe built on each call, after
		// its event view refreshes; each call also adds another controller entry.
		if (category.isSupported()) {
			ProbePanel probePanel = createDummyProbe();
			List<ViewPanel<FrontendFrame>> panels = probePanel.getPanels();
			((ProbeEventView)probePanel.getView(ProbeEventHandler.class)).refreshEvents();
			return panels;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public List<? extends PanelItem<ViewPanel<FrontendFrame>>> getPanelItems()
	{
		DetailView selectedProbe = getSelectedProbe();
		// Callers must only ask for panel items while a DetailView is selected.
		assert selectedProbe != null;
		return selectedProbe.getPanel().getPanels();
	}

	@Override
	public boolean accepts(ViewKey viewKey)
	{
		// A probe name matches case-insensitively, either as given or in normalized form, and the
		// first match decides.
		String probeName = viewKey.getOptions().getProperty(probeIdKey);
		if (probeName != null) {
			String normalizedName = ProbeDescription.normalizeName(probeName);
			for (String name : probesByName.keySet()) {
				if (name.equalsIgnoreCase(probeName) || name.equalsIgnoreCase(normalizedName)) {
					SessionController sessionController = getFrame().getSessionController();
					CallTreeEvent.EventFilterItem callTreeMode = sessionController.getCallTreeMode();
					// With active call-tree filters, a matched probe is rejected when
					// isProbeEnabled is true, which happens when it has no filter entry or its
					// entry is disabled; the reason is printed to standard error with the snapshot
					// file name.
					if (callTreeMode.isActive() && callTreeMode.hasFilters() && isProbeEnabled(probeName, normalizedName, callTreeMode)) {
						System.err.println(callTreeMode.getReason().format(sessionController.getSnapshotFile().getName()));
						return false;
					} else {
						return true;
					}
				}
			}
			// No registered name matched: categories that support custom probes still accept the
			// key.
			return category.isSupported();
		}

		return false;
	}

	private ProbePanel createDummyProbe()
	{
		// A throwaway description named dummy with every feature switched on, so that the panel
		// builds all kinds of views.
		ProbeDescription description = new ProbeDescription() {
			@Override
			public String getName()
			{
				return "dummy";
			}
		};

		description.customTypeNames();
		description.controlObjectView(true);
		description.telemetry(true);
		description.addCustomTelemetry("dummy", Unit.PLAIN, 0, "", false);
		description.payload(true);
		description.events(true);
		DetailRequest model = new DetailRequest(description, getFrame());
		// Registered so that getController finds a controller for the dummy model, as for real
		// ones.
		controllers.put(model, new ProbeController(model, this));
		DetailView detailView = new DetailView(this, model, false);
		model.addView(detailView);
		ProbePanel probePanel = new ProbePanel(model, detailView);
		return probePanel;
	}

	private boolean isProbeEnabled(String name, String normalizedName, CallTreeEvent.EventFilterItem callTreeMode)
	{
		// The raw name is tried before the normalized one; the result is true when neither has an
		// entry, otherwise the negation of the entry's enabled flag.
		CallTreeEvent.FilterEntry entry = callTreeMode.findEntry(name);
		if (entry == null) {
			entry = callTreeMode.findEntry(normalizedName);
		}
		if (entry == null) {
			return true;
		} else {
			return !entry.isEnabled();
		}
	}

	@Override
	public java.util.List<com.zendeno.cli.CliOption> getCliOptions()
	{
		return Collections.singletonList(probeIdOption);
	}

	@Override
	public boolean applyOption(Properties properties, String name)
	{
		// Each failing step prints a message and returns false: missing id, unknown probe, unknown
		// view name, or settings the view rejects.
		String probeId = properties.getProperty(probeIdKey);
		if (probeId == null || probeId.isEmpty()) {
			CliParser.printError(FrontendMessages.getMessage("specify.view.option.0.to.select.probe.console", probeIdKey));
			return false;
		}

		ProbeView probeView;
		// The raw id is tried first, then its normalized form, the same order accepts uses.
		DetailView detailView = findProbe(probeId);
		if (detailView == null) {
			detailView = findProbe(ProbeDescription.normalizeName(probeId));
		}
		if (detailView == null) {
			CliParser.printError(FrontendMessages.getMessage("probe.id.0.not.found.in.snapshot.console", probeId));
			return false;
		} else {
			// The probe is selected before its panel is asked to switch to the named view.
			getViewSelector().select((ViewContent) detailView);
		}
		ProbePanel probePanel = detailView.getPanel();
		if (!probePanel.selectByProbeName(name)) {
			CliParser.printError(FrontendMessages.getMessage("view.name.0.not.found.for.probe.id.1.console", name, probeId));
			return false;
		}
		probeView = probePanel.getActiveView();
		if (!probeView.applySettings(properties)) {
			return false;
		}
		// After the settings are applied, the active view is hidden and the frame's probe views
		// are refreshed.
		probeView.onHide();
		getFrame().getProbeViews().refresh();
		return true;
	}

	/**
	 * Maps a probe name to the corresponding detail view.
	 * @param probeName the probe name
	 * @return the detail view for the given probe name
	 */
	public DetailView findProbe(String probeName)
	{
		// Returns null for names not registered, including custom probes removed on hide.
		ViewHolder<DetailView> holder = probesByName.get(probeName);
		if (holder != null) {
			return holder.get();
		} else {
			return null;
		}
	}

	public DetailView findProbeById(int probeId)
	{
		ViewHolder<DetailView> holder = probesById.get(probeId);
		if (holder != null) {
			return holder.get();
		} else {
			return null;
		}
	}

	public void setDataSource(HeapDataSource dataSource)
	{
		synchronized (lock) {
			this.dataSource = dataSource;
		}
	}

	public List<ObjectLocation> lookupItems(ProbeRecord item)
	{
		synchronized (lock) {
			// dataSource must have been set by onDataUpdate before this is called.
			return dataSource.getMethods(item);
		}
	}

	public SnapshotResult collectSnapshot(Iterator<ProbeRecord> snapshotItemIterator, boolean calling, boolean flat)
	{
		synchronized (lock) {
			return dataSource.takeSnapshot(snapshotItemIterator, calling, flat);
		}
	}

	public Collection<ClassSummary> collectSummaries(Iterator<ProbeRecord> snapshotItemIterator)
	{
		synchronized (lock) {
			return dataSource.summarize(snapshotItemIterator);
		}
	}

	public ProbeController getController(DetailRequest model)
	{
		// Returns null for a model that was never registered through this view.
		return controllers.get(model);
	}

	public Collection<ProbeController> getControllers()
	{
		return controllers.values();
	}
}
