/*
 * Adds an "Expansion Detail" section to the view options: a checkbox turning the expansion
 * threshold on or off and a spinner for the threshold in per mille of the parent's value.
 * Components whose enabled state follows the checkbox are collected in a set while the section is
 * built, and the checkbox listener toggles them. getThreshold reports 0 when the threshold is off.
 * The metric named in the explanation comes from the view's value unit.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.WrappingLabel;
import com.zendeno.frontend.shared.views.tree.FilterModel;
import com.zendeno.frontend.shared.views.tree.ViewOptionsPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ExpansionThresholdPanel extends ViewOptionsPanel {
    private static final int DEFAULT_THRESHOLD = 5;
    private JCheckBox useThresholdBox;
    private JSpinner thresholdSpinner;
    private Set<JComponent> dependentComponents;

    public ExpansionThresholdPanel(ThreadTreeView callTreeView) {
        super(callTreeView);
    }

    /**
     * Returns 0 when the checkbox is cleared; otherwise the spinner value, e.g. 5 meaning five per
     * mille of the parent's value.
     */
    public int getThreshold() {
        return useThresholdBox.isSelected() ? (Integer)thresholdSpinner.getValue() : 0;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The set must exist before createPanel runs, because buildExpansionPanel fills it through
        // trackDependent.
        dependentComponents = new HashSet<JComponent>();
        useThresholdBox = new JCheckBox("Use expansion threshold", true);
        // Spinner range is 1 to 1000 per mille with a default of 5.
        thresholdSpinner = createSpinner(4, 1, 1000, DEFAULT_THRESHOLD);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        useThresholdBox.addActionListener(e -> onThresholdToggled());
    }

    /**
     * Applies the checkbox state to every component registered through trackDependent.
     */
    private void onThresholdToggled() {
        boolean enabled = useThresholdBox.isSelected();
        for (JComponent component : dependentComponents) {
            component.setEnabled(enabled);
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        panel.add(buildExpansionPanel());
        return panel;
    }

    private JPanel buildExpansionPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Expansion Detail");
        panel.setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));

        panel.add(useThresholdBox, "spanx");
        panel.add(trackDependent(new JLabel("Threshold:")), "gapleft " + LABEL_GAP);
        panel.add(trackDependent(thresholdSpinner), "split");
        panel.add(trackDependent(new JLabel(" per mille")), "wrap");
        String metricName = getMetricName();
        panel.add(trackDependent(new WrappingLabel("Only nodes whose " + metricName + " exceeds this fraction of the " +
                                                   "parent's node " + metricName + " will be expanded")),
                                 "w 300, skip");

        return panel;
    }

    /**
     * Registers the component with the checkbox and returns it so it can be added inline.
     */
    private JComponent trackDependent(JComponent component) {
        dependentComponents.add(component);
        return component;
    }

    /**
     * Calls super.getFilterModel directly; calling the overridden getFilterModel here would loop
     * back into this method.
     */
    protected ThreadTreeView getCallTreeView() {
        return (ThreadTreeView)super.getFilterModel();
    }

    /**
     * TIME and SIZE get specific wording, and any other unit falls back to "value".
     */
    private String getMetricName() {
        switch (getCallTreeView().getValueUnit()) {
            case TIME: return "total time";
            case SIZE: return "total allocated memory";
            default: return "value";
        }
    }

    @Override
    protected FilterModel getFilterModel() {
        return getCallTreeView();
    }

    @Override
    protected JComponent buildContent() {
        return createPanel();
    }
}
