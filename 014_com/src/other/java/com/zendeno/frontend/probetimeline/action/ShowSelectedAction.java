/*
 * Swing action bound to the probe container through its superclass. Its name and tooltip are built
 * once from the item and group titles. With item "Query" and group "Connections", the tooltip
 * reads "Show the selected query in the connections view". Triggering it delegates to the view,
 * which does nothing without a selection.
 */
package com.zendeno.frontend.probetimeline.action;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.shared.actions.AbstractSelectedAction;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowSelectedAction extends AbstractSelectedAction {
    private ProbeTimeLineView view;

    public ShowSelectedAction(ProbeTimeLineView view) {
        super(view.getModel());
        this.view = view;
        ProbeInfo probeContext = view.getModel().getProbeContext();
        String title = probeContext.getItemTitle();
        this.putValue("Name", "Show Selected " + title);
        this.putValue("ShortDescription", "Show the selected " + StringUtils.decapitalize(title) + " in the " + StringUtils.decapitalize(probeContext.getGroupTitle()) + " view");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.view.showSelected();
    }
}
