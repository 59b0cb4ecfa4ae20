/*
 * Toolbar action that moves the tree table selection backward by calling the table's
 * selectPrevious method. It is bound to Alt+Up and stores its icons under both the standard
 * SMALL_ICON key and a separate "largeIcon" key.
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
 * Jumps to previous method trace.
 */
public class PreviousMethodAction extends ToolbarAction{
    /**
     * Alt+Up, the counterpart of NextMethodAction's Alt+Down; the constructor also sets it as this
     * action's accelerator.
     */
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK);
    private static final Object smallIcon = FrontendUtil.loadImage("method_up_16.png");
    private static final Object largeIcon = FrontendUtil.loadImage("method_up_24.png");
    private NavigableTreeTable view;

    public PreviousMethodAction(NavigableTreeTable view){
        this.view = view;
        this.putValue(NAME, "Skip to previous method trace");
        this.putValue(SMALL_ICON, smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.putValue(SHORT_DESCRIPTION, "Skip to the previous method trace");
        this.putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e){
        view.selectPrevious();
    }
}
