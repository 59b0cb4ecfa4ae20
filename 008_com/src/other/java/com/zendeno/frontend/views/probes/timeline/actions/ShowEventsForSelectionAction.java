/*
 * Menu action that asks the time line view to show the events for the selected row. Its name and
 * description are built from the probe item's label.
 */
package com.zendeno.frontend.views.probes.timeline.actions;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.views.probes.base.actions.ShowEventsAction;
import com.zendeno.frontend.views.probes.timeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowEventsForSelectionAction extends ShowEventsAction
{
    private ProbeTimeLineView view;

    public ShowEventsForSelectionAction(ProbeTimeLineView timeLine)
    {
        view = timeLine;
        // For example, the label Request gives the name "Show Events For Selected Request", and
        // the description uses the decapitalized "request".
        String label = timeLine.getHost().getProbeItem().getItemLabel();
        putValue( NAME, "Show Events For Selected " + label );
        putValue( SHORT_DESCRIPTION, "Show the events for the selected " +
            StringUtils.decapitalize( label ) + " in the events view" );
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The view resolves the selected row and does nothing when there is none.
        view.showEventsForSelection();
    }
}
