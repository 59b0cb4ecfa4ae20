/*
 * Base for toolbar actions that each bring one view section of a session frame to the front. A
 * click calls open(), which passes the class from getViewClass() and this action to the main
 * panel's showView.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.IconEffects;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public abstract class ViewSwitchAction extends ToolbarAction {

    public static final String grayedIconKey = "largeGrayedIcon";

    private SessionFrame window;

    public ViewSwitchAction(SessionFrame window) {
        this.window = window;
    }

    public abstract Class getViewClass();

    public void actionPerformed(ActionEvent actionEvent) {
        open();
    }

    public void open() {
        window.getMainPanel().showView(getViewClass(), this);
    }

    public void putValue(String key, Object value) {
        super.putValue(key, value);
        // every large icon also gets a grayed variant
        if (key.equals("largeIcon")) {
            // The recursive call stops at once because the grayed key is not "largeIcon". It reads
            // window, so subclasses may call putValue only after super(window).
            putValue(grayedIconKey, IconEffects.toGray((Icon) value, window.getFrame()));
        }
    }
}
