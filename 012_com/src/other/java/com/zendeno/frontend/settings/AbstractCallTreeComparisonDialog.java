/*
 * Shared settings dialog for comparing two call trees. It offers node description checkboxes, a
 * difference options panel and a checkbox limiting the tree to call stacks found in both
 * snapshots, all bound to the TreeComparisonSettings returned by the subclass. Subclasses add rows
 * through addExtraControls and extend populateFields and applyFields. Each apply also records
 * whether the difference options or the common-stacks flag changed, and a caller can read that
 * through isChanged after the dialog closes.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.comparison.ComparisonWindow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class AbstractCallTreeComparisonDialog extends LegendModel<ComparisonWindow>
{
    private JCheckBox showPercentageBarCheckBox;
    private JCheckBox signatureCheckBox;
    private JCheckBox fullNameCheckBox;
    private TitledOptionPanel differenceOptionsPanel;
    private JCheckBox commonStacksCheckBox;

    /**
     * Signals whether the difference options or the common stacks option were changed on the last apply.
     */
    private boolean changed;

    protected AbstractCallTreeComparisonDialog(ComparisonWindow owner)
    {
        // Subclass field initializers run only after this constructor returns, including its
        // buildDialog call; a subclass field given an initializer would overwrite anything
        // assigned to it during that call.
        super(owner);
        setUseTabs(false);
        buildDialog();
    }

    public abstract TreeComparisonSettings getComparisonSettings();

    protected abstract String getWindowTitle();

    protected abstract String getDifferenceTitle();

    public void setVisible(boolean visible)
    {
        // Reset on each opening, so isChanged reflects only applies made during this showing and
        // stays false if none happens.
        if (visible)
            changed = false;
        super.setVisible(visible);
    }

    /**
     * Returns whether the difference options or the common stacks option were changed on the last apply.
     */
    public boolean isChanged()
    {
        return changed;
    }

    protected boolean applyFields()
    {
        TreeComparisonSettings settings = getComparisonSettings();
        // Computed before any setter runs because it compares against the stored values; after
        // saving, both sides would match and changed would always be false. Example: the stored
        // showCommonOnly is false and the box is ticked, so changed is true even when the
        // difference options match.
        changed = differenceOptionsPanel.isChanged(settings)
            || commonStacksCheckBox.isSelected() != settings.isShowCommonOnly();

        settings.setShowPercentageBar(showPercentageBarCheckBox.isSelected());
        settings.setAlwaysShowFQN(fullNameCheckBox.isSelected());
        settings.setAlwaysShowSignature(signatureCheckBox.isSelected());
        differenceOptionsPanel.saveSettings(settings);

        settings.setShowCommonOnly(commonStacksCheckBox.isSelected());

        return true;
    }

    protected void populateFields()
    {
        TreeComparisonSettings settings = getComparisonSettings();
        showPercentageBarCheckBox.setSelected(settings.isShowPercentageBar());
        fullNameCheckBox.setSelected(settings.isAlwaysShowFQN());
        signatureCheckBox.setSelected(settings.isAlwaysShowSignature());
        differenceOptionsPanel.loadSettings(settings);
        commonStacksCheckBox.setSelected(settings.isShowCommonOnly());
    }

    protected void createButtons()
    {
        super.createButtons();

        showPercentageBarCheckBox = new JCheckBox("Show percentage bar");
        fullNameCheckBox = new JCheckBox("Always show fully qualified names");
        signatureCheckBox = new JCheckBox("Always show signature");
        differenceOptionsPanel = new TitledOptionPanel(getDifferenceTitle());
        commonStacksCheckBox = new JCheckBox("Only show call stacks that appear in both snapshots");
    }

    protected void layoutDialog()
    {
        super.layoutDialog();

        setTitle(getWindowTitle());

        JPanel panel = getPlainPanel();

        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        addExtraControls(panel, constraints);

        panel.add(createNodeDescriptionPanel(), constraints);

        constraints.gridy++;
        panel.add(differenceOptionsPanel, constraints);

        constraints.gridy++;
        // The common-stacks checkbox goes inside the difference options panel, below its own
        // controls, instead of into a row of its own.
        differenceOptionsPanel.add(commonStacksCheckBox);

        constraints.gridy++;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // The empty filler takes all spare height, so the rows stay at the top.
        panel.add(new JPanel(), constraints);
    }

    /**
     * Can be overridden to add new panels in front of the node descriptions panel. The default
     * implementation does nothing.
     *
     * @param panel the plain panel to add the new panels to
     * @param c the constraints for layouting the new panels
     */
    protected void addExtraControls(JPanel panel, GridBagConstraints c)
    {
    }

    private JPanel createNodeDescriptionPanel()
    {
        JPanel panel = createBoxPanel("Node Description");
        panel.add(showPercentageBarCheckBox);
        panel.add(fullNameCheckBox);
        panel.add(signatureCheckBox);

        return panel;
    }

    public ConfigNode getSettingsObject()
    {
        return getComparisonSettings();
    }
}
