/*
 * Filter panel with a drop-down of sort orders for timeline rows. createComponents fills the box
 * from populateOrderings, afterBuild attaches its listener and afterLayout places it, so the box
 * exists only once createComponents has run. Choosing an option that has a comparator removes the
 * custom entry and asks the owning view to resort and refresh. addCustomOrdering adds at most one
 * comparator-less custom entry and selects it.
 */
package com.zendeno.frontend.timeline.sorting;

import com.zendeno.core.profile.ValueHolder;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;

public abstract class SortOrderPanel<S extends RowType, R extends ValueHolder> extends FilterPanel<S> {
    public static final String orderingDropDownName = "orderingDropDown";

    private JComboBox<SortOption<R>> orderingBox;
    /**
     * Guards removeCustomOrdering against re-entry. Removing the selected item changes the
     * selection, which can fire the action listener, and the listener calls removeCustomOrdering
     * again.
     */
    private boolean updating;

    protected SortOrderPanel(TelemetryView<?, ?, ?> controller) {
        super(controller);
    }

    @Override
    public void applyFilter() {
        super.applyFilter();
        // A new filter drops any custom entry and reselects the first option, which is start time
        // unless a subclass changes populateOrderings.
        removeCustomOrdering();
        orderingBox.setSelectedIndex(0);
    }

    private void removeCustomOrdering() {
        if (updating)
            return;

        updating = true;
        try {
            int count = orderingBox.getItemCount();
            for (int i = 0; i < count; i++) {
                SortOption<R> option = orderingBox.getItemAt(i);
                if (option.getComparator() == null) {
                    // At most one custom entry exists, so the loop stops at the first match;
                    // stopping also keeps the loop from reading past the list that has just
                    // shrunk.
                    orderingBox.removeItemAt(i);
                    break;
                }
            }
        }
        finally {
            updating = false;
        }
    }

    public void addCustomOrdering() {
        // Returns early if a custom entry is already present. Otherwise it adds one and selects
        // it, and the listener skips that entry because it has no comparator.
        int count = orderingBox.getItemCount();
        for (int i = 0; i < count; i++) {
            SortOption<R> option = orderingBox.getItemAt(i);
            if (option.getComparator() == null)
                return;
        }

        SortOption<R> option = new SortOption<R>(CommonMessages.getString("telemetry.sort.custom"), null);
        orderingBox.addItem(option);
        orderingBox.setSelectedItem(option);
    }

    protected TelemetryView getView() {
        return (TelemetryView)super.getContext();
    }

    public SortOption<R> getSelectedOrdering() {
        return (SortOption<R>)orderingBox.getSelectedItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        List<SortOption<R>> orderings = new ArrayList<>();
        populateOrderings(orderings);

        orderingBox = new JComboBox<>();
        for (SortOption<R> option : orderings) {
            orderingBox.addItem(option);
        }

        orderingBox.setName(orderingDropDownName);
    }

    /**
     * Subclasses may extend or replace this list; its first entry becomes the default that
     * applyFilter reselects.
     */
    protected void populateOrderings(List<SortOption<R>> orderings) {
        orderings.add(new SortOption<>(CommonMessages.getString("telemetry.sort.start.time"), Comparator.comparing(this::getStartTime)));
        // Names are compared in lower case using Locale.ROOT, so the order does not depend on the
        // user's locale, and equal names are then ordered by start time.
        orderings.add(new SortOption<>(CommonMessages.getString("telemetry.sort.name"),
            thenByStartTime(Comparator.comparing(v -> v.getValue().getName().toLowerCase(Locale.ROOT)))));
    }

    protected abstract long getStartTime(R v);

    @Override
    protected void afterBuild() {
        super.afterBuild();

        orderingBox.addActionListener(e -> {
            // Changes made while filtering, and selection of the custom entry, leave the current
            // row order untouched.
            if (!isFiltering()) {
                SortOption<R> selectedOrdering = getSelectedOrdering();
                if (selectedOrdering != null && selectedOrdering.getComparator() != null) {
                    removeCustomOrdering();
                    getView().resort();
                    refreshResults();
                }
            }
        });
    }

    /**
     * Breaks ties by start time; for example, two rows that compare equal are ordered by their
     * getStartTime values.
     */
    protected Comparator<R> thenByStartTime(Comparator<R> comparator) {
        return comparator.thenComparing(this::getStartTime);
    }

    @Override
    protected void afterLayout() {
        super.afterLayout();
        add(orderingBox, "wmin pref");
    }

    @Override
    protected ViewPanel getContext() {
        return getView();
    }
}
