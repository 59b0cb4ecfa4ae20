/*
 * Toolbar action that moves the tree table selection forward by calling the table's selectNext
 * method. It is bound to Alt+Down and stores its icons under both the standard SMALL_ICON key and
 * a separate "largeIcon" key.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Jumps to the next method trace.
 */
public class NextMethodAction extends ToolbarAction{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK);
    private static final Object smallIcon = FrontendUtil.loadImage("method_down_16.png");
    private static final Object largeIcon = FrontendUtil.loadImage("method_down_24.png");
    private NavigableTreeTable view;

    public NextMethodAction(NavigableTreeTable view){
        this.view = view;
        putValue(NAME, "Skip to next method trace");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        this.putValue(SHORT_DESCRIPTION, "Skip to the next method trace");
        this.putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e){
        // The table alone decides which row becomes selected; this action passes no index and
        // ignores the event.
        view.selectNext();
    }
}
