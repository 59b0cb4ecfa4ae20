/*
 * Action that asks the method tree table to select the next method trace, with Alt+Down as its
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
 * Skips to the next method trace.
 */
public class NextMethodTraceAction extends ToolbarAction {
    /**
     * Public so the same key can be bound elsewhere.
     */
    public static final KeyStroke KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK);
    private static final Object DOWN_ICON_16 = FrontendUtil.loadImage("method_down_16.png");
    private static final Object DOWN_ICON_24 = FrontendUtil.loadImage("method_down_24.png");
    private MethodTreeTable view;

    public NextMethodTraceAction(MethodTreeTable view) {
        this.view = view;
        putValue(NAME, "Skip To Next Method Trace");
        putValue(SMALL_ICON, DOWN_ICON_16);
        putValue("largeIcon", DOWN_ICON_24);
        putValue(SHORT_DESCRIPTION, "Skip to the next method trace");
        putValue(ACCELERATOR_KEY, KEY);
        // Toolbar text on two lines.
        putValue("toolbarText", new String[] { "Next", "Method" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The table decides which row comes next.
        view.selectNext();
    }
}
