/*
 * Node-description panel for call-tree settings that adds time, self-time, invocation-count and
 * average-time check boxes to the base options. The settings and the session profile both come
 * from suppliers on each use, so the panel edits whatever objects they return at that moment. The
 * profile decides whether invocation counts can be edited: when calls are recorded by sampling,
 * that box is cleared, disabled and never saved.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.zendeno.config.SessionConfig;
import com.zendeno.settings.view.TraceViewSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class CallTreeOptionsPanel extends TreeNodeOptionsPanel<TraceViewSettings> {
    public static final String AVERAGE_TIME_HINT = "If selected, the total time divided by the number of invocations is shown in square brackets for each node. This value is not displayed if the invocation count is 0, for example if an invocation has not completed yet or if sampling is chosen as the method call recording type.";

    private Supplier<SessionConfig> profileSupplier;

    private final boolean showTimeOptions;
    private final boolean showSelfTimeOptions;

    private JCheckBox showTimeCheckBox;
    private JCheckBox showSelfTimeCheckBox;
    private JCheckBox showInvocationCountCheckBox;
    private JCheckBox showAverageTimeCheckBox;

    public CallTreeOptionsPanel(Supplier<TraceViewSettings> settingsSupplier, Supplier<SessionConfig> profileSupplier, boolean showTimeOptions, boolean showSelfTimeOptions) {
        // Passing false stops the base constructor from calling initialize. The fields below must
        // be assigned first, because addExtraControls reads showTimeOptions and
        // showSelfTimeOptions, which would still be false while the base constructor runs.
        super(settingsSupplier, false);

        this.profileSupplier = profileSupplier;

        this.showTimeOptions = showTimeOptions;
        this.showSelfTimeOptions = showSelfTimeOptions;

        initialize();
    }

    @Override
    protected String getPercentageBarHint() {
        return "If selected, a percentage bar will be displayed in the tree. Its length is proportional to the time spent in this node including all descendant nodes and its light-red part indicates the percentage of the self time in the current node.";
    }

    @Override
    protected void createCheckBoxes() {
        super.createCheckBoxes();

        showTimeCheckBox = new JCheckBox("Show time");
        showSelfTimeCheckBox = new JCheckBox("Show self time");
        showInvocationCountCheckBox = new JCheckBox("Show invocation count");
        showAverageTimeCheckBox = new JCheckBox("Show average time values in brackets");
    }

    @Override
    protected void addExtraControls() {
        super.addExtraControls();

        // All four boxes exist whatever the flags say; the flags only decide which ones are added.
        // Update and save still read and write the hidden boxes, so their stored values pass
        // through unchanged.
        if (showTimeOptions) {
            add(showTimeCheckBox);
        }
        if (showSelfTimeOptions) {
            add(showSelfTimeCheckBox);
        }
        add(showInvocationCountCheckBox);

        if (showTimeOptions) {
            HelpText.addWithHelp(showAverageTimeCheckBox, this, AVERAGE_TIME_HINT);
        }
    }

    @Override
    public void updateCheckBoxes() {
        super.updateCheckBoxes();

        TraceViewSettings traceViewSettings = getSettings();

        showTimeCheckBox.setSelected(traceViewSettings.isShowTime());
        showSelfTimeCheckBox.setSelected(traceViewSettings.isShowSelfTime());

        if (getProfile().getCallRecording().isSampling()) {
            // invocation counts are not available when sampling
            showInvocationCountCheckBox.setSelected(false);
            showInvocationCountCheckBox.setEnabled(false);
        } else {
            showInvocationCountCheckBox.setSelected(traceViewSettings.isShowInvocationCount());
        }

        showAverageTimeCheckBox.setSelected(traceViewSettings.isShowAverageTime());
    }

    @Override
    public void saveCheckBoxes() {
        super.saveCheckBoxes();

        TraceViewSettings traceViewSettings = getSettings();

        traceViewSettings.setShowTime(showTimeCheckBox.isSelected());
        traceViewSettings.setShowSelfTime(showSelfTimeCheckBox.isSelected());

        // Skipping the setter while sampling keeps the stored preference intact, since the
        // disabled box was forced to unselected and does not reflect the user's choice.
        if (!getProfile().getCallRecording().isSampling()) {
            traceViewSettings.setShowInvocationCount(showInvocationCountCheckBox.isSelected());
        }
        traceViewSettings.setShowAverageTime(showAverageTimeCheckBox.isSelected());
    }

    /**
     * Queried on each call rather than cached, so the sampling check uses the supplier's current
     * result.
     */
    private SessionConfig getProfile() {
        return profileSupplier.get();
    }
}
