/*
 * A bare method-entry panel whose live-selection support is switched by a flag the caller sets.
 * New rows start as empty MethodSignature objects, and cell panels come from createPanel through
 * getCellPanel.
 */
package com.zendeno.frontend.split;

import com.welneria.framework.gui.listedit.ListCellPanel;
import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.Component;

public class ComponentEditorBase extends AbstractMethodEntryPanel {
    /**
     * Read back by supportsLiveSelection; it starts false until setLiveSelectionEnabled is called.
     */
    private boolean enabled;

    public ComponentEditorBase(MethodSource owner, Component context, boolean probeFields, boolean reordering, AbstractMethodEntryPanel.ResetListener resetSupport) {
        super(owner, context, probeFields, reordering, resetSupport);
    }

    public void setLiveSelectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean supportsLiveSelection() {
        return enabled;
    }

    protected ListCellPanel<MethodSignature> createPanel(MethodSignature entry) {
        return null;
    }

    protected MethodSignature createEntry() {
        return new MethodSignature();
    }

    protected ListCellPanel getCellPanel(Object entry) {
        // The generic cell lookup casts the entry to MethodSignature, so every row object must be
        // one.
        return createPanel((MethodSignature) entry);
    }
}
