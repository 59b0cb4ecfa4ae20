/*
 * Applies the wizard's stats reply on the event thread. It stores the reply, restores the cursor,
 * fills and activates the node page with the chosen aggregation, and re-enables the options page.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.AllocationStats;

import java.awt.Cursor;

class WizardResponseHandler implements Runnable {
    final ResponseEvent event;
    final CreateGraphWizard wizard;

    WizardResponseHandler(CreateGraphWizard wizard, ResponseEvent event) {
        this.wizard = wizard;
        this.event = event;
    }

    @Override
    public void run() {
        wizard.response = (AllocationStats)event.getResponse();
        wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        wizard.nodePage.loadNodes(wizard.response.getStatsByKey(), wizard.optionsPage.getAggregationLevel());
        wizard.nodePage.activate();
        // This undoes the disabling done in onPhaseRequested when the command was sent.
        wizard.optionsPage.setOptionsEnabled(true);
    }
}
