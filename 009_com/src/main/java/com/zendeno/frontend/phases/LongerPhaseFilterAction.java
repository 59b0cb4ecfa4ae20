/*
 * Popup action that asks PhasesTable to keep only phases at least as long as the selected row; its
 * label comes from the ProbeMessages bundle.
 */
package com.zendeno.frontend.phases;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.util.RelationalOperator;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

public class LongerPhaseFilterAction extends ButtonSpec {

    private final PhasesTable table;

    public LongerPhaseFilterAction(PhasesTable table) {
        this.table = table;
        setLabel(ProbeMessages.getString("longer.phase.filter.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens when no row is selected, because applyPhaseFilter only acts when the
        // selected row index is above -1.
        table.applyPhaseFilter(RelationalOperator.GREATER_THAN_OR_EQUAL);
    }

}
