/*
 * Lays out two integer spinners for the monitor blocking and waiting thresholds, each with a label
 * and a unit label, above an HTML note. The spinner values are exposed through int getters and
 * setters. The styling hooks return the supplied style source and answer isStyled with
 * thresholdsEnabled, while buildLayout passes the panel and each added component through
 * styleComponent.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.listedit.ThemedPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MonitorThresholdPanel extends ThemedPanel {

    private JSpinner blockingThreshold;
    private JSpinner waitingThreshold;
    private JComponent styleSource;
    private boolean thresholdsEnabled;

    public MonitorThresholdPanel(JComponent styleSource, boolean thresholdsEnabled) {
        this.styleSource = styleSource;
        this.thresholdsEnabled = thresholdsEnabled;
        createSpinners();
        buildLayout();
    }

    @Override
    protected boolean isStyled() {
        return thresholdsEnabled;
    }

    @Override
    protected JComponent getStyleSource() {
        return styleSource;
    }

    public int getBlockingThreshold() {
        // The cast holds because a SpinnerNumberModel built with the default constructor starts at
        // Integer 0 and, with an int step, keeps producing Integer values.
        return (Integer) blockingThreshold.getValue();
    }

    public void setBlockingThreshold(int value) {
        blockingThreshold.setValue(value);
    }

    public int getWaitingThreshold() {
        return (Integer) waitingThreshold.getValue();
    }

    public void setWaitingThreshold(int value) {
        waitingThreshold.setValue(value);
    }

    private void createSpinners() {
        // The first argument is the editor width in columns and the second is the step. One arrow
        // click moves blocking by 100 and waiting by 100000, e.g. from 0 to 100 or from 0 to
        // 100000.
        blockingThreshold = createSpinner(9, 100);
        waitingThreshold = createSpinner(9, 100000);
    }

    private void buildLayout() {
        styleComponent(this);
        // Four columns: label, spinner, unit label, and a last growing column that takes the spare
        // width.
        setLayout(new MigLayout("insets 0", "[][][][grow]"));
        addThresholdRow("Monitor blocking threshold:", blockingThreshold);
        addThresholdRow("Monitor waiting threshold:", waitingThreshold);
        add(styleComponent(new HtmlTextPane(
                "<html>All events with a duration that is lower than the configured threshold will be discarded." +
                        "<br><br>" +
                        "<b>Warning:</b> If you lower the thresholds, more data will be recorded. " +
                        "Please note that the associated memory overhead grows linearly in time.")),
                "newline para, growx, spanx, w 100");
    }

    private void addThresholdRow(String label, JSpinner spinner) {
        add(SwingLafUtils.bindEnabled(styleComponent(new JLabel(label)), spinner));
        add(styleComponent(spinner));
        add(SwingLafUtils.bindEnabled(styleComponent(new JLabel(" \u00B5s")), spinner), "aligny base, wrap");
    }

    private JSpinner createSpinner(int columns, int step) {
        // The default model has no minimum or maximum, starts at 0 and holds Integer values.
        SpinnerNumberModel m = new SpinnerNumberModel();
        m.setStepSize(step);
        JSpinner spinner = new JSpinner(m);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
        return spinner;
    }
}
