/*
 * Settings dialog for VM telemetry that adds a preferred graph type radio group to the generic
 * settings panel. The session's VM telemetry GraphTypeSettings object is the model behind every
 * getter. onShow lets the superclass load first and then selects the stored graph type. shouldShow
 * stores the selection and then returns the superclass result. The radio group is created in
 * createComponents and placed by addExtraSettings into the panel that the superclass passes in.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.config.views.options.GraphType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public class VmTelemetrySettings extends AbstractGenericSettingsPanel<FrontendContext> {
  private EnumRadioButtonGroup<GraphType> graphTypeSelector;

  public VmTelemetrySettings(FrontendContext f) {
    super(f);
    initDialog();
  }

  public GraphTypeSettings getVmTelemetryModel() {
    return getSession().getVmTelemetrySettings();
  }

  @Override
  protected String getTelemetryTitle() {
    return FrontendMessages.getMessage("vm.telemetry.title");
  }

  @Override
  protected void onShow() {
    super.onShow();
    graphTypeSelector.setSelectedValue(getVmTelemetryModel().getGraphType());
  }

  @Override
  protected boolean shouldShow() {
    // Written before the superclass check, so the model keeps the new graph type even when
    // super.shouldShow returns false.
    getVmTelemetryModel().setGraphType(graphTypeSelector.getSelectedValue());
    return super.shouldShow();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    graphTypeSelector = new EnumRadioButtonGroup<GraphType>(GraphType.values());
  }

  @Override
  protected void addExtraSettings(JPanel scaleToFitPanel) {
    super.addExtraSettings(scaleToFitPanel);
    scaleToFitPanel.add(ComponentFactory.createHorizontalFieldPanel(FrontendMessages.getMessage("preferred.graph.type.title"), graphTypeSelector));
  }

  @Override
  public TimelineGridSettings getGridSettings() {
    return getVmTelemetryModel();
  }

  @Override
  public TimelineViewSettings getTimelineSettings() {
    return getVmTelemetryModel();
  }

  @Override
  public ViewSettings getSettings() {
    return getVmTelemetryModel();
  }
}
