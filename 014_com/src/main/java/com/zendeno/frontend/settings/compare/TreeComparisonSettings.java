/*
 * Builds a non-tabbed settings dialog for a call-tree comparison view: a percentage-bar option and
 * a call-stack DifferenceOptionsPanel, placed below any extra options a subclass adds through
 * addExtraOptions. Subclasses provide the settings object and two titles. A save also records
 * whether the call-stack options were modified, readable through isShowPercentageBars.
 */
package com.zendeno.frontend.settings.compare;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.viewsettings.DifferenceOptionsPanel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.CallTreeBaseSettings;

import javax.swing.JPanel;

public abstract class TreeComparisonSettings extends NoticeComponent<AnalysisHost> {

  private PercentageBarOption percentageBarOption;
  private DifferenceOptionsPanel callStacksPanel;

  /**
   * Reset to false whenever the dialog is shown and set during saveToConfig, so it covers at most
   * the saves since the dialog was last opened.
   */
  private boolean showPercentageBars;


  protected TreeComparisonSettings(AnalysisHost owner) {
    super(owner);
    setTabbed(false);
    initialize();
  }

  public abstract CallTreeBaseSettings getCallTreeSettings();

  protected abstract String getTitle2();

  protected abstract String getCallStacksTitle();

  @Override
  public void setVisible(boolean b) {
    if (b) {
      showPercentageBars = false;
    }
    super.setVisible(b);
  }

  public boolean isShowPercentageBars() {
    return showPercentageBars;
  }

  @Override
  protected boolean saveToConfig() {
    CallTreeBaseSettings settings = getCallTreeSettings();
    percentageBarOption.saveSetting();
    // Checked before saveSettings writes the panel into the same settings object, so it compares
    // the panel with the values held before this save.
    showPercentageBars = callStacksPanel.isModified(settings);
    callStacksPanel.saveSettings(settings);
    return true;
  }

  @Override
  protected void loadFromConfig() {
    CallTreeBaseSettings settings = getCallTreeSettings();
    percentageBarOption.loadSetting();
    callStacksPanel.loadSettings(settings);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // A bound method reference: each get() calls getCallTreeSettings again, so the option uses
    // whatever object the subclass returns at that moment.
    percentageBarOption = new PercentageBarOption(this::getCallTreeSettings);
    callStacksPanel = new DifferenceOptionsPanel(getCallStacksTitle(), "call stacks");
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    setTitle(getTitle2());
    JPanel panel = getMainPanel();
    addExtraOptions(panel);
    panel.add(percentageBarOption);
    panel.add(callStacksPanel);
  }

  protected void addExtraOptions(JPanel panel) {
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getCallTreeSettings();
  }
}
