/*
 * Content table that lists the ProbeSettings of one ProbesView. Each row is drawn by
 * ProbeCellRenderer and edited by the panel that ProbeEditorPanel.create picks for the row's probe
 * type. Selection, dragging, sorting, the header and editing are all switched off. Editor bindings
 * also use it to reach the host's event filter, the host's record source and the ProbesView as
 * class path provider.
 */
package com.zendeno.frontend.probes;

import com.welneria.bundle.jdk.config.JdkManager;
import com.welneria.bundle.jdk.config.JdkSelection;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.content.editor.ContentElement;
import com.welneria.framework.gui.content.editor.ContentTable;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.backend.probes.ProbeSettings;

import javax.swing.table.TableCellRenderer;

public class ProbeTable extends ContentTable<ProbeSettings> {
    public ProbeTable(ProbesView probesView) {
        super(probesView);
    }

    @Override
    protected TableCellRenderer createRenderer() {
        return new ProbeCellRenderer();
    }

    @Override
    protected ContentElement<ProbeSettings> createElement(ProbeSettings item) {
        // The probe type is looked up from the item's name each time an element is created.
        ProbeType probeType = ProbeType.fromName(item.getName());
        return ProbeEditorPanel.create(probeType, this);
    }

    @Override
    public boolean isGroupingEnabled() {
        // Grouping applies only while the dialog that owns the host is the top stacked dialog.
        return super.isGroupingEnabled() && getProbesView().getHost().getOwnerDialog() == StackedDialog.getTopDialog();
    }

    public ProbesView getProbesView() {
        // The cast assumes getOwner returns the ProbesView passed to the constructor.
        return (ProbesView) getOwner();
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected boolean isDraggable() {
        return false;
    }

    @Override
    protected boolean isSortEnabled() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected boolean isEditing() {
        return false;
    }

    public JdkManager<JreConfigItem> getOptionSource() {
        return getProbesView().getHost().getEventFilter();
    }

    public JdkSelection<JdkType> getProbeSource() {
        return getProbesView().getHost().getRecordSource();
    }

    public ClassPathProvider getConfigSource() {
        return getProbesView();
    }

    @Override
    public boolean isWindowed() {
        // Windowed exactly when the ProbesView allows saving.
        return getProbesView().isSaveAllowed();
    }
}
