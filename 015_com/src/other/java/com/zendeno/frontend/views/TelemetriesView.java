/*
 * Manages the telemetry section of a profiling view, made of built-in telemetries keyed by tracker
 * type and created in buildPanels, plus configurable telemetries rebuilt from the session
 * configuration. rebuildLayout reconciles the configurable ones with the configured list: it
 * reuses existing views by group and name, disposes the rest and mirrors the result as child nodes
 * in the workspace navigation tree. SnapshotConfig events post refreshTelemetries to the Swing
 * event thread. That method rebuilds once after restoreState has flagged it and then updates the
 * feature conditions. saveState and restoreState move feed contents and data points between the
 * views and the session data.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.nav.NavigationItem;
import com.welneria.framework.gui.nav.NavigationNode;
import com.welneria.framework.gui.nav.NavigationTree;
import com.welneria.framework.util.Provider;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.config.telemetry.TelemetryConfig;
import com.zendeno.core.comm.commands.SnapshotConfig;
import com.zendeno.core.comm.events.DataEvent;
import com.zendeno.core.comm.events.DataListener;
import com.zendeno.core.comm.source.LockEventsSource;
import com.zendeno.core.common.Feature;
import com.zendeno.core.model.SessionData;
import com.zendeno.core.data.telemetry.Feed;
import com.zendeno.core.data.telemetry.SeriesData;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.core.data.telemetry.TrackerType;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.framework.view.GraphContainer;
import com.zendeno.frontend.framework.view.ViewCondition;
import com.zendeno.frontend.framework.view.telemetry.TelemetryPanel;
import com.zendeno.frontend.framework.view.telemetry.TelemetryView;
import com.zendeno.frontend.views.analysis.events.EventPanel;
import com.zendeno.frontend.views.telemetry.ChartPanel;
import com.zendeno.frontend.views.telemetry.StatisticsTelemetry;
import com.zendeno.frontend.views.telemetry.ThroughputTelemetry;
import com.zendeno.frontend.views.telemetry.custom.DataTelemetry;
import com.zendeno.frontend.views.telemetry.custom.SeriesTelemetry;
import com.zendeno.frontend.views.telemetry.custom.SummaryPanel;
import com.zendeno.frontend.views.telemetry.custom.tools.ObjectPanel;
import com.zendeno.frontend.views.telemetry.custom.tools.ThreadPanel;
import com.zendeno.frontend.views.telemetry.vm.GcActivityTelemetry;
import com.zendeno.frontend.views.telemetry.vm.MemoryTelemetry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TelemetriesView extends ViewBase implements DataListener
{
	public static final String TITLE = "Telemetries";
	
	private static final Icon ICON_16 = Dialogs.loadIcon("telemetry_16.png");
	private static final Icon ICON_32 = Dialogs.loadIcon("telemetry_32.png");
    
    private static final String ID = "zendeno.telemetries";
    
    /**
     * Built-in telemetries keyed by the tracker type of their data. The order of insertion in
     * buildPanels is the order in which they are attached and reported as visible.
     */
    private Map<TrackerType, TelemetryView<FrontendContext, ?>> telemetryByType = 
            new LinkedHashMap<TrackerType, TelemetryView<FrontendContext, ?>>(TrackerType.values().length);
    /**
     * Holds only telemetries added with a condition. A missing entry means always shown, because
     * getVisibleTelemetries treats null that way.
     */
    private Map<TelemetryView<FrontendContext, ?>, ViewCondition> conditionByTelemetry = 
    		new HashMap<TelemetryView<FrontendContext, ?>, ViewCondition>();
    /**
     * Configurable telemetries grouped by config group. resolveTelemetries takes entries out while
     * reconciling and attachTelemetries puts them back, so after a rebuild it holds the views
     * attached to the tree.
     */
    private Multimap<String, TelemetryView<FrontendContext, ?>> extraTelemetries = LinkedHashMultimap.create();
    
    private ChartPanel chartPanel;
    private SummaryPanel summaryPanel;
    private EventPanel eventPanel;
    private ObjectPanel objectPanel;
    private ThreadPanel threadPanel;

	/**
	 * Set by restoreState so that the next refreshTelemetries call rebuilds the layout. It is
	 * cleared before the rebuild, so the rebuild runs only once.
	 */
	private boolean needsRefresh;
    
	public TelemetriesView(FrontendContext frontendContext,
                           ViewMode mode)
    {
		super(frontendContext, DEFAULT_OPTIONS, mode);
        
        setTitle(TITLE);

		ActionHost host = getContext().getHost();
        // Registers for SnapshotConfig events, which arrive through profilingDataAvailable.
        host.addListener(SnapshotConfig.class, this);
	}
    
	public ObjectPanel getObjectPanel()
    {
        return objectPanel;
    }
    
    public ThreadPanel getThreadPanel()
    {
        return threadPanel;
    }
    
    @Override public Icon getIcon(boolean large)
    {
        return large ? ICON_32 : ICON_16;
    }

    @Override public String getId()
    {
        return ID;
    }

    @Override public void profilingDataAvailable(DataEvent event)
    {
		// Defers the work to the Swing event thread, where refreshTelemetries changes the layout
		// and the navigation tree.
		SwingUtilities.invokeLater(this::refreshTelemetries);
    }

    @Override public void saveState(SessionData data)
    {
        // Each built-in feed is stored at its tracker type's ordinal. restoreState reads the array
        // back with the same mapping, so the array must have a slot for every type in use.
        Feed[] allFeeds = data.getFeeds();
        for (TelemetryView<FrontendContext, ?> telemetryView : telemetryByType.values())
        {
            Feed feed = telemetryView.getFeed();
            allFeeds[feed.getType().ordinal()] = feed;
        }
        // Configurable telemetries are saved separately as data points, in multimap order, and are
        // matched again by key on restore.
        List<TelemetryData> extraData = new ArrayList<TelemetryData>();
        for (TelemetryView<FrontendContext, ?> telemetry : extraTelemetries.values())
        {
            extraData.add((TelemetryData) telemetry.getData());
        }
        data.setDataPoints(extraData);
    }

    @Override public void restoreState(SessionData data,
                             LockEventsSource eventsSource)
    {
        Feed[] allFeeds = data.getFeeds();
        // Index i is read as TrackerType.values()[i], the inverse of saveState's placement. Types
        // without a built-in telemetry are skipped.
        for (int i = 0; i < allFeeds.length; ++i)
        {
            Feed feed = allFeeds[i];
            TelemetryView<FrontendContext, ?> telemetry = telemetryByType.get(TrackerType.values()[i]);
            if (telemetry != null)
            {
                Feed dstFeed = telemetry.getFeed();
                // When the session data reports loaded, the built-in feeds are reset instead of
                // filled. Otherwise they take the saved content and refresh.
                if (data.isLoaded())
                {
                    dstFeed.reset();
                }
                else
                {
                    dstFeed.copyFrom(feed);
                    telemetry.refresh();
                }
            }
        }

        // The rebuild must come first: it creates the configurable telemetries from the session
        // configuration so the data points below have something to match by key.
        rebuildLayout();
        
        if (!data.isLoaded())
        {
            List<TelemetryData> dataPoints = data.getDataPoints();
            // Data points whose key matches no configurable telemetry are dropped without notice.
            if (dataPoints != null)
            {
                for (TelemetryData dataPoint : dataPoints)
                {
                    TelemetryView<FrontendContext, ?> telemetry = findTelemetry(dataPoint.getKey());
                    if (telemetry != null)
                    {
                        telemetry.getFeed().copyFrom(dataPoint);
                        telemetry.refresh();
                    }
                }
            }
        }
    
        // Forces one more rebuild on the next refreshTelemetries call.
        needsRefresh = true;
    }

	public Set<TelemetryView<FrontendContext, ?>> getVisibleTelemetries()
	{
		// Pending rebuilds and condition updates are applied before reporting only while the host
		// is attached.
		if (getContext().getHost().isAttached())
		{
			refreshTelemetries();
		}
		
		// The LinkedHashSet keeps the built-in order first, followed by every configurable
		// telemetry regardless of visibility or condition.
		Set<TelemetryView<FrontendContext, ?>> result = new LinkedHashSet<TelemetryView<FrontendContext, ?>>(); 
		for (TelemetryView<FrontendContext, ?> telemetry : telemetryByType.values())
		{
			ViewCondition condition = conditionByTelemetry.get(telemetry);
			// A built-in telemetry counts only if it is visible in this view and is either
			// unconditional or its condition reports visible.
			if (telemetry.getVisibility().isVisibleIn(this) && (condition == null || condition.isVisible()))
			{
				result.add(telemetry);
			}
		}
		result.addAll(extraTelemetries.values());
		
		return result;
	}

	private void refreshTelemetries()
	{
		if (needsRefresh)
		{
			needsRefresh = false;
			rebuildLayout();
		}
		
		// Updates every registered condition whether or not a rebuild ran.
		for (ViewCondition condition : conditionByTelemetry.values())
		{
			condition.update();
		}
	}

	/**
	 * Searches only the configurable telemetries, in order, by data key, and returns null when
	 * none matches.
	 */
	private TelemetryView<FrontendContext, ?> findTelemetry(String key)
    {
		for (TelemetryView<FrontendContext, ?> telemetry : extraTelemetries.values())
		{
			if (telemetry.getData().getKey().equals(key))
			{
				return telemetry;
			}
		}
		return null;
	}

	@Override public List<GraphContainer<FrontendContext>> getTabs()
	{
		// Appends the event panel to the list returned by the base class, so that list must be
		// modifiable.
		List<GraphContainer<FrontendContext>> tabs = super.getTabs();
		tabs.add(eventPanel);
		return tabs;
	}

	@Override public List<? extends Provider<GraphContainer<FrontendContext>>> getPanels()
	{
		// Copies the base list before appending, so the base class's own list is left as it was.
		List<Provider<GraphContainer<FrontendContext>>> panels =
			new ArrayList<Provider<GraphContainer<FrontendContext>>>(super.getPanels());
		panels.add(eventPanel);
		return panels;
	}

	@Override protected void createSubViews()
	{
		super.createSubViews();
		objectPanel = new ObjectPanel(this);
		threadPanel = new ThreadPanel(this);
	}
	
	@Override protected void buildPanels()
    {
        super.buildPanels();

        // These collapsed options are shared by the object statistics and recorded throughput
        // telemetries only.
        ViewOptions options = new ViewOptions();
        options.setCollapsed(true);
        
        ActionHost host = getContext().getHost();
        chartPanel = new ChartPanel(this);
        // The order of the calls below fixes the order of components and of visible built-in
        // telemetries.
        addTelemetry(new MemoryTelemetry(this));
        // Object statistics are added only outside live mode.
        if (!isLiveMode())
        {
	        addTelemetry(new StatisticsTelemetry(this, TrackerType.OBJECT_STATISTICS.createFeed(host), options));
        }
        addTelemetry(new ThroughputTelemetry(this, TrackerType.RECORDED_THROUGHPUT.createFeed(host), options));
        // GC activity and CPU load are registered with a condition that checks whether the host
        // supports the matching feature.
        addConditionalTelemetry(
				new GcActivityTelemetry(this),
				new FeatureEnabledCondition(Feature.GC_ACTIVITY));
        
        Feed classStatisticsFeed = TrackerType.CLASS_STATISTICS.createFeed(host);
        // Class and thread statistics use the same feed in both modes, but live mode shows them as
        // throughput and other modes as statistics.
        addTelemetry(
				isLiveMode() ?
						new ThroughputTelemetry(this, classStatisticsFeed, DEFAULT_OPTIONS) :		
						new StatisticsTelemetry(this, classStatisticsFeed, DEFAULT_OPTIONS));
        

        Feed threadStatisticsFeed = TrackerType.THREAD_STATISTICS.createFeed(host);
        addTelemetry(
				isLiveMode() ?
						new ThroughputTelemetry(this, threadStatisticsFeed, DEFAULT_OPTIONS) :		
						new StatisticsTelemetry(this, threadStatisticsFeed, DEFAULT_OPTIONS));

        addConditionalTelemetry(
				new ThroughputTelemetry(this, TrackerType.CPU_LOAD.createFeed(host), DEFAULT_OPTIONS),
				new FeatureEnabledCondition(Feature.CPU_USAGE)); 

        // The summary and event panels are created last. attachComponents, getTabs and getPanels
        // use them.
        summaryPanel = new SummaryPanel(this);
        eventPanel = new EventPanel(this);
    }
    
    private void addTelemetry(TelemetryView<FrontendContext, ?> telemetry)
    {
    	addConditionalTelemetry(telemetry, null);
    }
    
	private void addConditionalTelemetry(TelemetryView<FrontendContext, ?> telemetry, ViewCondition<FrontendContext> condition)
	{
        // The data's tracker type is the key, so a later telemetry of the same type replaces an
        // earlier one.
        telemetryByType.put(telemetry.getData().getType(), telemetry);
		if (condition != null)
		{
			// The condition is attached to its telemetry before it is recorded. Null conditions
			// are not stored.
			condition.attach(telemetry);
			conditionByTelemetry.put(telemetry, condition);
		}
	}
    
	@Override protected void attachComponents()
	{
		super.attachComponents();
		// Attaches the chart first, then the built-in telemetries in insertion order, then the
		// summary. Configurable telemetries are added later by attachTelemetries.
		addComponent(chartPanel);
        for (TelemetryView<FrontendContext, ?> telemetry : telemetryByType.values())
        {
            addComponent(telemetry);
        }
		addComponent(summaryPanel);
	}

	@Override public void onActivated()
	{
		super.onActivated();
		// Invalidates the configurable telemetries before the rebuild resolves them again.
		refreshTelemetryData();
		rebuildLayout();
		
		chartPanel.setActive(true);
	}

	@Override public void onConnected()
	{
		super.onConnected();
		// While the host is recording, the object and thread panels stay disabled even after
		// connecting.
		boolean isRecording = getContext().getHost().isRecording();
		objectPanel.setEnabled(!isRecording);
		threadPanel.setEnabled(!isRecording);
	}

	@Override public void onDisconnected()
	{
		super.onDisconnected();
		objectPanel.setEnabled(false);
		threadPanel.setEnabled(false);
	}

	@Override public void onDetached()
	{
		super.onDetached();
		summaryPanel.dispose();
		eventPanel.dispose();
	}

	private void refreshTelemetryData()
	{
		for (TelemetryView<FrontendContext, ?> telemetry : extraTelemetries.values())
		{
			telemetry.invalidate();
		}
	}

	public void rebuildLayout()
    {
        // The selection is captured first because the configurable nodes it may point to are
        // removed and recreated below.
        NavigationItem selectedNode = getSelectedNode();
        
        removeTelemetryNodes();
        Map<TelemetryConfig, TelemetryView<FrontendContext, ?>> allTelemetries = resolveTelemetries();
        attachTelemetries(allTelemetries);
        updateDashboardVisibility();
        
        // Null means the selection lay outside this view's node, so it is left untouched.
        if (selectedNode != null)
        {
            restoreSelection(selectedNode);
        }
        
        ActionHost host = getContext().getHost();
        // Pending data is loaded only when the host is attached and not recording.
        if (host.isAttached() && !host.isRecording())
        {
            host.loadPendingData();
        }
        
        // Showing the chart is posted to the event thread instead of being done inside the current
        // layout pass.
        SwingUtilities.invokeLater(() -> chartPanel.setDisplayed(true));
    }

    private NavigationItem getSelectedNode()
    {
        NavigationTree treeModel = getTreeModel();
        NavigationNode selectedNode = treeModel.getSelection(); 
        if (selectedNode != null)
        {
            // Only a direct child of this view's tree node counts. Deeper or unrelated selections
            // yield null.
            NavigationNode parentNode = treeModel.findNode(TelemetriesView.class);
            if (selectedNode.getParentNode() == parentNode)
            {
                return selectedNode.getItem();
            }
        }
        return null;
    }

    private void restoreSelection(NavigationItem selectedNode)
    {
        NavigationTree treeModel = getTreeModel();
        NavigationNode parentNode = treeModel.findNode(TelemetriesView.class);
        // Three steps: reselect the same item if it is still in the tree, else a child with the
        // same key under this view's node, else that node's last child.
        if (treeModel.containsItem(selectedNode))
        {
            treeModel.selectItem(selectedNode); 
        }
        else if (treeModel.hasChild(selectedNode.getKey(), parentNode))
        {
            treeModel.selectNode(treeModel.getChild(selectedNode.getKey(), parentNode)); 
        }
        else
        {
            treeModel.selectNode(((NavigationNode) parentNode.getLastChild()));
        }
    }

    private void removeTelemetryNodes()
    {
        NavigationTree treeModel = getTreeModel();
        
        // Removes only the configurable telemetry nodes; built-in nodes stay in the tree.
        for (TelemetryView<FrontendContext, ?> container : extraTelemetries.values())
        {
            treeModel.removeNode(treeModel.getNode(container));
        }
    }
    
    private Map<TelemetryConfig, TelemetryView<FrontendContext, ?>> resolveTelemetries()
    {
        List<TelemetryConfig> telemetryConfigs = getContext().getSessionConf().getTelemetryConfigs();
        Map<TelemetryConfig, TelemetryView<FrontendContext, ?>> containerByName = 
                new LinkedHashMap<TelemetryConfig, TelemetryView<FrontendContext, ?>>();
        // Configs are handled in order. Each view claimed by findOrReuseTelemetry leaves the
        // multimap, so it cannot be claimed twice.
        for (TelemetryConfig dataPoint : telemetryConfigs)
        {
            TelemetryView<FrontendContext, ?> container = findOrReuseTelemetry(dataPoint.getGroup(), 
                    dataPoint.getName());
            if (container != null)
            {
                containerByName.put(dataPoint, container);
            }
            else
            {
                containerByName.put(dataPoint, createTelemetry(dataPoint));
            }
        }
        
        // Views no config claimed are disposed. Example: group A holds views named Heap and Load
        // and the configs list only A/Load; Load is reused and Heap is disposed.
        for (TelemetryView<FrontendContext, ?> i : extraTelemetries.values())
        {
            i.dispose();
        }
        // Cleared so that attachTelemetries can refill it with the resolved views.
        extraTelemetries.clear();
        
        return containerByName;
    }

    private TelemetryView<FrontendContext, ?> createTelemetry(TelemetryConfig config)
    {
        ActionHost host = getContext().getHost();
        List filters = config.getFilters();
        TelemetryView<FrontendContext, ?> container;
        // Derived configs get a series telemetry and the others a data telemetry, both built from
        // the same config fields.
        if (config.isDerived())
        {
            container = new SeriesTelemetry(this, new SeriesData(
    				host, config.getName(), config.getType().getId(), config.getPeriod(), filters));
        }
        else
        {
            container = new DataTelemetry(this, new TelemetryData(
    				host, config.getName(), config.getType().getId(), config.getPeriod(), filters));
        }
        return container;
    }

    // Prefers the telemetry of the group with the same name, otherwise takes any telemetry of the group
    private TelemetryView<FrontendContext, ?> findOrReuseTelemetry(String group,
                                                                String dataPointName)
    {
        // Guava's get returns a live view of the group, so removing from it below also removes the
        // entry from extraTelemetries.
        Collection<TelemetryView<FrontendContext, ?>> matchingContainers = extraTelemetries.get(group);
        // Returning null makes the caller create a new telemetry.
        if (matchingContainers.isEmpty())
        {
            return null;
        }
        
        for (TelemetryView<FrontendContext, ?> container : matchingContainers)
        {
            // The method returns right after the removal, so iteration never continues over the
            // changed collection.
            if (container.getName().equals(dataPointName))
            {
                matchingContainers.remove(container);
                return container;
            }
        }
        // With no name match, the group's first view in insertion order is taken;
        // attachTelemetries then renames it to the config's name.
        Iterator<TelemetryView<FrontendContext, ?>> i = matchingContainers.iterator();
        TelemetryView<FrontendContext, ?> container = i.next();
        i.remove();
        return container;
    }

    private void attachTelemetries(Map<TelemetryConfig, TelemetryView<FrontendContext, ?>> containerByName)
    {
        NavigationTree treeModel = getTreeModel();
        NavigationNode telemetryNode = treeModel.findNode(TelemetriesView.class);
        
        for (Map.Entry<TelemetryConfig, TelemetryView<FrontendContext, ?>> entry : containerByName.entrySet())
        {
            TelemetryView<FrontendContext, ?> container = entry.getValue();
            TelemetryConfig config = entry.getKey();
            // Each reused or new view takes the config's name and filters, then reloads its
            // configuration and refreshes its panel.
            TelemetryData data = (TelemetryData) container.getData();
            data.setName(config.getName());
            data.setFilters(config.getFilters());
            container.reloadConfig();
            
            TelemetryPanel panel = (TelemetryPanel) container.getPanel();
            panel.refreshContent();
            // The view goes back under its group so that the next rebuild can reuse it.
            extraTelemetries.put(config.getGroup(), container);
            
            // Reused views are already components, so only new ones are added.
            if (!getComponents().contains(container))
            {
                addComponent(container);
            }
            
            // Tree nodes are added in config order under this view's node.
            treeModel.addNode(container, telemetryNode);
        }
    }
    
    private void updateDashboardVisibility()
    {
    	// The summary is shown only outside live mode and when no telemetries are configured.
    	boolean showSummary = !isLiveMode() && getContext().getSessionConf().getTelemetryConfigs().isEmpty();
    	// Returns early when the summary's presence already matches, so it is never added or
    	// removed twice.
    	if (getComponents().contains(summaryPanel) == showSummary)
		{
			return;
		}
        
    	NavigationTree treeModel = getTreeModel();
        NavigationNode parentNode = treeModel.findNode(TelemetriesView.class);
        if (showSummary)
        {
    		addComponent(summaryPanel);
            
            treeModel.addNode(summaryPanel, parentNode);
        }
        else
        {
            removeComponent(summaryPanel);
            treeModel.removeNode(treeModel.getNode(summaryPanel));
        }
    }

    private NavigationTree getTreeModel()
    {
        return getContext().getWorkspace().getTree();
    }
    
    /**
     * A condition that is enabled only while the host supports the given feature.
     */
    private static class FeatureEnabledCondition extends ViewCondition<FrontendContext>
	{
        private Feature feature;

		private FeatureEnabledCondition(Feature feature)
		{
			this.feature = feature;
		}

		@Override protected boolean isEnabled()
		{
			FrontendContext context = getView().getContext();
            return context.getHost().supports(feature);
		}
	}
}
