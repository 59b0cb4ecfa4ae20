/*
 * Toolbar action that calls zoomTo100 on its graph view, with a localized name and tooltip and an
 * icon loaded once and shared by all instances.
 */
package com.zendeno.frontend.viewactions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ZoomTo100Action extends ViewAction {
    private static final ActionIcon ICON = DialogUtil.loadIcon("zoom_100.svg");

    public ZoomTo100Action(GraphView view) {
        super(view);
        initialize();
    }

    /**
     * With this constructor, view stays null until setView is called.
     */
    public ZoomTo100Action() {
        initialize();
    }

    private void initialize() {
        putValue(Action.NAME, FrontendMessages.getMessage("zoom.to.100.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("zoom.to.100.description"));
        ICON.applyTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.zoomTo100();
    }
}
