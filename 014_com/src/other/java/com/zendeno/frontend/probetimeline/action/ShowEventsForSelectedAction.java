/*
 * Swing action that builds its name and tooltip once, at construction, from the probe's item
 * title; the tooltip uses it decapitalized. For an item title "Query" the name is "Show Events For
 * Selected Query". Triggering it delegates to the view.
 */
package com.zendeno.frontend.probetimeline.action;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.views.probes.shared.actions.AbstractEventsAction;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowEventsForSelectedAction extends AbstractEventsAction {
    private ProbeTimeLineView view;

    public ShowEventsForSelectedAction(ProbeTimeLineView view) {
        this.view = view;
        String title = view.getModel().getProbeContext().getItemTitle();
        this.putValue("Name", "Show Events For Selected " + title);
        this.putValue("ShortDescription", "Show the events for the selected " + StringUtils.decapitalize(title) + " in the events view");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.view.showEventsForSelected();
    }
}
