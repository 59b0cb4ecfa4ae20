/*
 * Transparent panel with two integer spinners, one for a blocking threshold and one for a waiting
 * threshold, each followed by a microsecond unit label. Below them sits an HTML note about
 * discarding shorter events. Values move in and out only through the int getters and setters, and
 * the panel keeps no model of its own. Each row's labels have their state bound to that row's
 * spinner through SwingUtils.bindState.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ThresholdSettingsPanel extends TransparentPanel
{
    private static final String MICROSECOND_SUFFIX = "\u00b5s";

    private JSpinner blockingSpinner;
    private JSpinner waitingSpinner;

    public ThresholdSettingsPanel(TransparentPanel outerPanel)
    {
        super(outerPanel);
        createSpinners();
        buildLayout();
    }

    /**
     * The cast to Integer holds because createSpinner uses the default SpinnerNumberModel, whose
     * value and step are Integers, and the setters pass ints that are autoboxed to Integer.
     */
    public int getBlockingThreshold() {
        return (Integer) SwingLafUtils.getSpinnerValue(blockingSpinner);
    }

    public void setBlockingThreshold(int blockingThreshold) {
        blockingSpinner.setValue(blockingThreshold);
    }

    public int getWaitingThreshold() {
        return (Integer) SwingLafUtils.getSpinnerValue(waitingSpinner);
    }

    public void setWaitingThreshold(int waitingThreshold) {
        waitingSpinner.setValue(waitingThreshold);
    }

    private void createSpinners()
    {
        // Both spinners are nine columns wide. The step is 100 for blocking and 100*1000 = 100000
        // for waiting, so one arrow click moves the waiting value a thousand times further.
        blockingSpinner = createSpinner(9, 100);
        waitingSpinner = createSpinner(9, 100*1000);
    }

    private void buildLayout()
    {
        makeWrapperTransparent(this);
        // Four columns: label, spinner, unit label and a growing filler. Each row ends with wrap,
        // and the note starts on a new line spanning all columns.
        setLayout(new MigLayout("insets 0", "[][][][grow]"));

        addThresholdRow(FrontendMessages.getMessage("monitor.blocking.threshold.label"), blockingSpinner);
        addThresholdRow(FrontendMessages.getMessage("monitor.waiting.threshold.label"), waitingSpinner);

        add(makeWrapperTransparent(new HtmlLabel(FrontendMessages.getText("monitor.history.threshold.warning",
                "All events with a duration that is lower than the configured threshold will be discarded." +
                        "<p><b>Warning:</b> If you lower the thresholds, more data will be recorded." +
                        " Please note that the associated memory overhead grows linearly in time.</p>"
        ))), "newline para, growx, spanx, w 100");
    }

    private void addThresholdRow(String title, JSpinner spinner)
    {
        add(SwingUtils.bindState(makeWrapperTransparent(new JLabel(title)), spinner));
        add(makeWrapperTransparent(spinner), "gapright unrel");
        add(SwingUtils.bindState(makeWrapperTransparent(new JLabel(MICROSECOND_SUFFIX)), spinner), "aligny base, wrap");
    }

    private JSpinner createSpinner(int columns, int stepSize)
    {
        // The no-argument model starts at 0 with no minimum or maximum; only the step size is
        // changed here.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setStepSize(stepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(columns);
        return spinner;
    }
}
