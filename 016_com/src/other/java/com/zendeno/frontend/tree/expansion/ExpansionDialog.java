/*
 * Shows a dialog with one spinner where the user picks how many tree levels to expand, and hands
 * the chosen depth back to its TreeViewPanel owner. The owner is stored before the base dialog
 * initializes. createControls builds the spinner before createPanel lays it out, and getDepth
 * reads the spinner's current value after the dialog closes.
 */
package com.zendeno.frontend.tree.expansion;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ComponentBinder;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ExpansionDialog extends BaseDialog
{
    private static final int DEFAULT_DEPTH = 20;

    private JSpinner depthSpinner;
    private TreeViewPanel owner;

    public ExpansionDialog(TreeViewPanel owner)
    {
        super(SwingUtilities.getWindowAncestor(owner));
        // Assigning owner before initialize() means any callback reached from it, such as
        // getOwnerTitle, finds owner non-null.
        initOwner(owner);
    }

    private void initOwner(TreeViewPanel owner)
    {
        this.owner = owner;
        initialize();
    }

    public int getDepth()
    {
        // The cast holds because the model is only ever given Integer values through autoboxing.
        return ((Integer)ComponentBinder.getSpinnerValue(depthSpinner)).intValue();
    }

    protected TreeViewPanel getTreePanel()
    {
        return owner;
    }

    @Override
    protected String getOwnerTitle()
    {
        return owner.getTitle();
    }

    @Override
    protected String getDialogTitle()
    {
        return FrontendMessages.getMessage("expansion.parameters.title");
    }

    @Override
    protected void createControls()
    {
        super.createControls();
        // The spinner has 4 text columns, arrows that step by 10 up to 9999, and a start value of
        // 20. createSpinner fixes the minimum at 1, so the model rejects depths below 1.
        depthSpinner = createSpinner(4, 10, 9999, DEFAULT_DEPTH);
    }

    protected JPanel createPanel()
    {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        // wmin 250 keeps the depth group at least 250 pixels wide inside the single growing
        // column.
        mainPanel.add(createDepthGroup(), "wmin 250");
        return mainPanel;
    }

    private JPanel createDepthGroup()
    {
        JPanel depthPanel = ComponentBinder.titledPanel(FrontendMessages.getMessage("expansion.depth.title"));
        depthPanel.setLayout(new MigLayout("insets 0", "[][]", "[]"));
        depthPanel.add(new JLabel(FrontendMessages.getMessage("expand.levels.label")));
        depthPanel.add(depthSpinner);
        return depthPanel;
    }

    protected JSpinner createSpinner(int cols, int stepSize, int maxVal, int defaultVal)
    {
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
        spinnerModel.setMinimum(1);
        spinnerModel.setMaximum(maxVal);
        spinnerModel.setStepSize(stepSize);
        spinnerModel.setValue(defaultVal);
        JSpinner spinner = new JSpinner(spinnerModel);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(cols);
        return spinner;
    }

    @Override
    protected int getPreferredWidth()
    {
        return -1;
    }

    @Override
    protected int getPreferredHeight()
    {
        return -1;
    }

    @Override
    protected JComponent createContent()
    {
        return createPanel();
    }
}
