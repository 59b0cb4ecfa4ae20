/*
 * Shared base for comparison tree settings dialogs. It owns the node description check boxes, a
 * DifferencePanel labeled by the subclass's measure, and a common-stacks-only check box, and
 * copies them to and from the ComparisonTree that getModel returns. Subclasses supply the title
 * and measure label, add their own rows through addSections, and chain their loadFromModel,
 * applyChanges and createButtons to these. A settingsChanged flag is cleared whenever the dialog
 * is shown and set by applyChanges, so callers can ask through isSettingsChanged whether an apply
 * touched the difference or common-stacks options.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.viewsettings.DifferencePanel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.ComparisonTree;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class ComparisonTreeSettingsBase extends ViewSettingsDialogBase {
    private JCheckBox percentageBarBox;
    private JCheckBox signatureBox;
    private JCheckBox fullyQualifiedBox;
    private DifferencePanel differencePanel;
    private JCheckBox commonStacksBox;
    /**
     * Only the difference panel and the common-stacks choice count toward this flag; the node
     * description boxes never set it.
     */
    private boolean settingsChanged;

    protected ComparisonTreeSettingsBase(SnapshotComparisonFrame frame) {
        super(frame);
        setResizable(false);
        buildDialog();
    }

    public abstract ComparisonTree getModel();

    protected abstract String getWindowTitle();

    protected abstract String getMeasureLabel();

    @Override
    public void setVisible(boolean visible) {
        // The flag is cleared only when showing, so the result of the last apply stays readable
        // after the dialog is hidden.
        if (visible)
            settingsChanged = false;
        super.setVisible(visible);
    }

    public boolean isSettingsChanged() {
        return settingsChanged;
    }

    @Override
    protected boolean applyChanges() {
        ComparisonTree dtc = getModel();
        // compare against the stored values before they are overwritten
        settingsChanged = differencePanel.hasChanged(dtc) ||
                commonStacksBox.isSelected() != dtc.isCommonStacksOnly();
        dtc.setPercentageBar(percentageBarBox.isSelected());
        dtc.setFullyQualified(fullyQualifiedBox.isSelected());
        dtc.setSignature(signatureBox.isSelected());
        differencePanel.save(dtc);
        dtc.setCommonStacksOnly(commonStacksBox.isSelected());
        return true;
    }

    @Override
    protected void loadFromModel() {
        ComparisonTree dtc = getModel();
        percentageBarBox.setSelected(dtc.isPercentageBar());
        fullyQualifiedBox.setSelected(dtc.isFullyQualified());
        signatureBox.setSelected(dtc.isSignature());
        differencePanel.load(dtc);
        commonStacksBox.setSelected(dtc.isCommonStacksOnly());
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        percentageBarBox = new JCheckBox("Show percentage bar");
        fullyQualifiedBox = new JCheckBox("Always show fully qualified names");
        signatureBox = new JCheckBox("Always show signature");
        // getMeasureLabel is an abstract call made during component creation, so a subclass must
        // return its label without depending on its own fields.
        differencePanel = new DifferencePanel(getMeasureLabel());
        commonStacksBox = new JCheckBox("Only show call stacks that appear in both snapshots");
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();

        setTitle(getWindowTitle());
        JPanel panel = getSinglePanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The hook runs before the node panel, so subclass rows appear at the top; it must advance
        // c.gridy past each row it fills.
        addSections(panel, c);

        panel.add(createNodePanel(), c);
        c.gridy++;
        panel.add(differencePanel, c);
        c.gridy++;
        // The check box goes inside the difference panel rather than into its own grid row.
        differencePanel.add(commonStacksBox);
        c.gridy++;

        // The empty filler takes all spare height, keeping the sections packed at the top.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), c);
    }

    protected void addSections(JPanel panel, GridBagConstraints c) {

    }

    private JPanel createNodePanel() {
        JPanel panel = createBoxPanel("Node Description", 1);
        panel.add(percentageBarBox);
        panel.add(fullyQualifiedBox);
        panel.add(signatureBox);
        return panel;
    }

    @Override
    public ViewBase onShown() {
        return getModel();
    }
}
