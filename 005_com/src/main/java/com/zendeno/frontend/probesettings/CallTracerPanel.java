/*
 * Edits a StartCallTracer action: the call trace cap and the record-filtered flag through a
 * CallTraceView, and the reset-data flag through a check box. initRenderer creates both widgets
 * and createContent lays them out above a warning label. ensureBuilt loads the action's three
 * values into them and updateColors writes them back, pairing each getter with its setter.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.CallTraceView;
import com.zendeno.probe.action.StartCallTracer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTracerPanel extends ActionPanel {

    private CallTraceView callTracerPanel;
    private JCheckBox resetTracesBox;

    public CallTracerPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        StartCallTracer settings = getSettings();
        callTracerPanel.setCap(settings.getCap());
        callTracerPanel.setRecordFiltered(settings.getRecordFiltered());
        resetTracesBox.setSelected(settings.getResetData());
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        StartCallTracer settings = getSettings();
        // Each setter mirrors one loader in ensureBuilt, so a field added to only one of the two
        // methods would either never be shown or never be saved.
        settings.setCap(callTracerPanel.getCap());
        settings.setRecordFiltered(callTracerPanel.getRecordFiltered());
        settings.setResetData(resetTracesBox.isSelected());
    }

    private StartCallTracer getSettings() {
        return (StartCallTracer)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        callTracerPanel = new CallTraceView(this);
        resetTracesBox = new JCheckBox(FrontendMessages.getMessage("reset.recorded.call.traces.checkbox"));
    }

    @Override
    public void dispose() {
        super.dispose();
        callTracerPanel.dispose();
    }

    @Override
    protected JComponent createContent() {
        // The row gaps put no space between the call trace view and the check box, and a paragraph
        // gap before the warning.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[]para[]"));
        prepareComponent(panel);
        panel.add(callTracerPanel, "growx");
        panel.add(prepareComponent(resetTracesBox));
        // The warning is a bold localized prefix followed by localized HTML text; the English
        // sentence is passed to getHtml together with the message key.
        panel.add(prepareComponent(new HtmlLabel(
                SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("warning.label")) + " " + FrontendMessages.getHtml(
                        "trigger.call.tracer.warning",
                        "Call tracing can generate a large number of traces in a very short time. "
                                + "You should add a \"Stop call tracer\" action that is executed after a reasonably short time span."))),
                "growx");
        return panel;
    }
}
