/*
 * Filter panel for a monitor stack view that offers a combo box of monitor states. A JFR session
 * is offered every state, while other sessions get only the non-parked ones. The combo box's
 * selection is what MonitorStackTable.findRow tests each row against.
 */
package com.zendeno.frontend.monitor.stack;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.ui.display.table.filter.ColumnFilterBase;
import com.zendeno.frontend.ui.display.table.filter.TableViewBase;

/**
 * Filter for monitor events by state
 */
public class MonitorStateFilter extends ColumnFilterBase<ProfileEvent, MonitorState> {

    /**
     * @param view the view for which the filter is created
     */
    public MonitorStateFilter(MonitorStackView view) {
        super(view);
    }

    /**
     * Narrows the base view to MonitorStackView, which is the type the constructor accepts.
     */
    protected MonitorStackView getStackView() {
        return (MonitorStackView) super.getView();
    }

    /** {@inheritDoc} */
    @Override
    protected RowTypeComboBox<MonitorState> createComboBox(Runnable filterAction) {
        // For a non-JFR session, PARKED is removed because the array is built from
        // NON_PARKED_STATES.
        MonitorState[] states = getStackView().getSession().isJfr()
                ? MonitorState.values()
                : MonitorState.NON_PARKED_STATES.toArray(new MonitorState[0]);
        // filterAction is handed to the combo box so that changing the selection reruns the
        // filter.
        return new RowTypeComboBox<MonitorState>(states, filterAction);
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        return MonitorMessages.getMessage("monitors.show.label");
    }

    /** {@inheritDoc} */
    @Override
    public String getFilterKey() {
        // Fixed key under which this filter is identified.
        return "monitors";
    }

    /** {@inheritDoc} */
    @Override
    protected TableViewBase getView() {
        // getStackView calls super.getView, not this override, so there is no recursion.
        return getStackView();
    }
}
