/*
 * View holding the telemetry graph pages. createCards builds one AbstractView per statistic kind,
 * registers each with the session controller as a trigger listener and indexes it by its store's
 * StatisticType; layoutPanel then registers the pages as sections in that order. Pages added with
 * an ActivityCheckItem also go into panels, and each SessionStatusMessage makes onResponse
 * schedule a TelemetryRefresher to check them again. addProfileData writes each page's statistic
 * into a ProfileData's feed array, indexed by StatisticType ordinal, and removeProfileData reads
 * statistics back from that array.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.model.TelemetryType;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.bookmarks.BookmarkView;
import com.zendeno.frontend.export.FeatureAvailability;
import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.i.windows.GcStatisticsPage;
import com.zendeno.frontend.i.windows.HeapStatisticsPage;
import com.zendeno.frontend.i.windows.StatisticsPage;
import com.zendeno.frontend.i.windows.ThreadDumpWindow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TelemetryView extends BaseView implements ResponseListener
{
    public static final String TITLE = "Telemetries";
    private static final String VIEW_ID = "zendeno.views.telemetry";
    private static final Icon ICON = FrontendUtil.loadImage("telemetry_16.png");
    private static final Icon ICON_LARGE = FrontendUtil.loadImage("telemetry_32.png");

    /**
     * Keeps insertion order, so sections appear in the order createCards adds pages; sized to the
     * number of statistic types.
     */
    private Map graphsByType = new LinkedHashMap(StatisticType.values().length);
    /**
     * Package-private so TelemetryRefresher can iterate it; holds only the availability checks
     * passed to addPanelWithRefresh.
     */
    List panels = new ArrayList();

    private BookmarkView timeline;

    public TelemetryView(FrontendFrame frame)
    {
        super(frame, sharedAvailability);
        setPanelName(TITLE);
        
        ((FrontendFrame)getSession()).getSessionControl().addMessageHandler
                (SessionStatusMessage.class, this);
    }

    public Icon getIcon(boolean large)
    {
        return large ? ICON_LARGE : ICON;
    }

    public String getPanelTitle()
    {
        return VIEW_ID;
    }

    /**
     * Posts the refresh with invokeLater, so the availability checks run on the Swing event
     * thread.
     */
    public void onResponse(ResponseEvent event)
    {
        SwingUtilities.invokeLater(new TelemetryRefresher(this));
    }

    /**
     * Puts each page's own statistic object into the slot for its type, replacing what was there.
     * Slots for kinds without a page are left unchanged, and the array must be long enough for
     * every ordinal in use.
     */
    public void addProfileData(ProfileData data)
    {
        AbstractStatistic[] stats = data.getFeeds();
        for (Iterator i = graphsByType.values().iterator(); i.hasNext(); )
        {
            AbstractView panel = (AbstractView) i.next();
            AbstractStatistic stat = panel.getStore();
            stats[stat.getType().ordinal()] = stat;
        }
    }

    /**
     * Index i is read as a StatisticType ordinal, so the statistics array must be ordered like
     * StatisticType.values(); kinds without a panel are skipped.
     */
    public void removeProfileData(ProfileData data)
    {
        AbstractStatistic[] stats = data.getFeeds();
        for (int i = 0; i < stats.length; i++)
        {
            AbstractStatistic stat = stats[i];

            AbstractView panel = (AbstractView)
                    graphsByType.get(StatisticType.values()[i]);
            if (panel != null)
            {
                AbstractStatistic panelStatistic = panel.getStore();
                // Data without telemetry (a complete stream holds only the header, see
                // ProfileData.isComplete) makes each panel reload its own statistic; otherwise the
                // panel copies from the data's array and is redrawn.
                if (data.isComplete()) 
                    panelStatistic.reload();
                else
                {
                    panelStatistic.copyFrom(stat);
                    panel.refreshGraph();
                }
            }
        }
    }

    public List getSections(boolean asDialog)
    {
        List list = super.getSections(asDialog);
        // The bookmark timeline is created in createCards, so it is null if this is called before
        // createCards has run.
        list.add(timeline);
        return list;
    }

    protected void createCards()
    {
        super.createCards();

        // Only the object statistics and recorded throughput pages get this allocation-requiring
        // availability. The class, thread and CPU load pages use sharedAvailability, and the heap
        // and GC pages get none.
        ViewAvailability availability = new ViewAvailability();
        availability.setAllocationRequired(true);
        ProfilingSessionController controller = 
                ((FrontendFrame)getSession()).getSessionControl();

        // The order of these calls fixes the section order and the state index given to each
        // availability check.
        addPanel(new HeapStatisticsPage(this));
        addPanel(new StatisticsPage(this, StatisticType.OBJECT_STATISTICS.
                create(controller), availability));
        addPanel(new ThreadDumpWindow(this, StatisticType.RECORDED_THROUGHPUT
                .create(controller), availability));
        
        addPanelWithRefresh(new GcStatisticsPage(this), 
                new ActivityCheckItem(TelemetryType.GC_ACTIVITY));
        addPanel(new StatisticsPage(this, StatisticType.CLASS_STATISTICS.
                create(controller), sharedAvailability));
        addPanel(new StatisticsPage(this, StatisticType.THREAD_STATISTICS.
                create(controller), sharedAvailability));
        addPanelWithRefresh(new ThreadDumpWindow(this, StatisticType.CPU_LOAD
                .create(controller), sharedAvailability), 
                new ActivityCheckItem(TelemetryType.CPU_USAGE));

        timeline = new BookmarkView(this);
    }

    private void addPanel(AbstractView panel)
    {
        addPanelWithRefresh(panel, null);
    }

    private void addPanelWithRefresh(AbstractView panel, 
            FeatureAvailability availability)
    {
        // The panel builds its cards only now, after its constructors have run (GcStatisticsPage's
        // onInit reads a field its constructor sets).
        panel.setPanelName(panel.getTitle());
        ((FrontendFrame)getSession()).getSessionControl().addTriggerListener
                ((ViewKeys) panel);
        // A later page with the same statistic type replaces the earlier one in the map.
        graphsByType.put(panel.getStore().getType(), panel);

        if (availability != null)
        {
            availability.setProfiledJvm(panel);
            // The state is the page's zero-based position in the map. When all types differ,
            // GcStatisticsPage, the fourth page, gets 3 and the CPU load page gets 6.
            availability.setState(graphsByType.size() - 1);
            panels.add(availability);
        }
    }
    
    protected void layoutPanel()
    {
        super.layoutPanel();

        for (Iterator i = graphsByType.values().iterator(); i.hasNext(); )
        {
            AbstractView panel = (AbstractView) i.next();
            registerSection(panel);
        }
    }
}
