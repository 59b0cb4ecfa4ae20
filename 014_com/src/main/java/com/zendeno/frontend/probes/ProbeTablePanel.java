/*
 * Table of probe rows owned by a ProbesPanel. Each row is edited by the panel that
 * ProbeSettingsPanel.create picks for the row's probe type, and is drawn by ProbeCellRenderer.
 * Rows cannot be added, removed, moved, copied or sorted, and the table is locked while no session
 * is active. The filter, trigger and class-path providers handed to script sections come from the
 * session settings dialog above the owner.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.listedit.EditList;
import com.welneria.framework.gui.listedit.ListCellPanel;
import com.welneria.java.editor.model.EnvironmentProvider;
import com.welneria.java.editor.model.ValueProvider;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.ProbeType;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.probe.config.ProbeConfig;

import javax.swing.table.TableCellRenderer;

public class ProbeTablePanel extends EditList<ProbeConfig> {

    public ProbeTablePanel(ProbesPanel owner) {
        super(owner);
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ProbeCellRenderer();
    }

    @Override
    protected ListCellPanel<ProbeConfig> createCellPanel(ProbeConfig value) {
        // The row value's name selects the ProbeType, and create throws for any type it does not
        // list.
        ProbeType probeType = ProbeType.getByName(value.getName());
        return ProbeSettingsPanel.create(probeType, this);
    }

    @Override
    public boolean isRefreshOnSelect() {
        // Refreshes on select only when the base class allows it and the page sits inside a
        // SessionSettingsDialog, the same condition that getProbeModel's cast needs.
        return super.isRefreshOnSelect() && getProbeConf().findSessionDialog().getDialogParent() instanceof SessionSettingsDialog;
    }

    public ProbesPanel getProbeConf() {
        return (ProbesPanel) getOwner();
    }

    @Override
    protected boolean isAddable() {
        return false;
    }

    @Override
    protected boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return !getProbeConf().isSessionActive();
    }

    @Override
    protected boolean isMovable() {
        return false;
    }

    @Override
    protected boolean isCopyable() {
        return false;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    public EnvironmentProvider<JdkInstallation> getProbeSet() {
        return getProbeModel().getFilterModel();
    }

    public ValueProvider<JdkOverrideMode> getProbeSettings() {
        return getProbeModel().getTriggerModel();
    }

    public ClassPathProvider getProbeContext() {
        return getProbeConf();
    }

    /**
     * Casts without a check, so the provider getters throw ClassCastException when the dialog
     * parent is of another type.
     */
    private SessionSettingsDialog getProbeModel() {
        return (SessionSettingsDialog) getProbeConf().findSessionDialog().getDialogParent();
    }

}
