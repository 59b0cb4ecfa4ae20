/*
 * Read-only table of ProbeConfig rows inside a BuiltInProbesPanel, drawn by ProbeCellRenderer and
 * edited through a ProbePanel chosen by probe type. It also relays the parent's host settings to
 * script fields and ties edit and delete permission to the parent page.
 */
package com.zendeno.frontend.probes;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.gui.tables.ReadOnlyListPanel;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.Probe2;
import com.zendeno.settings2.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.b.probe.ProbeConfig;

import javax.swing.table.TableCellRenderer;

public class ProbeTableView extends ReadOnlyListPanel {

    public ProbeTableView(BuiltInProbesPanel parent) {
        super(parent);
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ProbeCellRenderer();
    }

    protected EditorPanel<ProbeConfig> createProbeEditor(ProbeConfig probe) {
        return ProbePanel.create(Probe2.parseProbe(probe.getProbeName()), this);
    }

    @Override
    public boolean isEditable() {
        SettingsHost settingsHost = getParentPanel().getOwner();
        // Editing needs both the base check and the host's active view to equal the value
        // setExplicitParent returns for the frontend's active frame.
        return super.isEditable() && settingsHost.getActiveView() == BaseDialog.setExplicitParent(settingsHost.getFrontend().getActiveFrame());
    }

    public BuiltInProbesPanel getParentPanel() {
        return (BuiltInProbesPanel) getOwner();
    }

    public SettingsHolder<JdkInfo> getProbeItems() {
        return getParentPanel().getOwner().getRecordSource();
    }

    public EnumSelector<JdkMode> getProbeTypes() {
        return getParentPanel().getOwner().getRecorder();
    }

    public ClassPathSource getSettings() {
        // The parent panel is the class path source, so its getClassPathEntries, with the probe
        // directory jars, feeds the script fields.
        return getParentPanel();
    }

    @Override
    public boolean isDeleteEnabled() {
        return getParentPanel().isModifiable();
    }

    @Override
    protected EditorPanel createChildEditor(Object object) {
        return createProbeEditor((ProbeConfig) object);
    }
}
