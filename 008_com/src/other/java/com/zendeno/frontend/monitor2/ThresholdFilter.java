/*
 * Filter panel for the contention tables: a kind choice from the base panel plus a threshold
 * spinner in milliseconds. Any spinner change calls view.refresh, which reloads the rows so that
 * ContentionFilterList reads the kind and threshold again.
 */
package com.zendeno.frontend.monitor2;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.table.ColumnFilterPanel;
import com.sylanex.widgets.PreferredHistoryModel;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ThresholdFilter extends ColumnFilterPanel<ContentionKind, MonitorEntry> {

    private JSpinner thresholdSpinner;
    private ContentionView view;

    public ThresholdFilter(ContentionView view) {
        super(view);
        this.view = view;
    }

    public int getThreshold() {
        // The spinner model holds Integer values starting at 0, so the cast holds; a value of 0
        // turns threshold filtering off.
        return ((Integer)thresholdSpinner.getValue()).intValue();
    }

    @Override
    protected ContentionKind[] getValues() {
        return ContentionKind.values();
    }

    @Override
    public String getHistoryKey() {
        return "monitors";
    }

    @Override
    protected void filterChanged() {
        view.refresh();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
        // No maximum is set; the arrows move the value by 100 ms, and it cannot go below 0.
        spinnerModel.setMinimum(0);
        spinnerModel.setStepSize(100);
        thresholdSpinner = new JSpinner(spinnerModel);
        ((JSpinner.DefaultEditor)thresholdSpinner.getEditor()).getTextField().setColumns(4);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        thresholdSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                filterChanged();
            }
        });
    }

    @Override
    protected void addComponents() {
        add(new JLabel("Threshold in ms: "), "gapleft unrel");
        add(thresholdSpinner);
    }

    @Override
    protected void resetFilter() {
        super.resetFilter();
        // 0 is the value that disables the threshold check in passesFilter.
        thresholdSpinner.setValue(0);
    }

    @Override
    protected PreferredHistoryModel getHistoryModel() {
        // Uses the same "monitors" key that getHistoryKey returns.
        return PreferredHistoryModel.getOrCreate("monitors");
    }
}
