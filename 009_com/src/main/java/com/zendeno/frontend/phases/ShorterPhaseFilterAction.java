/*
 * Popup action that asks PhasesTable to keep only phases no longer than the selected row; its
 * label comes from the ProbeMessages bundle.
 */
package com.zendeno.frontend.phases;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.util.RelationalOperator;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

public class ShorterPhaseFilterAction extends ButtonSpec {

    private final PhasesTable table;

    public ShorterPhaseFilterAction(PhasesTable table) {
        this.table = table;
        setLabel(ProbeMessages.getString("shorter.phase.filter.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens when no row is selected, because applyPhaseFilter only acts when the
        // selected row index is above -1.
        table.applyPhaseFilter(RelationalOperator.LESS_THAN_OR_EQUAL);
    }

}
