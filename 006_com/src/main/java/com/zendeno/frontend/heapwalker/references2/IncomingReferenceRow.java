/*
 * Row for incoming references that supplies its two icons to ReferenceRow: one for rows marked as
 * equivalent ancestors and a default for all others. Both icons are loaded once and shared by
 * every instance.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.table.MonitorTableModel;

import javax.swing.Icon;

public class IncomingReferenceRow extends ReferenceRow {
    private static final Icon equivalentAncestorIcon = FrontendUtil.loadImage("incoming_equivalent_ancestor_16.png");
    private static final Icon defaultIcon = FrontendUtil.loadImage("incoming_default_16.png");

    public IncomingReferenceRow(Object o, MonitorTableModel mtm) {
        super(o, mtm);
    }

    protected Icon getDefaultIcon() {
        return defaultIcon;
    }

    protected Icon getEquivalentIcon() {
        return equivalentAncestorIcon;
    }
}
