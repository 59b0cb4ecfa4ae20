/*
 * Edits the options of a start-call-tracer action: the trace cap, whether filtered calls are
 * recorded, and whether earlier traces are reset. initCellRenderer creates the trace panel and
 * checkbox. build copies the action's values into them, commit copies them back, and
 * createExtraComponent lays them out with a warning label. initCellRenderer must therefore run
 * before the other three.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.DetailLabel;
import com.zendeno.action.StartCallTracerAction;
import com.zendeno.frontend.viewsettings.TraceRecordingPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTracerEditor extends ActionPanel {

  
  private TraceRecordingPanel traceFilterPanel;
  private JCheckBox resetCheckBox;

  public CallTracerEditor(ActionEditor editor) {
    super(editor);
  }
  
  @Override
  protected void build() {
    super.build();
    StartCallTracerAction st = getCallTracer();
    // The cap and the record-filtered flag both live in the shared trace panel; only the reset
    // flag has its own checkbox.
    traceFilterPanel.setMaxTraces(st.getCap());
    traceFilterPanel.setRecordFiltered(st.isRecordFiltered());
    resetCheckBox.setSelected(st.isResetData());
  }

  @Override
  public void commit() {
    super.commit();
    StartCallTracerAction st = getCallTracer();
    st.setCap(traceFilterPanel.getMaxTraces());
    st.setRecordFiltered(traceFilterPanel.isRecordFiltered());
    st.setResetData(resetCheckBox.isSelected());
  }

  private StartCallTracerAction getCallTracer() {
    return (StartCallTracerAction)getAction();
  }
  
  @Override
  protected void initCellRenderer(){
    super.initCellRenderer();
    traceFilterPanel = new TraceRecordingPanel(this, true);
    resetCheckBox = new JCheckBox("Reset previously recorded call traces");
  }

  @Override
  protected JComponent createExtraComponent() {
    // One growing column; a zero gap keeps the reset box right under the trace panel, and a
    // paragraph gap sets the warning apart.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[]para[]"));
    register(panel);
    panel.add(traceFilterPanel, "growx");
    panel.add(register(resetCheckBox));
    panel.add(register(new DetailLabel("<html><b>Warning:</b> Call tracing can generate a large number of traces in a very short time. You should add a \"Stop call tracer\" action that is executed after a reasonably short time span.")), "growx");
    return panel;
  }
}
