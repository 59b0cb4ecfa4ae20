/*
 * Time line panel for one probe on a probe card: rows are ProbeEventRows wrapping TimedFrames,
 * drawn by a CustomTypeChartModel, filtered by a ProbeFilterModel and given a popup menu with two
 * actions. At construction it registers with the session controller for triggers and for
 * ProbeEventDataResponse messages, and dispose removes both registrations. Responses for this
 * probe are shifted when the session is not live and then merged into the rows. Frames with no end
 * time get a fallback line, and once the visible rows exceed the maximum, the earlier half of the
 * finished frames is excluded.
 */
package com.zendeno.frontend.views.probes.timeline;

import com.zendeno.model.display.DisplayMode;
import com.zendeno.core.statistics.ProbeEventRow;
import com.zendeno.core.statistics.ProbeStatistics;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ProbeEventDataResponse;
import com.zendeno.core.comm.listener.Message;
import com.zendeno.core.comm.listener.MessageListener;
import com.zendeno.frontend.settings.providers.DataProvider;
import com.zendeno.frontend.settings.providers.SessionDataProvider;
import com.zendeno.frontend.window.view.model.RowListModel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.views.probes.SelectionProvider;
import com.zendeno.frontend.views.probes.timeline.actions.ShowEventsForSelectionAction;
import com.zendeno.frontend.views.probes.timeline.actions.ShowSelectedEventAction;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.filter.FilterPanel;
import com.zendeno.frontend.timing.FilteredListPanel;
import com.zendeno.frontend.timing.RowPopupMenu;
import com.zendeno.frontend.timing.VisibilityFilter;
import com.zendeno.frontend.SessionController;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.ListModel;

public class ProbeTimeLineView extends FilteredListPanel<TimedFrame, ProbeEventRow, CustomTypeChartModel>
    implements SelectionProvider, QuickSearchHandler, MessageListener
{
    public static final String VIEW_ID = "zendeno.views.probes.timeLine";

    private ProbeCard host;
    private ShowEventsForSelectionAction showEventsAction;
    private ShowSelectedEventAction showSelectedAction;

    public ProbeTimeLineView(ProbeCard card)
    {
        super( card.getOwnerWindow() );
        host = card;
        setViewTitle( "Probe Time Line" );
        SessionController controller = getMainWindow().getSessionController();
        // Both registrations here are removed again in dispose.
        controller.addTriggerListener( this );
        controller.registerHandler( ProbeEventDataResponse.class, this );
    }


    @Override
    public String getViewId()
    {
        return VIEW_ID;
    }


    public ProbeCard getHost()
    {
        return host;
    }


    public ShowEventsForSelectionAction getShowEventsAction()
    {
        return showEventsAction;
    }


    public ShowSelectedEventAction getShowSelectedAction()
    {
        return showSelectedAction;
    }


    @Override
    protected FilterPanel<? extends VisibilityFilter> createFilter()
    {
        return new ProbeFilterModel( this );
    }


    @Override
    protected List<ProbeEventRow> fetchRows(ProbeStatistics statistics)
    {
        // Rows come from the statistics time line for this probe's key, with the probe's control
        // entry as its configuration.
        return statistics.getTimeLine( getProbeName(), getChartConfig() ).getRows();
    }


    @Override
    protected ProbeEventRow createRow(TimedFrame t)
    {
        RefreshResult.TimeInfo result = getHost().getTimeInfo();
        // Each frame is shifted by the card's time offset before it is wrapped; with no time info
        // the offset passed is 0.
        t.adjustTiming( result != null ? result.getTimeOffset() : 0 );
        return new ProbeEventRow( t, getChartConfig() );
    }


    private PayloadEntry getChartConfig()
    {
        return getHost().getProbeItem().getControl();
    }


    @Override
    protected ProbeEventRow rowOf(Object o)
    {
        return (ProbeEventRow) o;
    }


    @Override
    public DisplayMode getDisplayMode()
    {
        return getMainWindow().getViewSettings().getDisplayMode();
    }


    @Override
    protected CustomTypeChartModel createChartModel()
    {
        return new CustomTypeChartModel( this );
    }


    @Override
    protected DataProvider createDataSource()
    {
        return new SessionDataProvider( getMainWindow() );
    }


    @Override
    public boolean matchesSelection(String selection)
    {
        // Matches only the "probeTimeLine" selection, and only while the card is active and this
        // panel is on screen.
        return selection.equals( "probeTimeLine" ) && getHost().isActive() && isShowing();
    }


    @Override
    public void maybeRefresh()
    {
        SessionController controller = getMainWindow().getSessionController();
        // Without a connection no refresh request is sent.
        if (controller.isConnected())
        {
            controller.refreshProbe( getProbeName() );
        }
    }


    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // Becoming visible resets the popup hover and empties the rows; becoming hidden gives each
        // visible frame that has no end time a fallback line.
        if (visible)
        {
            clearPopupHover();
            clearRows();
        }
        else
        {
            ListModel model = getVisibleItems();
            int size = model.getSize();
            for (int i = 0; i < size; i++)
            {
                // An offset of 0 makes ensureStartTime use the time model's current time.
                ensureStartTime( rowOf( model.getElementAt( i ) ).getFrame(), 0 );
            }
        }
    }


    @Override
    public SelectionView asSource()
    {
        return this;
    }


    @Override
    public boolean acceptsProperties(Properties p)
    {
        return true;
    }


    private void ensureStartTime(TimedFrame frame, int offset)
    {
        // Only frames whose end time is 0 are changed; a nonzero offset such as 500 sets the line
        // to 500, while 0 falls back to the current time.
        if (frame.getEndTimeMillis() == 0)
        {
            frame.setFallbackLine( offset != 0 ? offset : getMainWindow().getTimeModel().getCurrentTime() );
        }
    }


    private void clearRows()
    {
        // Applies an empty list with true as the second argument, whereas incoming updates pass
        // false.
        applyChanges( Collections.<TimedFrame>emptyList(), true );
    }


    @Override
    public void dispose()
    {
        // Popup hover is cleared before the superclass disposes, and the controller registrations
        // are removed afterwards.
        clearPopupHover();
        super.dispose();

        SessionController controller = getMainWindow().getSessionController();
        controller.removeTriggerListener( this );
        controller.unregisterAllHandlers( this );
    }


    @Override
    public void onMessage(Message message)
    {
        CommResult result = message.getResult();

        // Any other result type reaching this listener is ignored.
        if (result instanceof ProbeEventDataResponse)
        {
            this.handleProbeUpdate( (ProbeEventDataResponse) result );
        }
    }


    private void handleProbeUpdate(ProbeEventDataResponse response)
    {
        // Responses carry a probe key, and those for a different probe are dropped.
        if ( !response.getProbeKey().equals( getProbeName() ) )
            return;

        List<TimedFrame> update = response.getAddedEvents();
        List<TimedFrame> data = response.getUpdatedEvents();
        RefreshResult.TimeInfo result = getHost().getTimeInfo();
        // When the session is not live, added events without an end time get a fallback line at
        // the last time; updated events are not adjusted.
        if ( result != null && !result.isLive() )
        {
            applyOffsets( update, result.getLastTime() );
        }
        // Added events are applied before updated ones, both as incremental changes.
        applyChanges( update, false );
        applyChanges( data, false );
    }


    private void applyOffsets(List<TimedFrame> update, int offset)
    {
        for (TimedFrame timedFrame : update)
        {
            ensureStartTime( timedFrame, offset );
        }
    }


    private String getProbeName()
    {
        // The probe item's key serves as the probe name for refresh requests, statistics lookups
        // and response matching.
        return getHost().getProbeItem().getKey();
    }


    @Override
    protected void initModels()
    {
        // TimeLineColumnModel reads these actions through the getters when it builds its menu, so
        // they must exist by then.
        super.initModels();

        showSelectedAction = new ShowSelectedEventAction( this );
        showEventsAction = new ShowEventsForSelectionAction( this );
    }


    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        getFilter().setBackground( Color.WHITE );
    }


    @Override
    protected RowPopupMenu<ProbeEventRow> createPopupMenu()
    {
        return new TimeLineColumnModel( this );
    }


    public void showSelectedEvents()
    {
        Long id = getSelectedProbeId();
        if ( id != null )
        {
            getHost().showControlObject( id );
        }
    }


    public void showEventsForSelection()
    {
        Long id = getSelectedProbeId();
        if ( id != null )
        {
            getHost().showEvents( id );
        }
    }


    private Long getSelectedProbeId()
    {
        ProbeEventRow row = (ProbeEventRow) getPopupMenu().getSelectedRow();
        // The frame's getThreadId2 value is the ID that both show methods pass on; the result is
        // null when the popup has no selected row.
        return (row != null) ? row.getFrame().getThreadId2() : null;
    }


    @Override
    public void addDetails(List<SelectableItem> list)
    {
        // The card's navigation entries go in before those added by the superclass.
        host.getNavigationPanel().addNavigationEntries( list );
        super.addDetails( list );
    }


    @Override
    public String getViewName()
    {
        return "ProbeTimeLine";
    }


    @Override
    protected String getLayoutName()
    {
        return "nestedView";
    }


    @Override
    protected Collection<TimedFrame> getExcludedKeys()
    {
        RowListModel k = getVisibleItems();
        int size = k.size();
        // At or below the maximum row count, nothing is excluded and null is returned.
        if (size <= getMainWindow().getViewSettings().getMaxRowCount())
            return null;

        List<TimedFrame> list = new ArrayList<TimedFrame>();
        for (int i = 0; i < size; i++)
        {
            TimedFrame frame = rowOf( k.get( i ) ).getFrame();
            // Only frames that have an end time are candidates, so this method never excludes an
            // open frame.
            if (frame.getEndTimeMillis() > 0)
            {
                list.add( frame );
            }
        }

        Collections.sort(list, new Comparator<TimedFrame>()
        {
            @Override
            public int compare(TimedFrame frame1, TimedFrame frame2)
            {
                // Sorted ascending by start time, so the first half holds the earliest finished
                // frames.
                return compareValues(frame1.getStartTime(), frame2.getStartTime());
            }


            // Compares directly instead of subtracting, so large long differences cannot overflow
            // an int result.
            private int compareValues(long l1, long l2)
            {
                if ( l1 > l2 )
                {
                    return 1;
                }
                if ( l1 < l2 )
                {
                    return -1;
                }
                return 0;
            }
        });
        // Half rounded down: with 7 finished frames the 3 earliest are excluded, and with 1 none
        // are. The returned sublist is backed by the local list.
        return list.subList( 0, list.size() / 2 );
    }
}
