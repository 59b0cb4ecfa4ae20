/*
 * Call-tree settings panel that adds time, self-time, invocation-count and average-time check
 * boxes for a CallTreeConfig. Both the tree config and the session config are read through
 * suppliers at load and save time. The session's profiling mode decides whether the invocation
 * count can be edited. The constructor flags choose which time boxes are shown; hidden boxes are
 * still loaded and saved, so they write back the value they were loaded with.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.FormUtils;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.view.CallTreeConfig;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class HtmlText extends CallTreeSettingsPanel<CallTreeConfig> {

    public static final String averageTimeDescription =
            FrontendMessages.getHtml("call.tree.average.time",
                "If selected, the total time divided by the number of invocations is shown in " +
                        "square brackets for each node. " +
                        "This value is not displayed if the invocation count is 0, for example if " +
                        "an invocation has not completed yet or if sampling is chosen as the method call recording type.");

    private Supplier<SessionConfig> sessionSupplier;
    private final boolean showTime;
    private final boolean showSelfTime;
    private JCheckBox timeBox;
    private JCheckBox selfTimeBox;
    private JCheckBox invocationCountBox;
    private JCheckBox averageTimesBox;

    /**
     * build() is called only after sessionSupplier, showTime and showSelfTime are assigned;
     * addCustomComponents reads the two flags and loadSettings reads the session.
     */
    public HtmlText(Supplier<CallTreeConfig> settingsSupplier, Supplier<SessionConfig> sessionSupplier,
                    boolean showTime, boolean showSelfTime) {
        super(settingsSupplier, false);
        this.sessionSupplier = sessionSupplier;
        this.showTime = showTime;
        this.showSelfTime = showSelfTime;
        build();
    }

    @Override
    protected String getPercentageBarHelp() {
        return FrontendMessages.getHtml("cpu.call.tree.percentage.bar",
                "If selected, a percentage bar will be displayed in the tree. " +
                        "Its length is proportional to the time spent in this node including all descendant nodes " +
                        "and its light-red part indicates the percentage of the self time in the current node.");
    }

    @Override
    protected void createCheckBoxes() {
        super.createCheckBoxes();
        timeBox = new JCheckBox(FrontendMessages.getMessage("show.time.checkbox"));
        selfTimeBox = new JCheckBox(FrontendMessages.getMessage("show.self.time.checkbox"));
        invocationCountBox = new JCheckBox(FrontendMessages.getMessage("show.invocation.count.checkbox"));
        averageTimesBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
    }

    @Override
    protected void addCustomComponents() {
        super.addCustomComponents();

        // The average-times box appears only together with the time box; for example, with
        // showTime false and showSelfTime true, only the self-time and invocation-count boxes are
        // added.
        if (showTime) {
            add(timeBox);
        }
        if (showSelfTime) {
            add(selfTimeBox);
        }
        add(invocationCountBox);

        if (showTime) {
            FormUtils.addCheckBoxWithHelp(averageTimesBox, this, averageTimeDescription);
        }
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        CallTreeConfig settings = getTreeConfig();
        timeBox.setSelected(settings.isShowTime());
        selfTimeBox.setSelected(settings.isShowSelfTime());

        // Under sampling the box is shown unchecked and disabled, whatever the stored value.
        if (getSessionConfig().getProfilingSettings().isSampling()) {
            invocationCountBox.setSelected(false);
            invocationCountBox.setEnabled(false);
        } else {
            invocationCountBox.setSelected(settings.isShowInvocationCount());
        }
        averageTimesBox.setSelected(settings.isShowAverageTimes());
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        CallTreeConfig settings = getTreeConfig();
        settings.setShowTime(timeBox.isSelected());
        settings.setShowSelfTime(selfTimeBox.isSelected());
        // Skipped under sampling, so the forced-off box does not overwrite the stored
        // invocation-count preference.
        if (!getSessionConfig().getProfilingSettings().isSampling()) {
            settings.setShowInvocationCount(invocationCountBox.isSelected());
        }
        settings.setShowAverageTimes(averageTimesBox.isSelected());
    }

    /**
     * Fetched fresh on each call, so load and save see the session config that is current at that
     * moment.
     */
    private SessionConfig getSessionConfig() {
        return sessionSupplier.get();
    }
}
