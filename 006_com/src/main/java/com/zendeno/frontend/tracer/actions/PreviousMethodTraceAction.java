/*
 * Action that asks the method tree table to select the previous method trace, with Alt+Up as its
 * accelerator.
 */
package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Skips to the previous method trace.
 */
public class PreviousMethodTraceAction extends ToolbarAction {
    /**
     * Public so the same key can be bound elsewhere.
     */
    public static final KeyStroke KEY = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK);
    private static final Object UP_ICON_16 = FrontendUtil.loadImage("method_up_16.png");
    private static final Object UP_ICON_24 = FrontendUtil.loadImage("method_up_24.png");

    private MethodTreeTable view;

    public PreviousMethodTraceAction(MethodTreeTable view) {
        this.view = view;
        putValue(NAME, "Skip To Previous Method Trace");
        putValue(SMALL_ICON, UP_ICON_16);
        putValue("largeIcon", UP_ICON_24);
        putValue(SHORT_DESCRIPTION, "Skip to the previous method trace");
        putValue(ACCELERATOR_KEY, KEY);
        // Toolbar text on two lines.
        putValue("toolbarText", new String[] { "Previous", "Method" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The table decides which row counts as previous.
        view.selectPrevious();
    }
}
