/*
 * Panel with two integer spinners for the monitor blocking and waiting thresholds, each with a
 * label and a microsecond unit, above an explanatory note. Callers move values in and out through
 * the get and set pairs, and the panel holds no model of its own. The standalone flag becomes
 * isStyled, and owner is returned as the target component for the StyledPanel base.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.listedit.panels.StyledPanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdPanel extends StyledPanel {

    private JSpinner blockingSpinner;
    private JSpinner waitingSpinner;
    private JComponent owner;
    private boolean standalone;

    public RecordingThresholdPanel(JComponent owner, boolean standalone) {
        this.owner = owner;
        this.standalone = standalone;

        // The spinners must exist before buildLayout adds them to rows.
        createSpinners();
        buildLayout();
    }

    @Override
    protected boolean isStyled() {
        return standalone;
    }

    @Override
    protected JComponent getTargetComponent() {
        return owner;
    }

    public int getBlockingThreshold() {
        // The default SpinnerNumberModel holds Integer values, so this cast matches what
        // setBlockingThreshold stores.
        return (Integer) blockingSpinner.getValue();
    }

    public void setBlockingThreshold(int value) {
        blockingSpinner.setValue(value);
    }

    public int getWaitingThreshold() {
        return (Integer) waitingSpinner.getValue();
    }

    public void setWaitingThreshold(int value) {
        waitingSpinner.setValue(value);
    }

    private void createSpinners() {
        blockingSpinner = createSpinner(9, 100);
        // Both spinners are nine columns wide; the arrows step blocking by 100 and waiting by
        // 100000.
        waitingSpinner = createSpinner(9, 100000);
    }

    private void buildLayout() {
        styleComponent(this);
        // Four columns (label, spinner, unit and a growing spare column) and two baseline-aligned
        // threshold rows, then a paragraph gap and the note.
        setLayout(new MigLayout("insets 0", "[][][][grow]", "[al base][al base]para[]"));

        addThresholdRow("Monitor blocking threshold:", blockingSpinner);
        addThresholdRow("Monitor waiting threshold:", waitingSpinner);

        DetailLabel detailLabel = new DetailLabel("<html>All events with a duration that is lower " +
                "than the configured threshold will be discarded.<br><br>" +
                "<b>Warning:</b> If you lower the thresholds, more data will be recorded. " +
                "Please note that the associated memory overhead grows linearly in time.");
        // Replaces the preferred size the HTML text would compute, so the note doesn't set the
        // panel's width; growx and spanx then stretch it across all columns.
        detailLabel.setPreferredSize(new Dimension(100, 100));
        add(styleComponent(detailLabel), "growx, spanx");
    }

    private void addThresholdRow(String title, JSpinner spinner) {
        add(SwingUtils.bindEnabledState(styleComponent(new JLabel(title)), spinner));
        add(styleComponent(spinner));
        add(SwingUtils.bindEnabledState(styleComponent(new JLabel(" \u00b5s")), spinner), "wrap");
    }

    private JSpinner createSpinner(int columnCount, int increment) {
        // The no-argument model starts at 0 with no lower or upper bound; only the step size is
        // changed here.
        SpinnerNumberModel numberModel = new SpinnerNumberModel();
        numberModel.setStepSize(increment);
        JSpinner spinner = new JSpinner(numberModel);
        JTextField textField = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        textField.setColumns(columnCount);
        return spinner;
    }


}
