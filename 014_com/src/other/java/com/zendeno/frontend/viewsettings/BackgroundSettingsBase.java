/*
 * Extends FilterModel with a row-background radio group. Subclasses return one
 * BackgroundViewSettings from createTimeAxisPanel, and that object also serves as the time-based
 * settings. Loading and saving handle the background together with the inherited options.
 * Subclasses call setupDialog themselves.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.RowBackground;

import javax.swing.JPanel;

public abstract class BackgroundSettingsBase extends FilterModel<SessionFrame> {

  private RadioButtonGroup<RowBackground> backgroundSelector;

  protected BackgroundSettingsBase(SessionFrame frame) {
    super(frame);
  }

  protected abstract BackgroundViewSettings createTimeAxisPanel();

  protected void loadFromConfig() {
    super.loadFromConfig();
    // Loaded after the inherited options.
    BackgroundViewSettings panel = createTimeAxisPanel();
    backgroundSelector.setSelectedValue(panel.getBackground());
  }

  protected boolean saveToConfig() {
    // Written before the inherited save, whose result is returned.
    createTimeAxisPanel().setBackground(backgroundSelector.getSelectedValue());
    return super.saveToConfig();
  }

  protected void createButtons() {
    super.createButtons();
    backgroundSelector = new RadioButtonGroup<RowBackground>(RowBackground.values());
  }

  protected void addControls(JPanel panel) {
    // Appears after the inherited grid-line panel.
    panel.add(createHorizontalPanel("Background", backgroundSelector));
  }

  protected TimeBasedViewSettings getSessionSettings() {
    return createTimeAxisPanel();
  }
}
