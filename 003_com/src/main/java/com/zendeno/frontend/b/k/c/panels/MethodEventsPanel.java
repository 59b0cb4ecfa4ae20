/*
 * Edits which method events a probe option records (entry, exit and exception exit) through three
 * check box rows that share one alignment group. `initUi` builds the rows and `createContent`
 * stacks them. `refresh` loads each row from the stored events with column defaults and the
 * dialog's editable flag, `apply` saves them back, and `disposePanel` releases them. Each row
 * reads the probe view in its constructor, so the dialog's view context must already hold a probe
 * view when `initUi` runs.
 */
package com.zendeno.frontend.b.k.c.panels;

import com.welneria.framework.gui.AlignmentGroup;
import com.zendeno.config.binding.ProbeOption;
import com.zendeno.config.columns.ColumnDefaults;
import com.zendeno.config.probe.options.MethodEventsActions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.common.binding.ProbeRowBase;
import com.zendeno.frontend.ui.probe.ProbeView;
import com.zendeno.frontend.ui.probe.config.ProbeTable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodEventsPanel extends OptionPanel {

    private EventCheckBox entryCheckBox;
    private EventCheckBox exitCheckBox;
    private EventCheckBox exceptionCheckBox;
    private AlignmentGroup layoutPanel;

    public MethodEventsPanel(PanelContext context) {
        super(context);
    }

    @Override
    protected void apply() {
        super.apply();

        MethodEventsActions settings = getSettings();
        entryCheckBox.save(settings.getEvents().getEntry());
        exitCheckBox.save(settings.getEvents().getExit());
        exceptionCheckBox.save(settings.getEvents().getException());
    }

    @Override
    protected void refresh() {
        super.refresh();

        ProbeView probe = getProbe();
        ProbeTable table = probe.getProbeTable();
        ColumnDefaults defaults;
        // Without a probe table there are no columns to derive defaults from, so each row gets
        // `ColumnDefaults.NONE` instead.
        if (table != null) {
            defaults = ColumnDefaults.create(table.getColumns(), probe, probe.getProbeInfo(), probe.getSessionInfo());
        } else {
            defaults = ColumnDefaults.NONE;
        }

        // All three rows take the dialog's editable flag, so a read-only dialog shows the loaded
        // values without letting them change.
        boolean enabled = getDialog().isEditable();

        MethodEventsActions settings = getSettings();

        entryCheckBox.load(settings.getEvents().getEntry(), defaults.getEntryDefault());
        entryCheckBox.setEditable(enabled);

        exitCheckBox.load(settings.getEvents().getExit(), defaults.getExitDefault());
        exitCheckBox.setEditable(enabled);

        exceptionCheckBox.load(settings.getEvents().getException(), defaults.getExceptionDefault());
        exceptionCheckBox.setEditable(enabled);
    }

    private MethodEventsActions getSettings() {
        return (MethodEventsActions) getOptions();
    }


    @Override
    protected void initUi() {
        super.initUi();
        // The rows built below read the `layoutPanel` field in their constructor, so the shared
        // alignment group must exist before them.
        layoutPanel = new AlignmentGroup(true, false);
        entryCheckBox = new EventCheckBox(FrontendMessages.getMessage("on.method.entry.label"));
        exitCheckBox = new EventCheckBox(FrontendMessages.getMessage("on.method.exit.label"));
        exceptionCheckBox = new EventCheckBox(FrontendMessages.getMessage("on.exception.exit.label"));
    }

    @Override
    protected JComponent createContent() {
        // With `wrap` and a single growing, filling column, each row sits on its own line at full
        // width with no outer insets.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));
        panel.add(entryCheckBox);
        panel.add(exitCheckBox);
        panel.add(exceptionCheckBox);
        registerComponent(panel);
        return panel;
    }

    @Override
    public void disposePanel() {
        super.disposePanel();
        entryCheckBox.disposeRow();
        exitCheckBox.disposeRow();
        exceptionCheckBox.disposeRow();
    }

    private ProbeView getProbe() {
        return getDialog().getViewContext().getProbeView();
    }

    /**
     * An inner class, so each row can reach the panel's shared alignment group and probe view and
     * hand its components to the panel's `registerComponent`.
     */
    private class EventCheckBox extends ProbeRowBase<ProbeOption> {
        private EventCheckBox(String text) {
            super(text, layoutPanel, getProbe().getSessionInfo(), getProbe().getProbeInfo(), getProbe());
        }

        @Override
        public <C extends JComponent> C register(C component) {
            return MethodEventsPanel.this.registerComponent(component);
        }
    }

}
