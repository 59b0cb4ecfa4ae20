/*
 * Selects one specific view instance rather than a section. The action is labelled with the view's
 * name, and when it fires it hands that view to the view panel's onViewUpdate.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.base.BaseView;
import com.welneria.framework.gui.BaseAction;
import com.sylanex.widgets.SizedIcon;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ViewSelectAction extends BaseAction {
    /**
     * Created once and shared by every instance, so all entries carry the same icon object.
     */
    private static final Icon emptyIcon = new SizedIcon(32, 16);

    private MainWindow mainWindow;
    private BaseView<MainWindow> view;

    public ViewSelectAction(MainWindow mainWindow, BaseView<MainWindow> view) {
        this.mainWindow = mainWindow;
        this.view = view;

        // The view's name is used as both the label and the tooltip, so both follow whatever
        // getName returns when the action is built.
        String name = view.getName();
        putValue(NAME, name);
        putValue(SMALL_ICON, emptyIcon);
        putValue(SHORT_DESCRIPTION, name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.getViewPanel().onViewUpdate(view);
    }
}
