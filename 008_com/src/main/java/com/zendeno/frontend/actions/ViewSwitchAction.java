/*
 * Base class for actions that switch the main window's view panel to one section, which is
 * identified by the class a subclass returns from getViewClass. Firing the action and calling
 * switchToView both pass that class and this action to showView. putValue is overridden so that
 * every "largeIcon" value also gets a grayed twin.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.AbstractView;
import com.welneria.framework.gui.BaseAction;
import com.sylanex.widgets.IconUtils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public abstract class ViewSwitchAction extends BaseAction {
    /**
     * Key under which putValue stores the grayed version of the "largeIcon" value.
     */
    public static final String GRAYED_ICON_KEY = "largeGrayedIcon";

    private MainWindow mainWindow;

    public ViewSwitchAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    public abstract Class<? extends AbstractView> getViewClass();

    @Override
    public void actionPerformed(ActionEvent e) {
        switchToView();
    }

    public void switchToView() {
        mainWindow.getViewPanel().showView(getViewClass(), this);
    }

    @Override
    public void putValue(String key, Object newValue) {
        super.putValue(key, newValue);
        if (key.equals("largeIcon")) {
            // This needs mainWindow, so subclasses must call super(mainWindow) before putting
            // "largeIcon". The recursive putValue stops because GRAYED_ICON_KEY is not
            // "largeIcon".
            putValue(GRAYED_ICON_KEY, IconUtils.createGrayed((Icon)newValue, mainWindow.getFrame()));
        }
    }
}
