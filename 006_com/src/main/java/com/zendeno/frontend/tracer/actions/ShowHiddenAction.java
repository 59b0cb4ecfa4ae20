/*
 * Action that opens the display of previously hidden rows by calling loadSettings on the owning
 * tracer view, with Ctrl+Alt+S as its accelerator.
 */
package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.TracerView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
    /**
     * Public so the same key can be bound elsewhere.
     */
    public static final KeyStroke KEY = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);

    private static final Object ADD_ICON_16 = FrontendUtil.loadImage("element_add_16.png");
    private static final Object ADD_ICON_24 = FrontendUtil.loadImage("element_add_24.png");

    private TracerView owner;

    public ShowHiddenAction(TracerView owner) {
        this.owner = owner;
        putValue(NAME, "Show Hidden");
        putValue(SMALL_ICON, ADD_ICON_16);
        putValue("largeIcon", ADD_ICON_24);
        putValue(SHORT_DESCRIPTION, "Show previously hidden rows");
        putValue(ACCELERATOR_KEY, KEY);
        putValue("toolbarText", new String[] { "Show", "Hidden" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action does nothing but this call, so what is shown is up to the tracer view.
        owner.loadSettings();
    }
}
