/*
 * Button action bound to Alt+Up that moves the call tree table's selection back by calling its
 * selectPrevious; it mirrors the next-trace action and holds only the table.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SkipPreviousMethodTraceAction extends ButtonSpec {

    /**
     * Alt plus Up, the counterpart of the Alt plus Down key stroke used for the next trace.
     */
    public static final KeyStroke PREVIOUS_TRACE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);

    private static final Icon PREVIOUS_ICON = Resources.getIcon("method_up_16.png");
    private static final Icon PREVIOUS_ICON_LARGE = Resources.getIcon("method_up_24.png");

    private CallTreeTable view;

    public SkipPreviousMethodTraceAction(CallTreeTable view) {
        this.view = view;
        setActionName(CpuMessages.getString("skip.to.previous.method.trace.action"));
        putValue(Action.SMALL_ICON, PREVIOUS_ICON);
        // Uses the same custom "largeIcon" key as the other actions here, holding the 24-pixel
        // variant.
        putValue("largeIcon", PREVIOUS_ICON_LARGE);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("skip.to.previous.method.trace.description"));
        putValue(Action.ACCELERATOR_KEY, PREVIOUS_TRACE_KEY);
        setToolbarText(CpuMessages.getString("skip.to.previous.method.trace.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The table decides which trace counts as previous; this action only triggers the move.
        view.selectPrevious();
    }
}
