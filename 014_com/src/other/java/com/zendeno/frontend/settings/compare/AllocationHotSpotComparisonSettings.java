/*
 * Completes the hot-spot comparison dialog for allocations. It adds a size scale radio group,
 * titles the view and its differences panel, and points every getter at the allocation hot-spot
 * comparison settings from the ProfilerConfig singleton.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.AllocationHotspotsSettings;
import com.zendeno.view.config.difference.HotspotsBaseSettings;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JPanel;

public class AllocationHotSpotComparisonSettings extends HotSpotComparisonSettings {

  private RadioButtonGroup<SizeUnit> sizeScale;

  public AllocationHotSpotComparisonSettings(AnalysisHost owner) {
    super(owner);
  }

	public AllocationHotspotsSettings getAllocationSettings() {
		return ProfilerConfig.getInstance().getOptions().getAllocationHotspotComparisonSettings();
	}

	@Override
	protected String getDifferencesTitle() {
    return "Size Differences";
	}

	@Override
	protected String getViewTitle() {
    return "Allocation Hot Spot Comparison View Settings";
	}

  @Override
  protected void loadFromConfig() {
		// Superclass fields are loaded first and the scale last. Saving runs the other way round,
		// writing the scale and then the superclass fields, all into the same settings object.
		super.loadFromConfig();
    sizeScale.setSelectedItem(getAllocationSettings().getScale());
  }

  @Override
  protected boolean saveToConfig() {
    getAllocationSettings().setScale(sizeScale.getSelectedItem());
    return super.saveToConfig();
  }

  @Override
  protected void createComponents() {
		super.createComponents();
		sizeScale = new RadioButtonGroup<SizeUnit>(SizeUnit.values());
	}

	@Override
	protected JPanel createScalePanel() {
		// Uses sizeScale, so createComponents must have created the group before the layout is
		// built.
		return createHorizontalPanel("Size Scale", sizeScale);
	}

  @Override
  public HotspotsBaseSettings getHotspotsSettings() {
    return getAllocationSettings();
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getAllocationSettings();
  }
}
