/*
 * Configures a StartCallTracerAction. A TraceFilterPanel supplies the capacity and the
 * record-filtered flag, and a checkbox decides whether earlier traces are reset. update pushes the
 * action's values into these widgets after super.update(). reset calls super.reset() first and
 * then writes the widget values back into the action.
 */
package com.zendeno.frontend.probes.settings;

import com.welneria.framework.gui.HtmlPane;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.frontend.settings.calltracer.TraceFilterPanel;
import com.zendeno.action.StartCallTracerAction;

public class CallTracerPanel extends TriggerPanel {
    private TraceFilterPanel traceRange;
    private JCheckBox resetCheck;

    public CallTracerPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    protected void update() {
        super.update();
        StartCallTracerAction settings = getSettings();
        traceRange.setCapacity(settings.getCapacity());
        traceRange.setRecordFiltered(settings.isRecordFiltered());
        resetCheck.setSelected(settings.isResetData());
    }

    @Override
    public void reset() {
        super.reset();
        StartCallTracerAction settings = getSettings();
        settings.setCapacity(traceRange.getCapacity());
        settings.setRecordFiltered(traceRange.isRecordFiltered());
        settings.setResetData(resetCheck.isSelected());
    }

    private StartCallTracerAction getSettings() {
        // Throws ClassCastException if the panel's item is not a StartCallTracerAction.
        return (StartCallTracerAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        traceRange = new TraceFilterPanel(this, true);
        resetCheck = new JCheckBox("Reset previously recorded call traces");
    }

    @Override
    protected JComponent createBody() {
        // One growing column with each child on its own row: the trace range, then the reset
        // checkbox with no gap above it, then a paragraph gap before the warning text.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[]para[]"));
        styleComponent(result);

        result.add(traceRange, "growx");
        result.add(styleComponent(resetCheck));

        HtmlPane warningPane = new HtmlPane("<html><b>Warning:</b> Call tracing can generate a large number of traces in a very short time. You should add a \"Stop call tracer\" action that is executed after a reasonably short time span.");
        result.add(styleComponent(warningPane), "growx");
        return result;
    }
}
