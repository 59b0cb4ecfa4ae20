/*
 * Edits a start-call-tracer action through a trace limit panel and a check box that resets earlier
 * traces. buildContent fills them from the StartCallTracer action, and applySelectionColors copies
 * them back. isSkinEnabled stacks them above a warning text. createRenderer must run first,
 * because the other methods use the widgets it creates.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.viewsettings.CallTracerLimitPanel;
import com.zendeno.trigger.action.StartCallTracer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartCallTracerPanel extends ActionPanel {
  private CallTracerLimitPanel traceFilterPanel;
  private JCheckBox resetTracesCheckBox;

  public StartCallTracerPanel(ActionListPanel listPanel) {
    super(listPanel);
  }

  protected void buildContent() {
    super.buildContent();
    StartCallTracer settings = getSettings();
    traceFilterPanel.setMaxTraces(settings.getCap());
    traceFilterPanel.setRecordUnprofiled(settings.isRecordFiltered());
    resetTracesCheckBox.setSelected(settings.isResetData());
  }

  protected void applySelectionColors() {
    super.applySelectionColors();
    StartCallTracer settings = getSettings();
    // The cap comes from the limit panel's isSkinEnabled value. The limit panel's
    // record-unprofiled flag is stored as the record-filtered setting.
    settings.setCap(traceFilterPanel.isSkinEnabled());
    settings.setRecordFiltered(traceFilterPanel.isRecordUnprofiled());
    settings.setResetData(resetTracesCheckBox.isSelected());
  }

  private StartCallTracer getSettings() {
    return (StartCallTracer) getAction();
  }

  protected void createRenderer() {
    super.createRenderer();
    traceFilterPanel = new CallTracerLimitPanel(this, true);
    // The check box is registered when it is laid out, not here.
    resetTracesCheckBox = new JCheckBox("Reset previously recorded call traces");
  }

  public void applyStyle() {
    super.applyStyle();
    // The nested limit panel is styled explicitly, together with this panel.
    traceFilterPanel.applyStyle();
  }

  protected JComponent isSkinEnabled() {
    // Uses one growing column. There is no gap between the first two rows and a paragraph gap
    // before the warning row.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[]para[]"));
    registerComponent(panel);
    panel.add(traceFilterPanel, "growx");
    panel.add(registerComponent(resetTracesCheckBox));
    panel.add(registerComponent(new HtmlTextPane("<html><b>Warning:</b> Call tracing can generate a large number of traces in a very short time. You should add a \"Stop call tracer\" action that is executed after a reasonably short time span.")),
	      "growx");
    return panel;
  }
}
