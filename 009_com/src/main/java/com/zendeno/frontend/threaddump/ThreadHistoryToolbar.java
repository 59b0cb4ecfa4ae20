/*
 * Sets up the generic history toolbar for thread history. It supplies a filter combo over the
 * ThreadStateFilter values, the show label and the configuration keys, and an extra sort by thread
 * group. A filter change makes the view call updateView, and each row's start time is its thread's
 * start time.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.core.session.ThreadData;
import com.zendeno.frontend.sections.common.history.HistoryToolbar;
import com.zendeno.frontend.sections.common.history.SortOption;
import com.zendeno.frontend.stacktrace.RowTypeComboBox;

import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

public class ThreadHistoryToolbar extends HistoryToolbar<ThreadStateFilter, ThreadData> {
    private ThreadHistoryView threadView;

    public ThreadHistoryToolbar(ThreadHistoryView threadView) {
        super(threadView);
        this.threadView = threadView;
    }

    @Override
    protected RowTypeComboBox<ThreadStateFilter> createFilterComboBox(Runnable filterUpdater) {
        // The anonymous subclass only replaces the label of the entry that shows all states.
        return new RowTypeComboBox<ThreadStateFilter>(ThreadStateFilter.values(), filterUpdater) {
            @Override
            public String getAllItemsLabel() {
                return Messages.getString("thread.history.filter.state.all");
            }
        };
    }

    @Override
    public String getShowLabel() {
        return Messages.getString("usages.show.label");
    }

    @Override
    protected JComponent getTargetComponent() {
        return threadView.getContentComponent();
    }

    @Override
    protected void onFilterChanged() {
        threadView.updateView();
    }

    @Override
    public String getShowPropertyKey() {
        return "showUsages";
    }

    @Override
    public String getConfigKey() {
        return "threadHistory";
    }

    @Override
    protected void addComparators(List<SortOption<ThreadData>> comparators) {
        // Keeps the base sort options and adds a sort by group name, wrapped by
        // createRowComparator.
        super.addComparators(comparators);

        comparators.add(new SortOption<>(Messages.getString("telemetry.sort.thread.group"),
                createRowComparator(Comparator.comparing(t -> t.getThread().getGroupName())))
        );
    }

    @Override
    protected long getStartTime(ThreadData o) {
        return o.getThread().getThreadStartTime();
    }
}
