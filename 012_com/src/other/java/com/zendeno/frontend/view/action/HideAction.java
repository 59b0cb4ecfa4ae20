/*
 * Toolbar action that, despite its name, hides nothing: it opens the call tracer view's dialog for
 * previously hidden rows. It carries small and large icons, a tooltip and a keyboard shortcut.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltracer.CallTracerView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Shows the previously hidden rows of the call tracer view.
 */
public class HideAction extends ToolbarAction{
    /**
     * Ctrl+Alt+S, which the constructor also installs as this action's accelerator key; being
     * public and static, it can be read without an instance.
     */
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    private static final Object smallIcon = FrontendUtil.loadImage("element_add_16.png");
    private static final Object largeIcon = FrontendUtil.loadImage("element_add_24.png");

    private CallTracerView view;

    public HideAction(CallTracerView view){
        this.view = view;
        this.putValue(NAME, "Show Hidden");
        this.putValue(SMALL_ICON, smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.putValue(SHORT_DESCRIPTION, "Show previously hidden rows");
        this.putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e){
        view.showHiddenElementsDialog();
    }
}
