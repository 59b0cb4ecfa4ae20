/*
 * Edits objects comparison view settings taken from the ProfilerConfig singleton rather than from
 * a session. The dialog holds a size scale group, a measure selector and a differences panel for
 * the primary measure. loadFromConfig and saveToConfig fetch the settings once per call and pass
 * that single object to every widget.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.viewsettings.DifferenceOptionsPanel;
import com.zendeno.frontend.settings.viewsettings.MeasureSelectionPanel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.ObjectsComparisonViewSettings;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JPanel;

public class ObjectsComparisonSettings extends NoticeComponent<AnalysisHost> {

  private RadioButtonGroup<SizeUnit> sizeScale;
  private MeasureSelectionPanel measureSelector;
  private DifferenceOptionsPanel differencesPanel;

  public ObjectsComparisonSettings(AnalysisHost owner) {
    super(owner);
    setTabbed(false);
    initialize();
  }

  /**
   * Looked up on every call, so load and save always use the object currently held in the global
   * options.
   */
  public ObjectsComparisonViewSettings getSettings2() {
    return ProfilerConfig.getInstance().getOptions().getObjectsComparisonSettings();
  }

  @Override
  protected void loadFromConfig() {
    ObjectsComparisonViewSettings settings = getSettings2();
    sizeScale.setSelectedItem(settings.getSizeScale());
    differencesPanel.loadSettings(settings);
    measureSelector.loadSettings(settings);
  }

  @Override
  protected boolean saveToConfig() {
    ObjectsComparisonViewSettings settings = getSettings2();
    settings.setSizeScale(sizeScale.getSelectedItem());
    differencesPanel.saveSettings(settings);
    measureSelector.saveSettings(settings);
    // Always reports success; none of the three widgets is validated here.
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    sizeScale = new RadioButtonGroup<SizeUnit>(SizeUnit.values());
    // The second argument is "classes", where the hot-spot dialogs pass "hot spots" and the tree
    // dialogs pass "call stacks".
    differencesPanel = new DifferenceOptionsPanel("Differences of Primary Measure", "classes");
    measureSelector = new MeasureSelectionPanel();
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    setTitle("Objects Comparison View Settings");
    JPanel panel = getMainPanel();
    // Panels stack in add order: size scale, measure selector, then differences.
    panel.add(createHorizontalPanel("Size Scale", sizeScale));
    panel.add(measureSelector);
    panel.add(differencesPanel);
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getSettings2();
  }
}
