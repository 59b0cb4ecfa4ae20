/*
 * Abstract grid settings panel that adds a graph type radio group, offering every DifferentialMode
 * value, to the extra settings section. Subclasses supply the concrete settings through
 * getSettings15, and all settings accessors return that same object. onShow copies the stored
 * graph type into the group after the base has loaded its own state. shouldShow stores the
 * selection before returning the base's result.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.DifferentialMode;

import javax.swing.JPanel;

abstract public class GraphTypeSettingsPanel extends AbstractGridSettingsPanel<FrontendContext>
{
  private EnumRadioButtonGroup<DifferentialMode> graphTypeBox;

  @Override
  protected void onShow()
  {
    super.onShow();
    graphTypeBox.setSelected(getSettings15().getGraphType());
  }

  @Override
  protected boolean shouldShow()
  {
    // The selection is stored first, so a false result from the base still leaves the chosen graph
    // type in the settings.
    getSettings15().setGraphType(graphTypeBox.getSelected());
    return super.shouldShow();
  }


  @Override
  protected void createComponents()
  {
    super.createComponents();
    graphTypeBox = new EnumRadioButtonGroup<DifferentialMode>(DifferentialMode.values());
  }

  protected GraphTypeSettingsPanel(FrontendContext frontend)
  {
    super(frontend);
  }

  @Override
  protected void addExtraSettings(JPanel panel)
  {
    super.addExtraSettings(panel);
    panel.add(ComponentFactory.createSectionPanel(
        FrontendMessages.getMessage("graph.type.where.applicable.title"), graphTypeBox));
  }

  @Override public TimelineGridSettings createScaleToFitPanel()
  {
    return getSettings15();
  }

  @Override public TimelineViewSettings getSettings3()
  {
    return getSettings15();
  }

  @Override public ViewSettings getSettings()
  {
    return getSettings15();
  }

  public abstract GraphTypeSettings getSettings15();
}
