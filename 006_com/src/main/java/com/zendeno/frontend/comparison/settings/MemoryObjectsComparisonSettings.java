/*
 * Settings dialog for the memory objects comparison, built directly on ViewSettingsDialogBase. It
 * has three controls: a memory-unit radio group, a MeasurePanel for the summary measures and a
 * DifferencePanel for the primary measure. All three are created in createButtons and stacked by
 * layoutContent as scale, summary, then primary. They are copied to and from the
 * MemoryObjectsComparison that getSettings fetches from the ConfigStore singleton's extra store,
 * which onShown also returns. No change flag is kept, and applyChanges reports success
 * unconditionally.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.viewsettings.DifferencePanel;
import com.zendeno.frontend.viewsettings.MeasurePanel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.MemoryObjectsComparison;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class MemoryObjectsComparisonSettings extends ViewSettingsDialogBase {
    private static final String SETTINGS_KEY = "zendeno.comparisons.memory.objects.settings";
    private RadioButtonGroup scaleModel;
    private MeasurePanel summaryPanel;
    private DifferencePanel primaryPanel;

    public MemoryObjectsComparisonSettings(SnapshotComparisonFrame frame) {
        super(frame);
        setResizable(false);
        buildDialog();
    }

    @Override
    public String getHelpKey() {
        return SETTINGS_KEY;
    }

    public MemoryObjectsComparison getSettings() {
        return ConfigStore.getInstance().getExtraStore().getComparisons();
    }

    @Override
    protected void loadFromModel() {
        // loadFromModel and applyChanges dereference the three controls, so neither may run before
        // createButtons has.
        MemoryObjectsComparison moc = getSettings();
        scaleModel.setSelectedValue(moc.getUnit());
        primaryPanel.load(moc);
        summaryPanel.loadSettings(moc);
    }

    @Override
    protected boolean applyChanges() {
        MemoryObjectsComparison moc = getSettings();
        // The cast holds because the group is built from MemoryUnit.values().
        moc.setUnit((MemoryUnit) scaleModel.getSelectedValue());
        primaryPanel.save(moc);
        summaryPanel.saveSettings(moc);
        return true;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        scaleModel = new RadioButtonGroup(MemoryUnit.values());
        primaryPanel = new DifferencePanel("Differences of Primary Measure");
        summaryPanel = new MeasurePanel();
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();

        setTitle("Objects Comparison View Settings");

        JPanel panel = getSinglePanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        panel.add(createSection("Size Scale", scaleModel), c);
        c.gridy++;
        panel.add(summaryPanel, c);
        c.gridy++;
        panel.add(primaryPanel, c);
        c.gridy++;

        // The filler takes all remaining height, so the three sections stay packed at the top.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), c);
    }

    @Override
    public ViewBase onShown() {
        return getSettings();
    }
}
