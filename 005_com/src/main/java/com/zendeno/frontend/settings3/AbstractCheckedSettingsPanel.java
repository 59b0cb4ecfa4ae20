/*
 * Adds one check box to the grid settings dialog that edits the logarithmic-values flag of a
 * LogarithmicViewSettings object supplied by the subclass. That same object is returned as grid
 * settings, timeline settings and settings model, so every inherited load and apply step reads and
 * writes one object. The box is created after the superclass components. It is shown in its own
 * titled section after the vertical gridline group, loaded after the superclass values and written
 * before the superclass apply runs.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.PanelFactory;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.FrontendContext;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class AbstractCheckedSettingsPanel extends AbstractGridSettingsPanel<FrontendContext> {

  /**
   * Null until createComponents runs; loadSettings and applySettings dereference it, so they
   * depend on components having been created first.
   */
  private JCheckBox checkBox;

  public AbstractCheckedSettingsPanel(FrontendContext frontend) {
    super(frontend);
  }

  protected abstract String getPanelTitle();

  protected abstract String getCheckBoxText();

  @Override
  public String getHelpText() {
    return null;
  }

  public abstract LogarithmicViewSettings getLogarithmicSettings();

  @Override
  protected String getViewName() {
    // An empty name makes the inherited title a single space followed by the localized settings
    // title.
    return "";
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    checkBox = new JCheckBox(getCheckBoxText());
  }

  @Override
  protected void addExtraSettings(JPanel contentPanel) {
    super.addExtraSettings(contentPanel);
    // Calling super first keeps the vertical gridline group and places this section after it.
    contentPanel.add(createCheckPanel());
  }

  private JPanel createCheckPanel() {
    JPanel panel = PanelFactory.createSectionPanel(getPanelTitle());
    panel.add(checkBox);
    return panel;
  }

  @Override
  protected void loadSettings() {
    super.loadSettings();
    LogarithmicViewSettings logarithmicSettings = getLogarithmicSettings();
    checkBox.setSelected(logarithmicSettings.isLogarithmicValues());
  }

  @Override
  protected boolean applySettings() {
    getLogarithmicSettings().setLogarithmicValues(checkBox.isSelected());
    // The flag is stored before delegating, and the superclass result decides what this method
    // returns.
    return super.applySettings();
  }

  @Override
  public TimelineGridSettings getGridSettings() {
    return getLogarithmicSettings();
  }

  @Override
  public TimelineViewSettings getTimelineSettings() {
    return getLogarithmicSettings();
  }

  @Override
  public ViewSettings getSettingsModel() {
    return getLogarithmicSettings();
  }
}
