/*
 * Edits a call tracer action: a recorded-traces panel holds the recording and filter settings, and
 * a checkbox holds the reset-traces flag. init creates both widgets, createPanel lays them out
 * above a bold-prefixed warning label, and load and save copy the values between the action and
 * the widgets. Because load, save and createPanel all use the widgets that init creates, init has
 * to run before them. dispose also releases the nested traces panel.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.backend.triggers.actions.CallTracerAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.recording.RecordedTracesPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"ALL"})
public class CallTracerPanel extends ActionEditor {
    // Nested editor that is constructed with this panel as its owner and is disposed together with
    // this editor.
    private RecordedTracesPanel recordedTracesPanel;
    private JCheckBox resetTracesBox;

    public CallTracerPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void load() {
        super.load();
        CallTracerAction model = getModel();
        // Recording and filter settings both go through the nested panel, so it has to be created
        // in init before load runs.
        recordedTracesPanel.setRecordingSettings(model.getRecordingSettings());
        recordedTracesPanel.setFilterSettings(model.getFilterSettings());
        resetTracesBox.setSelected(model.isResetTraces());
    }

    @Override
    protected void save() {
        super.save();
        CallTracerAction model = getModel();
        model.setRecordingSettings(recordedTracesPanel.getRecordingSettings());
        model.setFilterSettings(recordedTracesPanel.getFilterSettings());
        model.setResetTraces(resetTracesBox.isSelected());
    }

    private CallTracerAction getModel() {
        return (CallTracerAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        recordedTracesPanel = new RecordedTracesPanel(this);
        resetTracesBox = new JCheckBox(FrontendMessages.getMessage("reset.recorded.call.traces.checkbox"));
    }

    @Override
    public void dispose() {
        super.dispose();
        // The nested traces panel is created by this editor in init, so it is released here as
        // well as the base editor.
        recordedTracesPanel.dispose();
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[]para[]"));
        registerComponent(p);

        p.add(recordedTracesPanel, "growx");
        // The reset checkbox is registered at layout time here, whereas the traces panel is only
        // added, not registered.
        p.add(registerComponent(resetTracesBox));

        // getText receives the English warning sentence as the default text for its key, and the
        // prefix is made bold as HTML by SwingLafUtils.
        p.add(registerComponent(
            new MultiLineLabel(
                SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("warning.label")) + " " +
                    FrontendMessages.getText("trigger.call.tracer.warning", "Call tracing can generate a large number of traces in a very short time. You should add a \"Stop call tracer\" action that is executed after a reasonably short time span.")
            )), "growx"
        );

        return p;
    }
}
