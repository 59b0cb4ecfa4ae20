/*
 * Asks for a call tree expansion depth through a dialog with one spinner. The dialog is owned by
 * the view's window and takes its help key from the view. The view is stored before initialize2
 * runs, and the spinner is built in createButtons. createDepthPanel then places that spinner into
 * the content panel returned by computeSize. getLayoutConstraints reads the chosen depth back as
 * an int.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingLafUtils;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ExpansionParametersDialog extends AbstractDialog {

    private static final int DEFAULT_DEPTH = 20;

    private JSpinner depthSpinner;
    private CallTreeViewBase view;

    public ExpansionParametersDialog(CallTreeViewBase parent) {
        super(SwingUtilities.getWindowAncestor(parent));
        setView(parent);
    }

    private void setView(CallTreeViewBase view) {
        this.view = view;
        initialize2();
    }

    public int getLayoutConstraints() {
        // The spinner model holds Integer values, so the cast follows from the Integer arguments
        // given to createSpinner.
        return ((Integer) depthSpinner.getValue()).intValue();
    }

    protected CallTreeViewBase getView() {
        return view;
    }

    @Override
    protected String getHelpKey()
    {
        return view.getHelpId();
    }

    @Override
    protected String getTitle() {
        return "Expansion Parameters";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The depth spinner must exist before createDepthPanel adds it, so it is created here: 4
        // columns wide, step 10, range 1 to 9999, starting at 20.
        depthSpinner = createSpinner(4, 10, 9999, DEFAULT_DEPTH);
    }

    protected JPanel createContentPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        p.add(createDepthPanel(), "wmin 250");
        return p;
    }

    private JPanel createDepthPanel() {
        JPanel p = SwingLafUtils.createTitledPanel("Expansion Depth");
        p.setLayout(new MigLayout("insets 0", "[][]", "[]"));
        p.add(new JLabel("Expand levels:"));
        p.add(depthSpinner);
        return p;
    }

    protected JSpinner createSpinner(int numColumns, int stepSize, int max, int defaultValue) {
        SpinnerNumberModel numberModel = new SpinnerNumberModel();
        // The minimum of 1 means the dialog never yields a depth below one level.
        numberModel.setMinimum(1);
        numberModel.setMaximum(max);
        numberModel.setStepSize(stepSize);
        numberModel.setValue(defaultValue);

        JSpinner spinner = new JSpinner(numberModel);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(numColumns);
        return spinner;
    }

    @Override
    protected int getInitialWidth() {
        return -1;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    @Override
    protected JComponent computeSize() {
        return createContentPanel();
    }
}
