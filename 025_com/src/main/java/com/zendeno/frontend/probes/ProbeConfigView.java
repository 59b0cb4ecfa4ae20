/*
 * Provides the master table of probe configurations inside a BuiltInProbesView, drawing rows with
 * ProbeTableCellRenderer and getting one detail panel per item from the ProbeConfigPanel factory.
 * It also serves as a gateway for its detail panels: model items and definitions come from the
 * owning view's session context, and the owning view itself acts as the session config source.
 * Editability follows the owning view's writable state.
 */
package com.zendeno.frontend.probes;

import com.welneria.base.model.collections.ElementCollection;
import com.welneria.base.model.collections.ElementList;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.components.masterdetail.DetailPanel;
import com.welneria.framework.gui.components.masterdetail.MasterDetailPanel;
import com.zendeno.config.ClassPathProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.Probe;
import com.zendeno.core.SessionConfigSource;
import com.zendeno.core.definitions.Definition;
import com.zendeno.core.model.ModelItem;
import com.zendeno.core.probes.ProbeConfig;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class ProbeConfigView extends MasterDetailPanel<ProbeConfig> {

    public ProbeConfigView(BuiltInProbesView probesView) {
        super(probesView);
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new ProbeTableCellRenderer();
    }

    @Override
    protected DetailPanel<ProbeConfig> createPanelFor(ProbeConfig t) {
        // The probe is found from the config's id; a probe that the factory does not list makes
        // this throw.
        return ProbeConfigPanel.createFor(Probe.forId(t.getId()), this);
    }

    @Override
    public boolean isSelectionAllowed() {
        // Selection also requires the session's own dialog to be the active dialog, so it is
        // refused while any other dialog is active.
        return super.isSelectionAllowed() && getProbeView().getSessionContext().getDialog() == BaseDialog.getActiveDialog();
    }

    public BuiltInProbesView getProbeView() {
        return (BuiltInProbesView) getParentView();
    }

    public ElementList<ModelItem> getProbeModel() {
        return getProbeView().getSessionContext().getModelItems();
    }

    public ElementCollection<Definition> getProbeDefinitions() {
        return getProbeView().getSessionContext().getDefinitions();
    }

    public SessionConfigSource getSessionConfig() {
        return getProbeView();
    }

    public Window getParentWindow() {
        // Returns null while the table is not inside a window.
        return SwingUtilities.getWindowAncestor(this);
    }

    public SessionConfig getScriptEnvironment() {
        return getSessionConfig().getScriptEnvironment();
    }

    public ClassPathProvider getClassSource() {
        // the session configuration supplies the class path scripts are compiled against
        return getSessionConfig().getSessionConfig();
    }

    @Override
    public boolean isEditable() {
        return getProbeView().isWritable();
    }
}
