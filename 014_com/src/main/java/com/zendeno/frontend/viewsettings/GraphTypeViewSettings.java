/*
 * Settings dialog for the graph view. It adds a preferred graph type selector below the
 * FilterModel controls. The time-axis options come from the graph view settings, and the graph
 * type is read from and written to the separate GraphTypeSettings that createTimeAxisPanel
 * returns.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.GraphType;

import javax.swing.JPanel;

public class GraphTypeViewSettings extends FilterModel<SessionFrame> {
  private RadioButtonGroup<GraphType> graphTypeSelector;

  public GraphTypeViewSettings(SessionFrame frame) {
    super(frame);
    setupDialog();
  }

  protected TimeBasedViewSettings getSessionSettings() {
    return getOwner2().getSessionConf().getGraphViewSettings();
  }

  protected GraphTypeSettings createTimeAxisPanel() {
    return getOwner2().getSessionConf().getGraphTypeSettings();
  }

  protected void loadFromConfig() {
    // Loads the inherited options first, then the graph type.
    super.loadFromConfig();
    graphTypeSelector.setSelectedValue(createTimeAxisPanel().getGraphType());
  }

  protected boolean saveToConfig() {
    // The graph type is stored before the inherited save runs. The inherited result decides
    // whether saving succeeded.
    createTimeAxisPanel().setGraphType(graphTypeSelector.getSelectedValue());
    return super.saveToConfig();
  }

  protected void createButtons() {
    super.createButtons();
    graphTypeSelector = new RadioButtonGroup<GraphType>(GraphType.values());
  }

  protected void addControls(JPanel panel) {
    super.addControls(panel);
    // Added through addControls, so this panel sits after the grid-line panel.
    panel.add(createHorizontalPanel("Preferred Graph Type", graphTypeSelector));
  }
}
