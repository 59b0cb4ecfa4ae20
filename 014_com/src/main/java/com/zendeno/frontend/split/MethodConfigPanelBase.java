/*
 * A method table in which every row is a scripted method entry, edited through one shared detail
 * panel that subclasses supply. Adding an entry goes through selectAndRefresh, which refreshes the
 * table's editor after a successful add. Rows whose script is disabled are drawn with a greyed
 * icon.
 */
package com.zendeno.frontend.split;

import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.listedit.ListCellPanel;
import com.zendeno.viewfilter.method.MethodScript;
import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.table.TableCellRenderer;

public abstract class MethodConfigPanelBase<E extends MethodScript> extends AbstractMethodEntryPanel {
    /**
     * Built by a field initializer, so createSplitPanel runs before any subclass constructor body
     * and must not depend on subclass instance fields.
     */
    private MethodListPanelBase<E> splitPanel = createSplitPanel();

    public MethodConfigPanelBase(MethodSource owner, Component context, AbstractMethodEntryPanel.ResetListener resetSupport) {
        super(owner, context, true, false, resetSupport);
    }

    protected abstract MethodListPanelBase<E> createSplitPanel();

    /**
     * The same panel instance is returned for every entry; it is not built per row.
     */
    protected ListCellPanel<E> getSplitPanel(E entry) {
        return splitPanel;
    }

    /**
     * The editor is refreshed only when the superclass accepted the entry; a rejected add leaves
     * the editor untouched and returns false.
     */
    public boolean selectAndRefresh(E entry) {
        if(super.addEntry(entry)) {
            ((MethodListPanelBase) getTable().getEditor()).refresh();
            return true;
        } else {
            return false;
        }
    }

    protected TableCellRenderer getCellRenderer() {
        return new SplitRowRenderer();
    }

    protected boolean supportsLiveSelection() {
        return true;
    }

    public boolean addEntry(MethodSignature entry) {
        // Unchecked cast: an entry that is not of type E fails later, where its script is read,
        // not here.
        return this.<E>selectAndRefresh((E) entry);
    }

    protected ListCellPanel getCellPanel(Object entry) {
        return getSplitPanel((E) entry);
    }

    private class SplitRowRenderer extends AbstractMethodEntryPanel.MethodTableCellRenderer {
        protected Icon iconFor(MethodSignature entry) {
            Icon icon = super.iconFor(entry);
            // A null entry keeps the base icon; otherwise a disabled script swaps in the disabled
            // variant of that icon.
            if(entry != null && !((E) entry).getScript().isEnabled()) {
                icon = IconUtil.getDisabledIcon(icon, this);
            }
            return icon;
        }
    }
}
