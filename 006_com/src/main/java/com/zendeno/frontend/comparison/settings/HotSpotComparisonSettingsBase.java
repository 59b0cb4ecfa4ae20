/*
 * Shared base for hot spot comparison settings dialogs. It holds a signature check box and a
 * DifferencePanel labeled by the subclass's measure, and copies both to and from the
 * HotSpotComparison from getModel. The subclass supplies the title, the measure label and the
 * scale panel, which layoutContent places in the first row above the node description and
 * difference sections. Unlike the tree base, it keeps no changed flag, and applyChanges returns
 * true unconditionally.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.viewsettings.DifferencePanel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class HotSpotComparisonSettingsBase extends ViewSettingsDialogBase {
    private JCheckBox signatureBox;
    private DifferencePanel differencePanel;

    protected HotSpotComparisonSettingsBase(SnapshotComparisonFrame frame) {
        super(frame);
        setResizable(false);
        buildDialog();
    }

    public abstract HotSpotComparison getModel();

    protected abstract String getMeasureLabel();

    @Override
    protected void loadFromModel() {
        HotSpotComparison dtc = getModel();
        signatureBox.setSelected(dtc.isSignature());
        differencePanel.load(dtc);
    }

    @Override
    protected boolean applyChanges() {
        HotSpotComparison dtc = getModel();
        dtc.setSignature(signatureBox.isSelected());
        differencePanel.save(dtc);
        return true;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        signatureBox = new JCheckBox("Always show signature");
        differencePanel = new DifferencePanel(getMeasureLabel());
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

        // createScalePanel is called during layout, so the subclass's scale control must already
        // exist; subclasses create it in their createButtons override after calling this one.
        panel.add(createScalePanel(), c);
        c.gridy++;
        panel.add(createNodePanel(), c);
        c.gridy++;
        panel.add(differencePanel, c);
        c.gridy++;

        // The filler row absorbs spare height, so the three sections stay at the top.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), c);
    }

    protected abstract String getWindowTitle();

    protected abstract JPanel createScalePanel();

    private JPanel createNodePanel() {
        JPanel panel = createBoxPanel("Node Description", 1);
        panel.add(signatureBox);
        return panel;
    }

    @Override
    public ViewBase onShown() {
        return getModel();
    }
}
