/*
 * Filter panel for the monitor views that adds a threshold spinner next to the state choices from
 * ValueKind. It offers all four states for live sessions and excludes PARKED otherwise. The
 * threshold is re-applied through onFilterChanged whenever the spinner value changes or Enter is
 * pressed in its text field. Resetting the panel puts the threshold back to 0, and the parent view
 * and filter model are both the owning monitor view.
 */
package com.zendeno.frontend.j.f.monitors;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpTopic;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.FilterSettings;
import com.zendeno.frontend.display.base.table.TableView;
import com.zendeno.frontend.display.base.table.ValueKind;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Filter controls with a threshold for the monitor views.
 */
public class ThresholdFilterPanel extends ValueKind {

    /**
     * Created in createComponents; addListeners and layoutComponents dereference it, so they must
     * run after that.
     */
    private JSpinner thresholdSpinner;

    public ThresholdFilterPanel(AbstractMonitorView view) {
        super(view);
    }

    protected AbstractMonitorView getMonitorView() {
        return (AbstractMonitorView)super.getParentView();
    }

    /**
     * Returns the currently chosen threshold.
     * @return the currently chosen threshold
     */
    public int getThreshold() {
        // Commits any typed but uncommitted text first, so a number typed without pressing Enter
        // is still returned; the value is unboxed as an Integer.
        return (Integer) GuiUtils.commitSpinner(thresholdSpinner);
    }

    /**
     * @return all filters for live sessions, otherwise all but the parked filter
     */
    protected MonitorStateFilter[] getAvailableFilters() {
        // Live sessions get all four values; others get the three in NOT_PARKED.
        return (getMonitorView()).getProfiler().isLive() ?
            MonitorStateFilter.values() :
            MonitorStateFilter.NOT_PARKED.toArray(new MonitorStateFilter[0]);
    }

    /** {@inheritDoc} */
    @Override
    public String getKey() {
        return "showMonitors";
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("monitors.show.label");
    }

    /** {@inheritDoc} */
    @Override
    protected void createComponents() {
        super.createComponents();
        // The default model value is 0, the minimum is 0, there is no maximum, and the step is
        // 100, so the arrows go 0, 100, 200 and so on.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(0);
        model.setStepSize(100);
        thresholdSpinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) thresholdSpinner.getEditor()).getTextField().setColumns(4);
    }

    /** {@inheritDoc} */
    @Override
    protected void addListeners() {
        super.addListeners();

        // Every committed value change re-applies the filter.
        thresholdSpinner.addChangeListener(e -> onFilterChanged());

        final JFormattedTextField field = ((JSpinner.DefaultEditor) thresholdSpinner.getEditor())
            .getTextField();
        // Enter commits the typed text and re-applies the filter; text that does not parse leaves
        // the previous value in place.
        field.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    try {
                        field.commitEdit();
                        onFilterChanged();
                    } catch (ParseException pe) {
                        // invalid input is ignored
                    }
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutComponents() {
        // Label first, then spinner, separated from the preceding controls by an unrelated-gap.
        add(new JLabel(FrontendMessages.getMessage("threshold.in.ms.label")), "gapleft unrel");
        add(thresholdSpinner);
    }

    /** {@inheritDoc} */
    @Override
    protected void resetValue() {
        super.resetValue();
        // 0 is the model's minimum, the same value a new spinner starts with.
        thresholdSpinner.setValue(0);
    }

    /** {@inheritDoc} */
    @Override
    protected HelpTopic getHelpTopic() {
        return HelpTopic.forName("monitors");
    }

    @Override
    protected TableView getParentView() {
        // Both the parent view and the filter model resolve to the owning monitor view.
        return getMonitorView();
    }

    @Override
    protected DockableView getFilterModel() {
        return getMonitorView();
    }

    @Override
    protected FilterSettings[] getFilterValues() {
        return getAvailableFilters();
    }


}
