/*
 * Card panel that holds one ProbeTelemetryView per telemetry group of the selected probe.
 * TelemetryGroupSelector, created in initComponents, calls addTelemetryView for each group and
 * then selectTelemetry, which switches both the card and activeView. Telemetry data is exchanged
 * with the analysis settings by position, so the settings list and telemetryViews must keep the
 * same order. A selection in one group view is pushed to the others through syncSelectionAcross,
 * with the updating flag stopping it from re-entering itself.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.Series;
import com.zendeno.core.statistics2.ProbeTelemetry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.view.DataSource;
import com.zendeno.frontend.views.DataSourceView;
import com.zendeno.frontend.filter.table.MenuedPanel;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.views.probes.ProbeView;
import com.zendeno.frontend.window.components.ExportProperty;
import com.zendeno.frontend.window.components.SelectionView;
import com.zendeno.frontend.cardviews.CardPanel;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.model.SnapshotEvent;
import com.sylanex.ui.widgets.menus.MenuBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A view that shows the telemetries of a probe. A probe can have several telemetry groups, each with one view.
 * Only one group is shown at a time.
 */
public class ProbeTelemetriesView extends CardPanel<MainWindow> implements ProbeView, DataSourceView, SelectionView.Listener
{
    public static final String VIEW_KEY = "zendeno.views.probes.telemetries";

    private ProbeCard host;

    private TelemetryGroupSelector groupSelector;
    private List<ProbeTelemetryView> telemetryViews;
    private Map<String, ProbeTelemetryView> viewsByKey;
    /**
     * Null until the first group is selected; getMenu returns null in that case.
     */
    private ProbeTelemetryView activeView;
    /**
     * True while syncSelectionAcross is pushing an index into the group views.
     */
    private boolean updating;

    public ProbeTelemetriesView(ProbeCard host)
    {
        super(host.getSettings());
        this.host = host;

        setTitle("Probe Telemetries");

        // Unregistered in onClose; until then the event source keeps a reference to this panel.
        getContext().getEvents().registerListener(this);
    }

    @Override
    public String getViewId()
    {
        return VIEW_KEY;
    }

    @Override
    public boolean isViewFor(String viewKey)
    {
        // Matches only the key "probeTelemetries", and only while the host is active and this
        // panel is on screen.
        return viewKey.equals("probeTelemetries") && getHost().isActive() && isShowing();
    }

    @Override
    public void onDeactivate()
    {
        // Stops a running recording when the view is deactivated; does nothing if none is running.
        if (getContext().getEvents().isRecording())
            getContext().getEvents().stopRecording();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // Each time the panel becomes visible, every group's telemetry is reset; hiding the panel
        // leaves the data as it is.
        if (visible)
        {
            for (ProbeTelemetryView view : telemetryViews)
            {
                ProbeTelemetry telemetry = view.getTelemetry();
                telemetry.reset();
            }
        }
    }

    @Override
    public void fillTelemetries(AnalysisSettings settings)
    {
        List telemetries = telemetriesFor(settings);

        // The settings' list is emptied and refilled in view order, which updateTelemetries relies
        // on to pair feeds with views by index.
        telemetries.clear();

        for (ProbeTelemetryView view : telemetryViews)
            telemetries.add(view.getTelemetry());
    }

    @Override
    public void updateTelemetries(AnalysisSettings settings)
    {
        List telemetries = telemetriesFor(settings);
        int count = telemetries.size();

        // An empty list is accepted and copies nothing; otherwise there must be exactly one feed
        // per view, so 3 feeds for 2 views throws.
        if (count > 0 && count != telemetryViews.size())
            throw new IllegalStateException("Telemetry feed count (" + count + ") and view count (" + telemetryViews.size() + ") do not match");

        for (int i = 0; i < count; i++)
        {
            ProbeTelemetryView view = telemetryViews.get(i);
            // Feed i is copied into view i's telemetry.
            Series feed = (Series)telemetries.get(i);
            view.getTelemetry().copyFrom(feed);
        }
    }

    @Override
    public SelectionView getActiveView()
    {
        return activeView;
    }

    @Override
    public boolean applyProperties(Properties properties)
    {
        String telemetryGroupParam = properties.getProperty(ProbeTelemetryView.TELEMETRY_GROUP_PARAM);

        if (telemetryGroupParam != null)
        {
            try
            {
                // The property is one-based, so "1" selects combo index 0; "0" becomes -1, which
                // selectIndex rejects.
                int groupIndex = Integer.parseInt(telemetryGroupParam) - 1;

                if (groupSelector.selectIndex(groupIndex))
                {
                    return true;
                }
                else
                {
                    System.err.println("The telemetry group index \"" + telemetryGroupParam + "\" is not available for the selected probe." );
                    return false;
                }
            }
            catch (NumberFormatException exc)
            {
                System.err.println("The telemetry group index \"" + telemetryGroupParam + "\" is not a valid numeric index");
                return false;
            }
        }

        // With no group property there is nothing to apply, and that counts as success.
        return true;
    }

    private List<ProbeTelemetry> telemetriesFor(AnalysisSettings settings)
    {
        ProbeItem selectedProbe = getHost().getSelectedProbe();
        // The settings entry is looked up by the host's selected probe, using its key and control.
        return settings.select(selectedProbe.getKey(), selectedProbe.getControl()).getTelemetryList();
    }

    public ProbeCard getHost()
    {
        return host;
    }

    @Override
    protected EmptyPanel createEmptyView()
    {
        return null;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        telemetryViews = new ArrayList<ProbeTelemetryView>();
        viewsByKey = new HashMap<String, ProbeTelemetryView>();
        // Created last because its constructor already calls addTelemetryView and selectTelemetry,
        // which need telemetryViews and viewsByKey to exist.
        groupSelector = new TelemetryGroupSelector(this);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        getContentPane().add(createHeaderPanel(), BorderLayout.NORTH);
        setBackground(Color.WHITE);
    }

    private JPanel createHeaderPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 5, wrap", "[][grow]"));
        panel.setBackground(Color.WHITE);
        panel.add(new JLabel("Available probe telemetries:"));
        panel.add(groupSelector, "growx");
        return panel;
    }

    public void addTelemetryView(TelemetryInfo group, List<TelemetryInfo> groupEntries, int firstGroupIndex)
    {
        // firstGroupIndex is where this group's entries start in the probe's sample array; the
        // view reads its samples from there on.
        ProbeTelemetryView view = new ProbeTelemetryView(this, new ProbeTelemetry(groupEntries, getContext().getEvents()), firstGroupIndex);
        telemetryViews.add(view);
        String key = keyFor(group);
        // The card uses the same key, so map and card stay in step; a later group with the same
        // name and id replaces the map entry.
        viewsByKey.put(key, view);
        MenuedPanel panel = new MenuedPanel<MainWindow>(this, view)
        {
            @Override
            public void refresh()
            {
                super.refresh();
            }
        };
        addCard(panel, key);
    }

    public void selectTelemetry(TelemetryInfo selectedGroup)
    {
        showView(keyFor(selectedGroup));
    }

    private void showView(String key)
    {
        // The key must belong to a view added through addTelemetryView; activeView is set before
        // the card switch so that later calls see the new view.
        activeView = viewsByKey.get(key);
        showCard(key);
        // The model of the newly active view is applied each time that view is shown.
        activeView.getModel().apply();

        // Host actions are refreshed only while this panel is showing.
        if (isShowing())
            getHost().getActions().refreshActions();
    }

    private String keyFor(TelemetryInfo group)
    {
        // Name and id are joined by an underscore, so the name "Heap" with id 3 gives "Heap_3".
        return String.valueOf(group.getName() + "_" + group.getId());
    }

    @Override
    public void onClose()
    {
        super.onClose();
        getContext().getEvents().unregisterListener(this);

        // Every group view is closed, not only the active one, before stale cards are removed.
        for (ProbeTelemetryView telemetryView : telemetryViews)
            telemetryView.onClose();

        removeStaleCards();
    }

    @Override
    public MenuBuilder getMenu()
    {
        if(activeView == null)
            return null;

        return activeView.getMenu();
    }

    public void collectGroupOption(List<ExportProperty> properties)
    {
        // Adds the selected group's name as an export option; a group must be selected in the
        // combo box.
        properties.add(new ExportProperty("Telemetry group", groupSelector.getSelectedTelemetry().getName()));
    }

    @Override
    public int getMaxRows()
    {
        return getContext().getLimit();
    }

    @Override
    public DataSource getDataSource()
    {
        return activeView.getDataSource();
    }

    @Override
    public void onSnapshot(SnapshotEvent snapshotEvent)
    {
        // Snapshots go to every group view, so hidden groups stay up to date as well.
        for (ProbeTelemetryView view : telemetryViews)
            view.onSnapshot(snapshotEvent);
    }

    @Override
    protected String getViewKey()
    {
        return "nestedView";
    }

    public void syncSelectionAcross(int selectedIndex, ProbeTelemetryView sender)
    {
        // A call that arrives while an update is in progress returns at once, so a view whose
        // setSelectedIndex leads back here does not cause a loop.
        if (updating)
            return;
        updating = true;
        
        try
        {
            for (ProbeTelemetryView view : telemetryViews)
            {
                // The sender is skipped because it already holds the index.
                if (view != sender)
                    view.getModel().setSelectedIndex(selectedIndex);
            }
        }
        finally
        {
            // Reset in finally so a view that throws does not leave syncing blocked.
            updating = false;
        }
    }
}
