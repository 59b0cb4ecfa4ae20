/*
 * Completes the call-tree comparison dialog for allocations with a cumulate checkbox and a size
 * scale group, both inserted above the percentage bar through addExtraOptions. Every getter
 * returns the allocation tree comparison settings from the ProfilerConfig singleton. The subclass
 * fields and the superclass options therefore land in one AllocationCalltreeSettings object.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.AllocationCalltreeSettings;
import com.zendeno.view.config.difference.CallTreeBaseSettings;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationTreeComparisonSettings extends TreeComparisonSettings {

    private JCheckBox cumulateCheckBox;
    private RadioButtonGroup<SizeUnit> sizeScale;

    public AllocationTreeComparisonSettings(AnalysisHost owner) {
        super(owner);
    }

    @Override
    protected String getTitle2() {
        return "Allocation Tree Comparison View Settings";
    }

    @Override
    protected String getCallStacksTitle() {
      return "Size Differences";
    }

    @Override
    protected boolean saveToConfig() {
        // Writes the cumulate flag and size scale first; the returned value is the superclass
        // result, which the superclass as written always sets to true.
        AllocationCalltreeSettings treeSettings = getTreeSettings();
        treeSettings.setCumulate(cumulateCheckBox.isSelected());
        treeSettings.setSizeScale(sizeScale.getSelectedItem());
        return super.saveToConfig();
    }

    @Override
    protected void loadFromConfig() {
        AllocationCalltreeSettings treeSettings = getTreeSettings();
        cumulateCheckBox.setSelected(treeSettings.getCumulate());
        sizeScale.setSelectedItem(getTreeSettings().getSizeScale());
        // Loads this class's widgets first, then hands over to the superclass for the percentage
        // bar and the call stacks.
        super.loadFromConfig();
    }

  public AllocationCalltreeSettings getTreeSettings() {
    return ProfilerConfig.getInstance().getOptions().getAllocationTreeComparisonSettings();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    cumulateCheckBox = new JCheckBox("Cumulate allocations");
    sizeScale = new RadioButtonGroup<SizeUnit>(SizeUnit.values());
  }

	@Override
	protected void addExtraOptions(JPanel panel) {
    // The view mode panel comes first, then the size scale, both ahead of the superclass's
    // percentage bar.
    panel.add(createViewModePanel());
    panel.add(createHorizontalPanel("Size Scale", sizeScale));
	}

  private JPanel createViewModePanel() {
    JPanel panel = createOptionsPanel("View Mode");
    panel.add(cumulateCheckBox);
    return panel;
  }

  @Override
  public CallTreeBaseSettings getCallTreeSettings() {
    return getTreeSettings();
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getTreeSettings();
  }
}
