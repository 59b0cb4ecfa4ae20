/*
 * Menu action that asks the time line view to show the selected row's control object. It is built
 * on the view's probe card, and its name and description come from the probe item's item and
 * category labels.
 */
package com.zendeno.frontend.views.probes.timeline.actions;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.probe.tracker.actions.ControlObjectAction;
import com.zendeno.frontend.views.probes.timeline.ProbeTimeLineView;
import com.zendeno.frontend.probes.ProbeItem;

import java.awt.event.ActionEvent;

public class ShowSelectedEventAction extends ControlObjectAction
{
    private ProbeTimeLineView view;

    public ShowSelectedEventAction(ProbeTimeLineView timeLine)
    {
        super( timeLine.getHost() );
        view = timeLine;

        ProbeItem item = timeLine.getHost().getProbeItem();
        String label = item.getItemLabel();
        putValue( NAME, "Show Selected " + label );
        // For example, item label Request and category label Requests give "Show the selected
        // request in the requests view".
        putValue( SHORT_DESCRIPTION, "Show the selected " + StringUtils.decapitalize( label ) + " in the " +
            StringUtils.decapitalize( item.getCategoryLabel() ) + " view" );
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The view looks up the selected row and does nothing when no row is selected.
        view.showSelectedEvents();
    }
}
