/*
 * Extends the expansion options panel with an optional threshold. A checkbox turns it on, and a
 * spinner with a per-mille suffix sets its value. createPanel builds both controls before adding
 * the threshold section and records every component that depends on the checkbox; the checkbox
 * listener then enables or disables them together. createDepthPanel reads the result, and the info
 * text under the spinner depends on the owner's value type.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.ExpansionOptionsPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ExpansionThresholdPanel extends ExpansionOptionsPanel {

    private static final int DEFAULT_THRESHOLD = 5;

    private JCheckBox checkBox;
    private JSpinner spinner;

    /**
     * Filled by register while the threshold section is built. The checkbox itself is not in this
     * set, so it stays usable.
     */
    private Set<JComponent> dependentComponents;

    public ExpansionThresholdPanel(CallTreeContext model) {
        super(model);
    }

    /**
     * Returns the spinner value, read through commitAndGetValue, when the checkbox is selected,
     * and 0 otherwise; a selected box with the default gives 5. createPanel must have run first.
     */
    public int createDepthPanel() {
        return checkBox.isSelected() ? (Integer) SwingUtils.commitAndGetValue(spinner) : 0;
    }

    private void updateComponentsEnabled() {
        boolean enabled = checkBox.isSelected();
        for (JComponent component : dependentComponents)
            component.setEnabled(enabled);
    }

    @Override
    protected JPanel createPanel() {
        // Reset on each call, so only the components of the latest panel are toggled.
        dependentComponents = new HashSet<>();

        // Starts selected, which matches the enabled default of the dependent components.
        checkBox = new JCheckBox(CommonMessages.getString("use.expansion.threshold.checkbox"), true);
        checkBox.addActionListener(e -> updateComponentsEnabled());

        // Created before super.createPanel and before createThresholdPanel, which adds it.
        spinner = createDepthSpinner(4, 1, 1000, DEFAULT_THRESHOLD);

        JPanel mainPanel = super.createPanel();
        mainPanel.add(createThresholdPanel());
        return mainPanel;
    }

    private JPanel createThresholdPanel() {
        JPanel thresholdPanel = SwingUtils.createTitledPanel(CommonMessages.getString("expansion.detail.title"));
        thresholdPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
        thresholdPanel.add(checkBox, "spanx");
        thresholdPanel.add(register(new JLabel(Messages2.getString("threshold.label"))), "gapleft " + ThemeColors.INDENT);
        thresholdPanel.add(register(spinner), "split");
        thresholdPanel.add(register(new JLabel(CommonMessages.getString("per.mille.suffix"))), "gapleft unrel, wrap");
        thresholdPanel.add(register(new MessageLabel(getInfoText())), "w 300, skip");

        return thresholdPanel;
    }

    private JComponent register(JComponent component) {
        dependentComponents.add(component);
        return component;
    }

    /**
     * Calls super.getOwner because the getOwner override below delegates to this method; calling
     * the override here would recurse without end.
     */
    protected CallTreeContext getModel() {
        return ((CallTreeContext)super.getOwner());
    }

    private String getInfoText() {
        // TIME and SIZE get specific text; every other value type gets the general text.
        switch (getModel().getValueType()) {
            case TIME:
                return CommonMessages.getString("threshold.expand.time.info.label");
            case SIZE:
                return CommonMessages.getString("threshold.expand.size.info.label");
        }
        return CommonMessages.getString("threshold.expand.info.label");
    }

    @Override
    protected AbstractCallTreeView getOwner() {
        return getModel();
    }

    @Override
    protected JComponent createContent() {
        // Builds a new panel, with new components, on each call.
        return createPanel();
    }

}
