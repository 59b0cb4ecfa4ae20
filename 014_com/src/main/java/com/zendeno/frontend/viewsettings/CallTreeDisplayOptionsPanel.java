/*
 * Aggregation options panel for call tree views that adds checkboxes for total time, self time,
 * invocation count and average time. It copies them to and from the CallTreeSettings given by its
 * supplier. The two flags chosen at construction decide which of those boxes appear. The session
 * supplier is asked on every load and apply, so sampling sessions get a cleared, disabled
 * invocation count box and keep their stored count preference.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.CallTreeSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class CallTreeDisplayOptionsPanel extends AggregationOptionsPanel<CallTreeSettings> {

    public static final String INVOCATION_AVERAGE_TOOLTIP = "If selected, the total time divided by the number of invocations is shown in square brackets for each node. This value is not displayed if the invocation count is 0, for example if an invocation has not completed yet or if sampling is chosen as the method call recording type.";

    private Supplier<SessionConfig> sessionSupplier;
    private final boolean timeEnabled;
    private final boolean selfTimeEnabled;

    private JCheckBox showTimeBox;
    private JCheckBox showSelfTimeBox;
    private JCheckBox showCountBox;
    private JCheckBox showAverageBox;

    public CallTreeDisplayOptionsPanel(Supplier<CallTreeSettings> settingsSupplier,
                                       Supplier<SessionConfig> sessionSupplier, boolean timeEnabled, boolean selfTimeEnabled) {
        super(settingsSupplier, false);
        this.sessionSupplier = sessionSupplier;
        this.timeEnabled = timeEnabled;
        this.selfTimeEnabled = selfTimeEnabled;
        // Called after the flags and the session supplier are stored, so overridden hooks that
        // read them see their assigned values rather than defaults.
        createComponents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAggregationTip() {
        return "If selected, a percentage bar will be displayed in the tree. Its length is proportional to " +
            "the time spent in this node including all descendant nodes and its light-red part indicates the " +
            "percentage of the self time in the current node.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createCheckBoxes() {
        // addExtraControls() adds these boxes, so they must exist before it runs.
        super.createCheckBoxes();
        showTimeBox = new JCheckBox("Show time");
        showSelfTimeBox = new JCheckBox("Show self time");
        showCountBox = new JCheckBox("Show invocation count");
        showAverageBox = new JCheckBox("Show average time values in brackets");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addExtraControls() {
        super.addExtraControls();
        if (timeEnabled) {
            add(showTimeBox);
        }
        if (selfTimeEnabled) {
            add(showSelfTimeBox);
        }
        // The count box is always shown. The average box appears only with time, since the average
        // is total time per invocation.
        add(showCountBox);
        if (timeEnabled) {
            ComponentFactory.addAlignedComponent(showAverageBox, this, INVOCATION_AVERAGE_TOOLTIP);
        }
    }

    @Override
    public void loadValues() {
        super.loadValues();

        CallTreeSettings config = getSettings();
        // Boxes left out of the layout are still loaded and applied, so their stored values pass
        // through a save unchanged.
        showTimeBox.setSelected(config.isShowTime());
        showSelfTimeBox.setSelected(config.isShowInherentTime());
        // For sampling sessions the box is forced off and disabled instead of showing the stored
        // preference.
        if (getSession().getInstrumentationType() == MethodRecordingType.SAMPLING) {
            showCountBox.setSelected(false);
            showCountBox.setEnabled(false);
        } else {
            showCountBox.setSelected(config.isShowInvocationCount());
        }
        showAverageBox.setSelected(config.isShowAverage());
    }

    @Override
    public void applyValues() {
        super.applyValues();

        CallTreeSettings config = getSettings();
        config.setShowTime(showTimeBox.isSelected());
        config.setShowInherentTime(showSelfTimeBox.isSelected());
        // Under sampling the stored invocation count preference is left as it was, so the
        // forced-off box does not overwrite it.
        if (getSession().getInstrumentationType() != MethodRecordingType.SAMPLING) {
            config.setShowInvocationCount(showCountBox.isSelected());
        }
        config.setShowAverage(showAverageBox.isSelected());
    }

    private SessionConfig getSession() {
        return sessionSupplier.get();
    }
}
