/*
 * Telemetry view for one group of the selected probe. It receives ProbeTelemetriesResponse
 * messages, shifts their times by the timeline offset, and adds its group's samples to the series
 * entries, then notifies listeners on the event thread. Selection changes go to the owning
 * ProbeTelemetriesView so the other group views follow, and export adds the host's export
 * properties and the group option.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.agent.util.stats.samples.Sample;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.messages.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ProbeTelemetriesResponse;
import com.zendeno.core.statistics.Accumulator;
import com.zendeno.core.statistics2.ProbeTelemetry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.view.DefaultSettings;
import com.zendeno.frontend.settings.view.ViewSettings;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.window.components.cardviews.AbstractCardView;
import com.zendeno.frontend.window.components.cardviews.CardActions;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.model.data.DataSetInfo;

import java.util.LinkedHashMap;
import java.util.List;

public class ProbeTelemetryView extends AbstractCardView<MainWindow, ProbeTelemetryViewModel> implements MessageListener
{
    public static final String TELEMETRY_GROUP_PARAM = "telemetrygroup";
    /**
     * The index is one-based; ProbeTelemetriesView.applyProperties subtracts one before selecting
     * in the combo box.
     */
    public static final CliOption TELEMETRY_GROUP_OPTION = new CliOption(TELEMETRY_GROUP_PARAM,
            "Sets the one-based index of the telemetry group that should be exported. This "
            + "refers to the the entries that you see in the drop-down list above the probe "
            + "telemetry view. The default value is \"1\".");

    private ProbeTelemetriesView owner;
    /**
     * Position in the probe's sample array where this group's entries begin.
     */
    private int groupIndex;

    public ProbeTelemetryView(ProbeTelemetriesView owner, ProbeTelemetry telemetry, int groupIndex)
    {
        super(owner.getHost().getSettings(), telemetry, AbstractView.DEFAULT_OPTIONS);
        this.owner = owner;
        this.groupIndex = groupIndex;
        // Registered only for ProbeTelemetriesResponse messages; onMessage checks the payload type
        // again.
        getContext().getEvents().register(ProbeTelemetriesResponse.class, this);
    }

    @Override
    protected ProbeTelemetryViewModel createModel()
    {
        return new ProbeTelemetryViewModel(this);
    }

    @Override
    protected ViewSettings createSettings()
    {
        return new DefaultSettings(getContext());
    }

    @Override
    protected DataSetInfo createDataSetInfo()
    {
        return getContext().getSession().getInfo();
    }

    @Override
    protected CardActions createCardActions()
    {
        return new QuickSearchHandler(this);
    }

    @Override
    public void onMessage(Message message)
    {
        CommResult result = message.getPayload();
        // Other payload types are ignored.
        if (result instanceof ProbeTelemetriesResponse)
            applyTelemetryData((ProbeTelemetriesResponse)result);
    }

    @Override
    public ProbeTelemetry getTelemetry()
    {
        return (ProbeTelemetry)super.getTelemetry();
    }

    @Override
    public boolean allowsSelection()
    {
        return true;
    }

    private void applyTelemetryData(ProbeTelemetriesResponse result)
    {
        // Each time value is raised by the timeline offset; with offset 1000, a time of 5 becomes
        // 1005.
        int offset = getContext().getTimeline().getOffset();
        int[] times = result.getTimes().getValues();
        for (int i = 0; i < times.length; i++)
            times[i] += offset;

        for (ProbeTelemetriesResponse.GroupEntry entry : result.getGroups())
        {
            // Only the group entry for the probe selected in the host is used; entries for other
            // probes are skipped.
            if (entry.getKey().equals(owner.getHost().getSelectedProbe().getKey()))
            {
                LinkedHashMap entries = series.getEntries();

                Sample[] samples = entry.getSamples();

                // One sample per series entry, read from groupIndex onward; with groupIndex 2 and
                // three entries, samples 2, 3 and 4 are used, so the array must hold at least
                // groupIndex plus the entry count.
                int size = entries.size();
                for (int i = 0; i < size; i++)
                {
                    Sample sample = samples[groupIndex + i];

                    // The map is looked up with the Integer key i, so the entries must be keyed 0
                    // to size minus one.
                    Accumulator accumulator = (Accumulator)entries.get(i);
                    accumulator.accumulate(sample.getValue(), times, entry.getCount());
                }

                // Listener notification is handed to the event thread rather than run on the
                // message handler's thread.
                GuiHelper.runOnEventThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        series.notifyListeners();
                    }
                });
            }
        }
    }

    @Override
    protected void addOptions(List<CliOption> targetList)
    {
        // The group option is listed before the inherited options.
        targetList.add(TELEMETRY_GROUP_OPTION);
        super.addOptions(targetList);
    }

    @Override
    public void addProperties(List<SelectableItem> properties)
    {
        // Host export properties come first, then the group name, then the inherited properties.
        owner.getHost().getActions().addExportProperties(properties);
        owner.collectGroupOption(properties);
        super.addProperties(properties);
    }

    @Override
    protected String getViewKey()
    {
        return "telemetryView";
    }

    @Override
    protected String getTitle()
    {
        return "Probe Telemetry";
    }

    @Override
    public void syncSelection()
    {
        // Passes this view's selected index and the view itself, so the owner updates every other
        // group view and skips this one.
        owner.syncSelectionAcross(getModel().getSelectedIndex(), this);
    }
}
