/*
 * Hosts one TelemetryView per probe telemetry group plus an overview panel, and switches between
 * them through a drop-down group panel. initComponents creates the maps and the overview, then
 * builds the TelemetryGroupPanel, whose constructor calls back into addTelemetry for each group
 * and into switchTo for the first selection. Every view is registered under a name_id key in
 * viewsByName and as a secondary loop listener. activate shows a key's view and records it as
 * activeView. Monitor feeds for the current probe selection are paired with telemetryViews by
 * position. Sample batches are merged into every view. The window's telemetry state is listened to
 * from construction until dispose.
 */
package com.zendeno.frontend.view.telemetry;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.actions.ActionSet;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.cli.CliApplication;
import com.zendeno.core.config.probes.ProbeChangeSet;
import com.zendeno.core.config.probes.SampleBatch;
import com.zendeno.core.data.ProgressMonitor;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ViewModel;
import com.zendeno.frontend.display.base.chart.ViewContent;
import com.zendeno.frontend.display.base.panel.BaseView;
import com.zendeno.frontend.display.base.panel.ViewHeader;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.view.ViewListener;
import com.zendeno.frontend.view.common.wrapper.ViewWrapper;
import com.zendeno.frontend.view.probe.ParameterProvider;
import com.zendeno.frontend.view.probe.ProbeFrontend;
import com.zendeno.frontend.view.probe.ProbeSelection;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeTelemetriesView extends BaseView<MainWindow> implements ExportView.Provider, ParameterProvider, ViewListener
{
    /**
     * Shared entry for the overview. The group panel inserts it at index 0 of the drop-down, and
     * its name and id form the overview view's registration key.
     */
    public static final ProbeTelemetry overviewKey =
        new ProbeTelemetry(FrontendMessages.getMessage("overview.view.title"), false, "", false);

    private ProbeFrontend frontend;
    private TelemetryGroupPanel groupSelector;
    private OverviewView overviewView;
    /**
     * Kept in addTelemetry order, which is the order that refreshFeeds and updateFeeds pair with
     * the monitor's feed list.
     */
    private List<TelemetryView> telemetryViews;
    private Map<String, ViewContent<MainWindow,?>> viewsByName;
    private Map<ViewContent<MainWindow,?>, ProbeTelemetry> groupsByView;
    private ViewContent<MainWindow,?> activeView;
    /**
     * Set only while syncOtherViews is looping over the views.
     */
    private boolean propagating;

    // lifecycle

    public ProbeTelemetriesView(ProbeFrontend frontend)
    {
        super(frontend.getSession());
        this.frontend = frontend;
        setTitle(FrontendMessages.getMessage("probe.telemetries.view.title"));
        // dispose removes this listener again.
        getWindow().getTelemetryState().addListener(this);
    }

    public List<TelemetryView> getTelemetryViews()
    {
        return telemetryViews;
    }

    @Override
    protected ViewModel createViewModel()
    {
        return frontend.getViewModel();
    }

    @Override
    public boolean matches(String viewId)
    {
        // Matches only while the frontend is active and this view is on screen.
        return viewId.equals("probeTelemetries") && getFrontend().isActive() && isShowing();
    }

    @Override
    public void onDeactivate()
    {
        // The state is reset only if it is enabled, and the overview is then redrawn without
        // forcing.
        if (getWindow().getTelemetryState().isEnabled()) {
            getWindow().getTelemetryState().reset();
            overviewView.refresh(false);
        }
    }

    @Override
    public void onFrozenChanged(boolean frozen)
    {
        // Freezing clears each view's telemetry data, while unfreezing does nothing.
        if (frozen) {
            for (TelemetryView view : telemetryViews)
                view.getTelemetry().clearData();
        }
    }

    @Override
    public void refreshFeeds(ProgressMonitor monitor)
    {
        List<TelemetryData> feeds = getFeeds(monitor);
        // Refills the returned feed list with this view's telemetry data, one entry per telemetry
        // view in view order.
        feeds.clear();
        for (TelemetryView view : telemetryViews)
            feeds.add(view.getTelemetry());
    }

    @Override
    public void updateFeeds(ProgressMonitor monitor)
    {
        List<TelemetryData> feeds = getFeeds(monitor);
        int feedCount = feeds.size();
        // An empty feed list passes and updates nothing. Any other count must equal the view
        // count, so 3 feeds against 4 views throws.
        if (feedCount > 0 && feedCount != telemetryViews.size())
            throw new IllegalStateException("Telemetry feed count (" + feedCount +
                ") and view count (" + telemetryViews.size() + ") do not match");
        for (int i = 0; i < feedCount; i++) {
            TelemetryView view = telemetryViews.get(i);
            // Feed i goes to view i, and that view's content is then updated.
            view.getTelemetry().setData(feeds.get(i));
            ((TelemetryContent)view.getContent()).updateContent();
        }
    }

    @Override
    public ExportView getView()
    {
        return activeView;
    }

    @Override
    public boolean checkTelemetryGroup(Properties parameters)
    {
        String groupIndex = parameters.getProperty("telemetrygroup");
        if (groupIndex != null) {
            try {
                // The parameter is 1-based, so "1" selects drop-down index 0, which is the
                // overview entry when there is more than one group. A non-numeric or out-of-range
                // value prints an error and returns false, while an absent parameter returns true.
                int index = Integer.parseInt(groupIndex) - 1;
                if (groupSelector.selectIndex(index))
                    return true;
                CliApplication.printError(FrontendMessages.getMessage("telemetry.group.index.0.not.available.console",
                    new Object[] {groupIndex}));
            }
            catch (NumberFormatException e) {
                CliApplication.printError(FrontendMessages.getMessage("telemetry.group.index.0.not.numeric.console",
                    new Object[] {groupIndex}));
            }
            return false;
        }
        return true;
    }

    @Override
    public void onProbeChange(ProbeChangeSet.Change change, boolean valid)
    {
    }

    // internals

    private List<TelemetryData> getFeeds(ProgressMonitor monitor)
    {
        ProbeSelection selection = getFrontend().getSelection();
        // Data is collected for the currently selected probe and group.
        return monitor.collect(selection.getProbe(),
            selection.getGroup()).getTelemetryDataList();
    }

    public ProbeFrontend getFrontend()
    {
        return frontend;
    }

    @Override
    protected ViewHeader createHeader()
    {
        return null;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // The collections and the overview registration must come before the group panel is built,
        // because its constructor calls addTelemetry and switchTo, which use them.
        telemetryViews = new ArrayList<TelemetryView>();
        viewsByName = new HashMap<String, ViewContent<MainWindow,?>>();
        groupsByView = new HashMap<ViewContent<MainWindow,?>, ProbeTelemetry>();
        overviewView = new OverviewView(this);
        registerView(overviewView, keyFor(overviewKey));
        groupSelector = new TelemetryGroupPanel(this);
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();

        getContentPane().add(createSelectorPanel(), BorderLayout.NORTH);
        setBackground(SwingLafUtils.getPanelBackground());
    }

    private JPanel createSelectorPanel()
    {
        // Two columns, a fixed label and a growing drop-down, with wrapping after each row.
        JPanel panel = new JPanel(new MigLayout(GuiUtils.insetsSpec(GuiUtils.InsetSide.CENTER) + ", wrap", "[][grow]"));
        panel.setBackground(SwingLafUtils.getPanelBackground());
        panel.add(new JLabel(FrontendMessages.getMessage("available.probe.telemetries.label")));
        panel.add(groupSelector, "growx");
        return panel;
    }

    public void addTelemetry(ProbeTelemetry telemetry, List<ProbeTelemetry> variants, int index, boolean stacked)
    {
        // index is the position of the group's first series in the flattened series list, and the
        // view uses it as its offset into each batch's tracker array.
        TelemetryView telemView = new TelemetryView(this, telemetry.getName(),
            new TelemetryData(variants, stacked,
            getWindow().getTelemetryState()), index);
        telemetryViews.add(telemView);
        groupsByView.put(telemView, telemetry);
        // The key includes the id, so two groups with the same name but different ids are kept
        // apart.
        registerView(telemView, keyFor(telemetry));
    }

    private void registerView(ViewContent<MainWindow,?> view, String key)
    {
        viewsByName.put(key, view);
        // The wrapper is added under the same key that activate later passes to showView.
        addSecondaryLoopListener(new ViewWrapper<MainWindow>(this, view) {
            @Override
            public void onShow()
            {
                super.onShow();
            }
        }, key);
    }

    public void selectDefaultGroup()
    {
        groupSelector.selectDefault();
    }

    public void selectView(ViewContent<MainWindow,?> view)
    {
        // Only views added by addTelemetry are in this map, so passing the overview view throws.
        ProbeTelemetry group = groupsByView.get(view);
        if (group == null)
            throw new IllegalArgumentException("View " + view + " is not registered");
        groupSelector.selectGroup(group);
    }

    public void switchTo(ProbeTelemetry group)
    {
        activate(keyFor(group));
    }

    private void activate(String key)
    {
        // The key must already be registered; otherwise activeView becomes null and the refresh
        // call fails.
        activeView = viewsByName.get(key);
        showView(key);
        activeView.getContent().refresh();
        // The toolbar is refreshed only when this view is showing.
        if (isShowing())
            getFrontend().getViewModel().refreshToolbar();
    }

    private String keyFor(ProbeTelemetry group)
    {
        // For example, a group named CPU with id 7 gets the key CPU_7.
        return group.getName() + "_" + group.getId();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // After the base disposal, the overview, the listener registration and every telemetry
        // view are released, and listeners are cleared last.
        overviewView.dispose();
        getWindow().getTelemetryState().removeListener(this);
        for (TelemetryView telemView : telemetryViews)
            telemView.dispose();
        clearListeners();
    }

    @Override
    public ActionSet getActionSet()
    {
        // Stays null until a group has been activated.
        if (activeView == null)
            return null;
        return activeView.getActionSet();
    }

    public void addParameters(List<ParameterEntry> params)
    {
        // Expects the drop-down to have a selected group.
        params.add(new ParameterEntry(FrontendMessages.getMessage("telemetry.group.parameter.label"),
            "telemetryGroup", groupSelector.getSelectedGroup().getName()));
    }

    @Override
    public int getLevel()
    {
        return getWindow().getLevel();
    }

    @Override
    public AbstractSettingsDialog getSettingsDialog()
    {
        // Requires an active view, since activeView is used directly.
        return activeView.getSettingsDialog();
    }

    @Override
    public void onUpdate(UpdateEvent event)
    {
        super.onUpdate(event);
        // After the base handling, each telemetry view gets the event; the overview does not.
        for (TelemetryView telemetry : telemetryViews)
            telemetry.onUpdate(event);
    }

    @Override
    protected String getViewType()
    {
        return "nestedView";
    }

    public void syncOtherViews(int offset, TelemetryView protagonist)
    {
        // A nested call made while the flag is set returns at once, so a sibling's sync cannot
        // start another round. The finally block clears the flag even if a sync throws.
        if (!propagating) {
            propagating = true;
            try {
                for (TelemetryView view : telemetryViews)
                    if (view != protagonist)
                        ((TelemetryContent)view.getContent()).syncSelection(offset);
            }
            finally {
                propagating = false;
            }
        }
    }

    public void applyUpdate(SampleBatch batch)
    {
        for (TelemetryView view : telemetryViews)
            view.mergeSamples(batch);
        overviewView.refresh(false);
    }
}
