/*
 * Toolbar action, labelled from the probe message bundle, that asks its PhasesView to apply a
 * less-than-or-equal duration filter based on the selected pause.
 */
package com.zendeno.frontend.phase.view;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

public class ShorterPhaseFilterAction extends ToolbarAction
{

    private final PhasesView view;

    public ShorterPhaseFilterAction(final PhasesView view)
    {
        this.view = view;
        setName4(ProbeMessages.getString("shorter.phase.filter.action"));
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent)
    {
        view.applyFilter(RangeComparisonMode.LESS_THAN_OR_EQUAL);
    }
}
