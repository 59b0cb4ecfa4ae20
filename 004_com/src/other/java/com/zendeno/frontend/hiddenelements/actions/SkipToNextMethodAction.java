/*
 * Toolbar action bound to Alt+Down that moves the table selection to the next method trace; the
 * search itself is done by the table.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class SkipToNextMethodAction extends ToolbarAction {
    /**
     * Public and static, so other code can bind or show the same keystroke.
     */
    public static final KeyStroke nextKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK);
	private static final Object nextIcon16 = FrontendUtil.loadImage("method_down_16.png");
	private static final Object nextIcon24 = FrontendUtil.loadImage("method_down_24.png");

    private HiddenElementsTable view;
	
	public SkipToNextMethodAction(HiddenElementsTable view) {
        this.view = view;
        putValue(Action.NAME, FrontendMessages.getMessage("skip.to.next.method.trace.action"));
        putValue(Action.SMALL_ICON, nextIcon16);
		// Stored under the "largeIcon" key as the 24-pixel variant.
		putValue("largeIcon", nextIcon24);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("skip.to.next.method.trace.description"));
        putValue(Action.ACCELERATOR_KEY, nextKeyStroke);
		setToolbarText(FrontendMessages.getMessage("skip.to.next.method.trace.toolbar"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The table decides which row counts as the next method trace.
		view.selectNextMethodTrace();
	}
}
