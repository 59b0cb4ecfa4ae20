/*
 * Button action bound to Alt+Down that moves the call tree table's selection forward by calling
 * its selectNext; it holds only the table.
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

public class SkipNextMethodTraceAction extends ButtonSpec {

    /**
     * Public key stroke with Alt as its only modifier, paired with Alt+Up in the previous-trace
     * action.
     */
    public static final KeyStroke NEXT_TRACE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);

    private static final Icon NEXT_ICON = Resources.getIcon("method_down_16.png");
    private static final Icon NEXT_ICON_LARGE = Resources.getIcon("method_down_24.png");

    private CallTreeTable view;

    public SkipNextMethodTraceAction(CallTreeTable view) {
        this.view = view;
        setActionName(CpuMessages.getString("skip.to.next.method.trace.action"));
        putValue(Action.SMALL_ICON, NEXT_ICON);
        // Uses the same custom "largeIcon" key as the other actions here, holding the 24-pixel
        // variant.
        putValue("largeIcon", NEXT_ICON_LARGE);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("skip.to.next.method.trace.description"));
        putValue(Action.ACCELERATOR_KEY, NEXT_TRACE_KEY);
        setToolbarText(CpuMessages.getString("skip.to.next.method.trace.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The table decides which trace counts as next; this action only triggers the move.
        view.selectNext();
    }
}
