/*
 * Builds a dialog, owned by a call tree view, for choosing how many levels to expand. The
 * constructor stores the view through setOwner before initialize runs, so hooks such as
 * getTitleSuffix can read it. createContent delegates to createPanel, which creates the depth
 * spinner inside a titled panel. getDepth reads that spinner, so it only works once createPanel
 * has run.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ManagedWindow;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ExpansionOptionsPanel extends ManagedWindow {
    /**
     * Initial spinner value shown when the panel is built.
     */
    private static final int defaultDepth = 20;

    private JSpinner depthSpinner;
    private AbstractCallTreeView owner;

    public ExpansionOptionsPanel(AbstractCallTreeView owner) {
        super(owner.getOwner());
        setOwner(owner);
    }

    private void setOwner(AbstractCallTreeView owner) {
        this.owner = owner;
        initialize();
    }

    public int getDepth() {
        // The cast holds because the spinner model is built only from Integer values.
        return (Integer) SwingLafUtils.getSpinnerValue(depthSpinner);
    }

    protected AbstractCallTreeView getCallTreeView() {
        return owner;
    }

    @Override
    protected String getTitleSuffix() {
        return owner.getTitle();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("expansion.parameters.title");
    }

    protected JPanel createPanel() {
        // Four text columns, step 10, maximum 9999 and start value 20, so one click up from 20
        // gives 30.
        depthSpinner = createDepthSpinner(4, 10, 9999, defaultDepth);
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(createDepthPanel(), "wmin 250");
        return panel;
    }

    private JPanel createDepthPanel() {
        JPanel depthPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("expansion.depth.title"));
        depthPanel.setLayout(new MigLayout("insets 0", "[][]", "[]"));
        depthPanel.add(new JLabel(FrontendMessages.getMessage("expand.levels.label")));
        depthPanel.add(depthSpinner);
        return depthPanel;
    }

    /**
     * The minimum is fixed at 1. Only the column count, step, maximum and start value vary with
     * the arguments.
     */
    protected JSpinner createDepthSpinner(int columns, int increment, int maxValue, int defaultValue) {
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
        spinnerModel.setMinimum(1);
        spinnerModel.setMaximum(maxValue);
        spinnerModel.setStepSize(increment);
        spinnerModel.setValue(defaultValue);
        JSpinner spinner = new JSpinner(spinnerModel);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
        return spinner;
    }

    @Override
    protected int getDefaultWidth() {
        return -1;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected JComponent createContent() {
        return createPanel();
    }
}
