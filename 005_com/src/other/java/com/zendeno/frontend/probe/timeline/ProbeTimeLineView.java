/*
 * Timeline view of one probe's records inside a GcTabContainer. Items and markers are read from a
 * snapshot selected by the probe's name and definition. The constructor subscribes to
 * ProbeSetupData on the event bus and detachView undoes this. Incoming method and class events are
 * timestamped as needed and passed to applySamples. Visibility changes either reset the selection
 * or stamp any unstamped rows. The view also builds its filter panel, chart, popup menu, and the
 * actions that menu uses.
 */
package com.zendeno.frontend.probe.timeline;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.structures.SampleKeys;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.model.ThreadData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.Marker;
import com.zendeno.core.profile.MetaData;
import com.zendeno.core.profile.ProbeRecord;
import com.zendeno.core.profile.ValueHolder;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.timeline.sorting.FilterCriterion;
import com.zendeno.frontend.timeline.sorting.SortOrderPanel;
import com.zendeno.frontend.telemetry.view.TimelineView;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.sections.probe.ProbeTimelineHost;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.toolbar.actions2.SelectedEventsAction;
import com.zendeno.frontend.probetracker.action.ShowSelectedAction;
import com.zendeno.frontend.settings.sources.TimelineSettingsSource;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.ui.display.RulerHost;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.d.b.b.list.ListModel2;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.ListModel;

public class ProbeTimeLineView extends TimelineView implements DataListener, ProfileObserver, ProbeTimelineHost, FeatureKeys
{
    public static final String VIEW_NAME = "ProbeTimeLine";

    private GcTabContainer container;
    private SelectedEventsAction selectedEventsAction;
    private ShowSelectedAction showSelectedAction;

    public ProbeTimeLineView(GcTabContainer container)
    {
        super(container.getSession());
        this.container = container;
        // container is assigned before init, so getHost already works for anything init reaches.
        init(ProbeMessages.getString("probe.time.line.view.title"));

        EventBus bus = ((FrontendContext) getOwner()).getEventBus();
        // Registers for isFeatureEnabled checks and subscribes to setup data; detachView reverses
        // both.
        bus.register((FeatureKeys) this);
        bus.subscribe(ProbeSetupData.class, this);
    }

    @Override
    public GcTabContainer getHost()
    {
        return container;
    }

    @Override
    protected ViewPanel getDockedParent()
    {
        return container.getViewPanel();
    }

    public SelectedEventsAction removeExcluded()
    {
        // Returns the SelectedEventsAction made in createActions; null until then.
        return selectedEventsAction;
    }

    public ShowSelectedAction refreshView()
    {
        // Returns the ShowSelectedAction made in createActions; null until then.
        return showSelectedAction;
    }

    @Override
    protected SortOrderPanel<? extends FilterCriterion, ProbeRecord> createSortPanel()
    {
        return new ProbeTimeLineFilter(this);
    }

    @Override
    protected List<ProbeRecord> loadItems(GcSnapshot gcSnapshot)
    {
        var data = selectData(gcSnapshot);
        return data.getProbes();
    }

    @Override
    protected List<Marker> loadMarkers(GcSnapshot gcSnapshot)
    {
        var data = selectData(gcSnapshot);
        return data.getMarkers();
    }

    private MetaData selectData(GcSnapshot gcSnapshot)
    {
        return gcSnapshot.select(getProbeName(), getProbeConfig());
    }

    protected ProbeRecord createRecord(ProbedObject data)
    {
        var recording = getHost().getRecording();
        // Without a recording the stamped value is 0; otherwise it is the recording's manual time.
        int currentTime = recording != null ? recording.getManualTime() : 0;
        data.setValue(currentTime);
        return new ProbeRecord(data, getProbeConfig());
    }

    private ProbeConfig getProbeConfig()
    {
        return getHost().getProbeModel().getProbeDef();
    }

    @Override
    public BackgroundSettings getBackgroundSettings()
    {
        return getSettingsProvider().getBackgroundSettings();
    }

    protected ProbeTimeLineChart createChartModel()
    {
        return new ProbeTimeLineChart(this);
    }

    @Override
    public ViewPanel.ViewDataSource<TimelineSettingsSource> createDataSource()
    {
        return () -> new TimelineSettingsSource((FrontendContext) getOwner());
    }

    @Override
    public boolean isFeatureEnabled(String name)
    {
        // Enabled only for the "probeTimeLine" feature, and only while the host is active and this
        // view is showing.
        return name.equals("probeTimeLine") && getHost().isActive() && isShowing();
    }

    @Override
    public void refreshData()
    {
        getHost().refresh();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        if (visible)
        {
            // On show, the selection is refreshed and the samples are then replaced with an empty
            // list.
            refreshSelection();
            clearSelection();
        }
        else
        {
            // On hide, each filtered row gets timestamp 0, which applyTimestamp replaces with the
            // session default for rows not yet stamped.
            ListModel items = getFilteredItems();
            int size = items.getSize();
            for (int i = 0; i < size; i++)
            {
                applyTimestamp(((ProbeRecord) items.getElementAt(i)).getNode(), 0);
            }
        }
    }

    @Override
    public RulerHost getRulerHost()
    {
        return this;
    }

    @Override
    public boolean applyProperties(Properties properties)
    {
        // Accepts any properties without reading them.
        return true;
    }

    private void applyTimestamp(ProbedObject item, int timestamp)
    {
        // Only objects whose lastSeconds is 0 are changed. applyTimestamp(item, 500) stores 500,
        // and applyTimestamp(item, 0) stores the session's default timestamp.
        if (item.getLastSeconds() == 0)
        {
            item.ignoreLegacyInt(timestamp != 0 ? timestamp : ((FrontendContext) getOwner()).getSessionInfo().getDefaultTimestamp());
        }
    }

    private void clearSelection()
    {
        applySamples(Collections.emptyList(), true);
    }

    @Override
    public void detachView()
    {
        // The selection is refreshed before the superclass detaches, and the bus registrations are
        // removed afterwards.
        refreshSelection();
        super.detachView();

        EventBus bus = ((FrontendContext) getOwner()).getEventBus();
        bus.unregister(this);
        bus.unsubscribe((DataListener) this);
    }

    @Override
    public void profilingDataAvailable(DataEvent event)
    {
        var data = event.getData();
        // Events carrying any other data type are ignored.
        if (data instanceof ProbeSetupData)
        {
            applyProbeSetup((ProbeSetupData) data);
        }
    }

    private void applyProbeSetup(ProbeSetupData setup)
    {
        // Setup data for other probes is ignored.
        if (!setup.getProbeName().equals(getProbeName()))
        {
            return;
        }

        List<ProbedObject> methodSamples = setup.getMethodEvents();
        List<ProbedObject> classSamples = setup.getClassEvents();

        var recording = getHost().getRecording();
        // Method samples get the recording time only when a recording exists and is not running;
        // class samples are never stamped here.
        if (recording != null && !recording.isRecording())
        {
            applyTimestamps(methodSamples, recording.getTime());
        }
        // Method samples are applied before class samples.
        applySamples(methodSamples, false);
        applySamples(classSamples, false);
    }

    private void applyTimestamps(List<ProbedObject> samples, int time)
    {
        for (ProbedObject source : samples)
        {
            applyTimestamp(source, time);
        }
    }

    private String getProbeName()
    {
        return getHost().getProbeModel().getProbeName();
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        showSelectedAction = new ShowSelectedAction(this);
        selectedEventsAction = new SelectedEventsAction(this, false, false);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Colors the sort panel after the superclass has laid it out.
        getSortPanel().setBackground(SwingUtils.getControlBackgroundColor());
    }

    @Override
    protected PopupMenuHandler<ProbeRecord> createPopupHandler()
    {
        return new ProbeTimeLineToolbar(this);
    }

    public void showSelectedTick()
    {
        int tickId = getSelectedTickId();
        // 0 means there is no current popup item, so nothing is shown.
        if (tickId != 0)
        {
            getHost().showTick(tickId);
        }
    }

    @Override
    public void showSelection()
    {
        int tickId = getSelectedTickId();
        if (tickId != 0)
        {
            // Same lookup as showSelectedTick, but hands the host an array with one tick.
            getHost().showTicks(new int[] {tickId});
        }
    }

    private int getSelectedTickId()
    {
        var current = (ProbeRecord) getPopupHandler().getCurrentItem();
        if (current != null)
        {
            // The tick ID is the node's sort key.
            return current.getNode().getSortKey();
        }
        return 0;
    }

    @Override
    public void collectParameters(List parms)
    {
        // The container's export parameters come before the superclass's.
        container.getViewPanel().addExportParameters(parms);
        super.collectParameters(parms);
    }

    @Override
    public String getViewName()
    {
        return VIEW_NAME;
    }

    @Override
    protected String getCardName()
    {
        return "nestedView";
    }

    // With capped events, returns half of the timed events once the event limit is exceeded
    @Override
    protected Collection<ProbedObject> getExcludedSamples()
    {
        var probeDef = getHost().getProbeModel().getProbeDef();
        if (probeDef != null && !probeDef.isUncappedEvents())
        {
            ListModel2 samples = getFilteredItems();
            int count = samples.size();
            // For example, with a limit of 100 and 150 filtered rows of which 80 have lastSeconds
            // above 0, those 80 are sorted by sample key and the first 40 are returned. The limit
            // is compared against all filtered rows, not only timed ones.
            if (count > ((FrontendContext) getOwner()).getEventLimit())
            {
                var pooledSamples = new ArrayList<ProbedObject>();
                for (int i = 0; i < count; i++)
                {
                    ProbedObject sample = ((ProbeRecord) samples.get(i)).getNode();
                    if (sample.getLastSeconds() > 0)
                    {
                        pooledSamples.add(sample);
                    }
                }
                pooledSamples.sort(Comparator.comparingLong(SampleKeys::sampleKey));
                // Integer division, so with 5 timed samples the first 2 are returned. The result
                // is a subList view of the new list.
                return pooledSamples.subList(0, pooledSamples.size() / 2);
            }
        }
        // Null when the probe definition is missing, events are uncapped, or the limit is not
        // exceeded.
        return null;
    }

    @Override
    protected ValueHolder createItem(ThreadData data)
    {
        // Goes through createRecord, so the recording's manual time is stamped on the object.
        return createRecord((ProbedObject) data);
    }

    @Override
    public TimelineViewSettings createSettings()
    {
        return getBackgroundSettings();
    }

    @Override
    protected FilterPanel getFilterPanel()
    {
        // Each call builds a new ProbeTimeLineFilter.
        return createSortPanel();
    }

    @Override
    protected AbstractTimeRuler createRuler()
    {
        // Each call builds a new ProbeTimeLineChart, which serves as the ruler.
        return createChartModel();
    }
}
