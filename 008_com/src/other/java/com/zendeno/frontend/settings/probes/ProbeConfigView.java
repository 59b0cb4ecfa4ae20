/*
 * Read-only table listing built-in probe configurations for BuiltInProbesPanel. The detail panel
 * for each row comes from ProbeConfigPanel.forType, using the probe type found by the config's
 * agent class name. The view also supplies those panels with the probe model and probe types from
 * the session settings dialog and with the owning panel as names source.
 */
package com.zendeno.frontend.settings.probes;

import com.sylanex.core.data.choice.ChoiceList;
import com.sylanex.core.data.choice.JdkRegistry;
import com.lordelix.view.AbstractItemList;
import com.lordelix.view.RowDetailPanel;
import com.zendeno.model.NameListSource;
import com.zendeno.model.ProbeType;
import com.zendeno.launch.JdkChoice;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.settings.ProbeInfo;
import com.zendeno.frontend.settings.SessionSettingsDialog;

import javax.swing.table.TableCellRenderer;

public class ProbeConfigView extends AbstractItemList<ProbeConfig> {
    public ProbeConfigView(BuiltInProbesPanel owner) {
        super(owner);
    }

    @Override
    protected TableCellRenderer createRenderer() {
        return new ProbeStatusRenderer();
    }

    @Override
    protected RowDetailPanel<ProbeConfig> createDetail(ProbeConfig config) {
        // A type that is missing from forType's switch throws a RuntimeException when the detail
        // for its row is created.
        return ProbeConfigPanel.forType(ProbeType.findByAgentClassName(config.getName()), this);
    }

    public BuiltInProbesPanel getBuiltInProbesPanel() {
        return (BuiltInProbesPanel) getOwner();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected boolean isFilterable() {
        return false;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected boolean isMovable() {
        return false;
    }

    public JdkRegistry<ProbeInfo> getProbeModel() {
        return getSessionView().getProbeConfig();
    }

    public ChoiceList<JdkChoice> getProbeTypes() {
        return getSessionView().getEventConfig();
    }

    public NameListSource getConfigOwner() {
        return getBuiltInProbesPanel();
    }

    private SessionSettingsDialog getSessionView() {
        // Reaches the settings dialog through the owning panel's session; the cast requires that
        // dialog to be a SessionSettingsDialog.
        return (SessionSettingsDialog) getBuiltInProbesPanel().getSession().getSettingsDialog();
    }
}
