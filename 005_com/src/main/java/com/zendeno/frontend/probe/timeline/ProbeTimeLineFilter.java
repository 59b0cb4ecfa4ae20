/*
 * Sort and filter panel for a probe's timeline. It offers ProbeFilterState choices plus an "all"
 * entry, and adds an ID ordering. Its title, label and hint all come from the host's probe model.
 */
package com.zendeno.frontend.probe.timeline;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.profile.ProbeRecord;
import com.zendeno.frontend.timeline.sorting.SortOption;
import com.zendeno.frontend.timeline.sorting.SortOrderPanel;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.d.display.RowTypeComboBox;

import java.util.Comparator;
import java.util.List;

public class ProbeTimeLineFilter extends SortOrderPanel<ProbeFilterState, ProbeRecord>
{
    public ProbeTimeLineFilter(ProbeTimeLineView view)
    {
        super(view);
    }

    @Override
    protected void refreshResults()
    {
        // Any filter change makes the owning view recompute its filtered items.
        getTimeLineView().updateFilteredItems();
    }

    @Override
    public String getTitle()
    {
        // The word "show" is joined directly to the probe's category label, with no separator.
        return "show" + getHint();
    }

    protected ProbeModel removeCustomOrdering()
    {
        // Despite its name, this only returns the host's probe model, which getFilterLabel and
        // getHint read from.
        return getTimeLineView().getHost().getProbeModel();
    }

    private ProbeTimeLineView getTimeLineView()
    {
        return (ProbeTimeLineView) getView();
    }

    @Override
    public String getFilterLabel()
    {
        // For example, a probe named "jdbc" gives the key "probe_timeLine_jdbc", so each probe
        // gets its own label.
        return "probe_timeLine_" + removeCustomOrdering().getProbeName();
    }

    @Override
    public String getHint()
    {
        return removeCustomOrdering().getCategoryLabel();
    }

    @Override
    protected RowTypeComboBox<ProbeFilterState> createResults(Runnable job)
    {
        // Lists both filter states; allTypesLabel supplies the text for the entry that applies no
        // filter.
        return new RowTypeComboBox<>(ProbeFilterState.values(), job)
        {
            @Override
            public String allTypesLabel()
            {
                return ProbeMessages.getString("control.object.filter.state.all");
            }
        };
    }

    @Override
    protected void populateOrderings(List<SortOption<ProbeRecord>> sortOptions)
    {
        super.populateOrderings(sortOptions);
        sortOptions.add(new SortOption<>(ProbeMessages.getString("telemetry.sort.id"),
                         thenByStartTime(Comparator.comparing(item -> ((ProbedObject) item.getNode()).getId()))));
    }

    @Override
    protected long getSortValue(ProbeRecord item)
    {
        // The default sort value is the node's duration.
        return item.getNode().getDuration();
    }
}
