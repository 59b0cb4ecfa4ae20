/*
 * Sort and filter panel for the thread history list. A state combo box filters threads as alive or
 * dead, and the inherited orderings gain one by thread group. Start times used for tie-breaking
 * come from each record's thread, and the tool component and action both go through the owning
 * ThreadHistoryView.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.frontend.timeline.sorting.SortOption;
import com.zendeno.frontend.timeline.sorting.SortOrderPanel;
import com.zendeno.frontend.d.display.RowTypeComboBox;

import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

public class ThreadHistoryFilter extends SortOrderPanel<ThreadState, ObjectRecord> {

    private ThreadHistoryView owner;

    public ThreadHistoryFilter(ThreadHistoryView owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected RowTypeComboBox<ThreadState> createStateFilter(Runnable onChanged) {
        // The combo box lists the ThreadState values plus a localized entry that stands for all
        // states.
        return new RowTypeComboBox<ThreadState>(ThreadState.values(), onChanged) {
            @Override
            public String allTypesLabel() {
                return Messages2.getString("thread.history.filter.state.all");
            }
        };
    }

    @Override
    public String getTitle() {
        return Messages2.getString("usages.show.label");
    }

    @Override
    protected JComponent createToolComponent() {
        return owner.startSearch();
    }

    @Override
    protected void runAction() {
        owner.getCurrentCard();
    }

    @Override
    public String getActionKey() {
        return "showUsages";
    }

    @Override
    public String getCategory() {
        return "threadHistory";
    }

    @Override
    protected void populateOrderings(List<SortOption<ObjectRecord>> options) {
        super.populateOrderings(options);
        // Sorts by group name, and the inherited thenByStartTime helper orders threads within a
        // group; each record's thread must be a ThreadRecord or the cast fails.
        options.add(new SortOption<>(Messages2.getString("telemetry.sort.thread.group"),
                thenByStartTime(Comparator.comparing(t -> ((ThreadRecord) t.getThread()).getGroupName()))));
    }

    @Override
    protected long getStartTime(ObjectRecord object) {
        return object.getThread().getThreadStartTime();
    }
}
