/*
 * Dialog for the call tracer view that writes to two separate objects. Trace recording mode and
 * limit go to the session configuration from the frontend. Time display mode, show signature and
 * show class names go to the CallTracerSettings from the session's complexity methods view. Only
 * the latter is returned as settings model. Three sections are laid out in order: trace recording,
 * time display and method display. apply always reports success.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.config.SessionConfiguration;
import com.zendeno.view.settings.CallTracerSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.display.units.TimeDisplayMode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CallTracerSettingsPanel extends ViewSettingsDialog<FrontendContext> {
  /**
   * Component name of the trace recording panel, so it can be found by name.
   */
  public static final String TRACE_RECORDING_PANEL_NAME = "traceRecordingPanel";

  private CallTraceView traceRecordingView;
  private EnumRadioButtonGroup<TimeDisplayMode> timeDisplayCombo;
  private JCheckBox showSignatureCheckBox;
  private JCheckBox showClassNamesCheckBox;

  public CallTracerSettingsPanel(FrontendContext frontend) {
    super(frontend);
    setShowHeader(false);
    initialize();
  }

  public CallTracerSettings getCallTracerSettings() {
    return getSession().getComplexityMethodsView();
  }

  @Override
  protected void loadSettings() {
    CallTracerSettings cts = getCallTracerSettings();
    SessionConfiguration sessionConf = getFrontend().getSessionConf();
    // Mode and limit come from the session configuration, not from the view settings.
    traceRecordingView.setRecordingMode(sessionConf.getTraceRecordingMode());
    traceRecordingView.setRecordingLimit(sessionConf.getTraceRecordingLimit());
    timeDisplayCombo.setSelectedItem(cts.getTimeDisplay());
    showSignatureCheckBox.setSelected(cts.isShowSignature());
    showClassNamesCheckBox.setSelected(cts.isShowClassNamesForMethods());
  }

  @Override
  protected boolean applySettings() {
    CallTracerSettings cts = getCallTracerSettings();
    SessionConfiguration sessionConf = getFrontend().getSessionConf();
    // These go to the session configuration and are not part of the object returned by
    // getSettingsModel.
    sessionConf.setTraceRecordingMode(traceRecordingView.getRecordingMode());
    sessionConf.setTraceRecordingLimit(traceRecordingView.getRecordingLimit());
    cts.setTimeDisplay(timeDisplayCombo.getSelectedItem());
    cts.setShowSignature(showSignatureCheckBox.isSelected());
    cts.setShowClassNamesForMethods(showClassNamesCheckBox.isSelected());
    // Always succeeds.
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    timeDisplayCombo = new EnumRadioButtonGroup<TimeDisplayMode>(TimeDisplayMode.values());
    showSignatureCheckBox = new JCheckBox(FrontendMessages.getMessage("show.signature.checkbox"));
    showClassNamesCheckBox = new JCheckBox(FrontendMessages.getMessage("show.class.names.in.method.nodes.checkbox"));
    traceRecordingView = new CallTraceView(null);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("call.tracer.view.settings.title"));
    JPanel contentPanel = getContentPanel();
    contentPanel.add(createTraceRecordingPanel());
    contentPanel.add(createTimeDisplayPanel());
    contentPanel.add(createMethodDisplayPanel());
  }

  private JPanel createTraceRecordingPanel() {
    JPanel traceRecordingPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("trace.recording.title"));
    traceRecordingPanel.setLayout(new BorderLayout());
    // Placed in the BorderLayout centre so the recording view fills the titled panel.
    traceRecordingPanel.add(traceRecordingView, BorderLayout.CENTER);
    traceRecordingPanel.setName(TRACE_RECORDING_PANEL_NAME);
    return traceRecordingPanel;
  }

  private JPanel createTimeDisplayPanel() {
    return PanelFactory.createGroupPanel(FrontendMessages.getMessage("time.display.title"), timeDisplayCombo);
  }

  private JPanel createMethodDisplayPanel() {
    // A single section holds both method display check boxes.
    JPanel panel = createSectionPanel(FrontendMessages.getMessage("method.display.title"));
    panel.add(showSignatureCheckBox);
    panel.add(showClassNamesCheckBox);
    return panel;
  }

  @Override
  public ViewSettings getSettingsModel() {
    return getCallTracerSettings();
  }
}
