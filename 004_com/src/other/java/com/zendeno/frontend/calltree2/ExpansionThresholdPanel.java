/*
 * Expansion settings panel that adds a threshold section: a checkbox, a spinner with a per mille
 * suffix and an info text chosen by the owner's sort mode. Components registered with addDependent
 * are enabled or disabled with the checkbox. getThreshold yields the spinner value while the
 * checkbox is ticked and 0 otherwise. Each override extends the base hook through super first, and
 * createContent returns the built panel.
 */
package com.zendeno.frontend.calltree2;

import static com.zendeno.frontend.FrontendMessages.message;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.components.tree.treetable.ExpansionSettingsOwner;
import com.zendeno.frontend.tree.legend.ExpansionSettingsPanelBase;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ExpansionThresholdPanel extends ExpansionSettingsPanelBase
{
    private static final int DEFAULT_THRESHOLD = 5;
    private JCheckBox useThresholdCheckBox;
    private JSpinner thresholdSpinner;
    private Set<JComponent> dependentComponents;

    public ExpansionThresholdPanel(CallTreeView owner)
    {
        super(owner);
    }

    public int getThreshold()
    {
        // For example, a spinner showing 20 gives 20 when ticked and 0 when unticked.
        return (useThresholdCheckBox.isSelected()) ? (Integer) GuiUtils.commitSpinner(thresholdSpinner) : 0;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The set must exist before createThresholdPanel fills it through addDependent.
        dependentComponents = new HashSet<JComponent>();
        // Starts ticked, matching the dependents' default enabled state; they are updated only on
        // checkbox action events.
        useThresholdCheckBox = new JCheckBox(message("use.expansion.threshold.checkbox"), true);
        thresholdSpinner = createSpinner(4, 1, 1000, DEFAULT_THRESHOLD);
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        useThresholdCheckBox.addActionListener(e -> updateDependentComponents());
    }

    private void updateDependentComponents()
    {
        boolean selected = useThresholdCheckBox.isSelected();
        for (JComponent c : dependentComponents) {
            c.setEnabled(selected);
        }
    }

    @Override
    protected JPanel buildPanel()
    {
        JPanel panel = super.buildPanel();
        panel.add(createThresholdPanel());
        return panel;
    }

    private JPanel createThresholdPanel()
    {
        JPanel panel = GuiUtils.createPanel(message("expansion.detail.title"));
        panel.setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
        // Dependents are the threshold label, spinner, suffix and info text; the checkbox itself
        // stays enabled.
        panel.add(useThresholdCheckBox, "spanx");
        panel.add(addDependent(new JLabel(message("threshold.label"))), "gapleft " + labelGap);
        panel.add(addDependent(thresholdSpinner), "split");
        panel.add(addDependent(new JLabel(message("per.mille.suffix"))), "gapleft unrel, wrap");
        // skip puts the info text in the second column under the spinner, 300 wide.
        panel.add(addDependent(new MultiLineLabel(getInfoText())), "w 300, skip");
        return panel;
    }

    private JComponent addDependent(JComponent component)
    {
        dependentComponents.add(component);
        return component;
    }

    /**
     * The base owner is cast to CallTreeView.
     */
    protected CallTreeView getAnalysis()
    {
        return (CallTreeView) super.getOwner();
    }

    private String getInfoText()
    {
        // TIME and SIZE have their own texts; every other sort mode uses the generic one.
        switch (getAnalysis().getSortMode()) {
            case TIME:
                return message("threshold.expand.time.info.label");
            case SIZE:
                return message("threshold.expand.size.info.label");
            default:
                return message("threshold.expand.info.label");
        }
    }

    @Override
    protected ExpansionSettingsOwner getOwner()
    {
        return getAnalysis();
    }

    @Override
    protected JComponent createContent()
    {
        return buildPanel();
    }
}
