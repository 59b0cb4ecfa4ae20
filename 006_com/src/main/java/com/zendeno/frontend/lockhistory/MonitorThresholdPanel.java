/*
 * Filter bar for monitor tables: it offers the contention modes as filter types plus a millisecond
 * threshold spinner. A change to the spinner reaches the view's refresh through
 * ThresholdChangeListener and onTypeChanged. createComponents must run before addListeners and
 * addExtras, which use the spinner.
 */
package com.zendeno.frontend.lockhistory;

import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.ui.FilterItem;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MonitorThresholdPanel extends FilterBar {
    private JSpinner thresholdSpinner;
    private AbstractMonitorView view;

    public MonitorThresholdPanel(AbstractMonitorView view) {
        super(view);
        this.view=view;
    }


    /**
     * Returns the spinner's current threshold as an int; the model holds Integer values, so the
     * cast holds.
     */
    public int createColumnModel() {
        return ((Integer)thresholdSpinner.getValue()).intValue();
    }

    protected ContentionMode[] getModes() {
        return ContentionMode.values();
    }

    @Override
    public String getItemName() {
        return "monitors";
    }

    @Override
    protected void onTypeChanged() {
        // Any mode or threshold change only schedules a table refresh through the view.
        view.refresh();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // No maximum and a minimum of 0, stepping by 100: from 0 the up arrow gives 100, then 200.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(0);
        model.setStepSize(100);
        thresholdSpinner =new JSpinner(model);
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) thresholdSpinner.getEditor();
        editor.getTextField().setColumns(4);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        thresholdSpinner.addChangeListener(new ThresholdChangeListener(this));
    }

    @Override
    protected void addExtras() {
        add(new JLabel("Threshold in ms: "),"gapleft unrel");
        add(thresholdSpinner);
    }

    @Override
    protected void clearFilters() {
        super.clearFilters();
        // Clearing filters sets the threshold back to 0 as well as the inherited filters.
        thresholdSpinner.setValue(0);
    }

    @Override
    protected HistoryComboBoxModel getFilterModel() {
        return HistoryComboBoxModel.getInstance("monitors");
    }

    @Override
    protected FilterItem[] getTypes() {
        return getModes();
    }
}
