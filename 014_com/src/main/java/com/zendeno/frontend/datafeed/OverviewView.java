/*
 * Overview telemetry view that lists the telemetry views of its TelemetriesView container and
 * navigates to one when its row is activated. It listens to the profiling controller for triggers,
 * and at priority 10 for ProfilingData commands. Each data arrival unsuspends and refreshes the
 * view on the Swing event thread. Session index, topic matching, activation, and toolbar and menu
 * entries are delegated to ViewSupport, so they behave as in this package's probe views.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.listeners.ProfilingEvent;
import com.zendeno.core.comm.listeners.ProfilingListener;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.telemetry.AbstractTelemetryView;
import com.zendeno.frontend.telemetry.TelemetryRow;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;

import java.util.Collection;

import javax.swing.SwingUtilities;

public class OverviewView extends AbstractTelemetryView implements ProfilingListener, FeatureSupport {

    public OverviewView(TelemetriesView container) {
        super(container);
        setViewTitle("Overview");
        ProfilingController controller = ((SessionFrame)getFrame()).getController();
        controller.addTriggerListener(this);
        controller.addPrioritizedCommandListener(ProfilingData.class, this, 10);
    }

    /**
     * Must call super.getParentPanel, because getParentPanel below is overridden to call this
     * method; calling the overridden one would recurse without end.
     */
    public TelemetriesView updateScroll() {
        return (TelemetriesView)super.getParentPanel();
    }

    @Override
    protected Collection<? extends BaseTrackerView<SessionFrame, ?>> getTrackedViews() {
        return updateScroll().getTelemetryViews();
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        ViewSupport.activate(this);
    }

    @Override
    public int getSessionIndex() {
        return ViewSupport.getSessionIndex(this);
    }

    @Override
    public boolean matchesTopic(String topic) {
        return ViewSupport.isTelemetryShowing(topic, this);
    }

    @Override
    protected void setupToolbar(MenuBuilder menuBuilder) {
        // ViewSupport's container entries are added before the inherited ones.
        ViewSupport.configureToolbar(menuBuilder, updateScroll());
        super.setupToolbar(menuBuilder);
    }

    @Override
    protected void setupMenu(ToolBarBuilder buttonList) {
        ViewSupport.configureMenu(buttonList, updateScroll());
        super.setupMenu(buttonList);
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent event) {
        // Both steps run later on the event dispatch thread, because they change Swing state.
        SwingUtilities.invokeLater(() -> {
            setSuspended(false);
            refresh(false);
        });
    }

    @Override
    protected DetailPanel createDetailPanel() {
        return new TimelineBookmarks(this);
    }

    @Override
    protected void rowActivated(com.zendeno.core.data.Row2 row) {
        // Rows of this view must be TelemetryRow instances, or the cast throws ClassCastException.
        showRow((TelemetryRow)row);
    }

    protected void showRow(TelemetryRow row) {
        // Navigation state is prepared before the navigator switches to the row's own view by its
        // view key.
        prepareNavigation();
        ((SessionFrame)getFrame()).getMainPanel().getNavigator().navigateTo(row.getView().getViewKey());
    }

    @Override
    public SectionPanel getParentPanel() {
        return updateScroll();
    }
}
