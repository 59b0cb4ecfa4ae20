/*
 * Toolbar action that asks the graph view to fit its content, with a localized name and tooltip
 * and one icon loaded once and shared by all instances.
 */
package com.zendeno.frontend.viewactions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FitContentAction extends ViewAction {
    private static final ActionIcon ICON = DialogUtil.loadIcon("zoom_fit.svg");

    public FitContentAction(GraphView view) {
        super(view);
        initialize();
    }

    /**
     * Leaves view null, so setView must be called before the action fires.
     */
    public FitContentAction() {
        initialize();
    }

    private void initialize() {
        putValue(Action.NAME, FrontendMessages.getMessage("fit.content.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("fit.content.description"));
        ICON.applyTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.fitContent();
    }
}
