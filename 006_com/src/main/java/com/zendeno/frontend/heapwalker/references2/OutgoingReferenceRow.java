/*
 * Row for outgoing references that supplies its two icons to ReferenceRow: one for rows marked as
 * equivalent ancestors and a default for all others. Both icons are loaded once and shared by
 * every instance.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.table.MonitorTableModel;

import javax.swing.Icon;

public class OutgoingReferenceRow extends ReferenceRow {
    private static final Icon equivalentAncestorIcon = FrontendUtil.loadImage("outgoing_equivalent_ancestor_16.png");
    private static final Icon defaultIcon = FrontendUtil.loadImage("outgoing_default_16.png");

    public OutgoingReferenceRow(Object o, MonitorTableModel mtm) {
        super(o, mtm);
    }

    protected Icon getDefaultIcon() {
        return defaultIcon;
    }

    protected Icon getEquivalentIcon() {
        return equivalentAncestorIcon;
    }
}
