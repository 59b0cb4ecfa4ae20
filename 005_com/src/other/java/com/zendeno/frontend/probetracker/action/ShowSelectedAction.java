/*
 * Provides a toolbar action that zooms the probe timeline view to its current selection. The label
 * and tooltip come from the probe model's subtitle and category; only the tooltip escapes these
 * values.
 */
package com.zendeno.frontend.probetracker.action;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.toolbar.actions2.ObjectToolbarAction;
import com.zendeno.frontend.probe.timeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowSelectedAction extends ObjectToolbarAction {

    private ProbeTimeLineView view;

    public ShowSelectedAction(ProbeTimeLineView view) {
        super(view.getHost());
        this.view = view;

        ProbeModel probeTracker = view.getHost().getProbeModel();
        String subtitle = probeTracker.getSubtitle();

        setName4(ProbeMessages.getString("show.selected.0.action", subtitle));
        // The subtitle and category are escaped before being placed in the tooltip text.
        putValue(Action.SHORT_DESCRIPTION, ProbeMessages.getString("show.selected.0.in.1.view.description", ListUtil.escape(subtitle), ListUtil.escape(probeTracker.getCategory())));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.zoomToSelection();
    }

}
