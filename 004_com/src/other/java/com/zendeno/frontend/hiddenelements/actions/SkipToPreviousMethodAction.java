/*
 * Toolbar action bound to Alt+Up that moves the table selection to the previous method trace; the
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

public class SkipToPreviousMethodAction extends ToolbarAction {
    /**
     * Public and static, so other code can bind or show the same keystroke.
     */
    public static final KeyStroke previousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK);

    private static final Object previousIcon16 = FrontendUtil.loadImage("method_up_16.png");
	private static final Object previousIcon24 = FrontendUtil.loadImage("method_up_24.png");
    private HiddenElementsTable view;

	public SkipToPreviousMethodAction(HiddenElementsTable view) {
        this.view = view;
        putValue(Action.NAME, FrontendMessages.getMessage("skip.to.previous.method.trace.action"));
        putValue(Action.SMALL_ICON, previousIcon16);
		// Stored under the "largeIcon" key as the 24-pixel variant.
		putValue("largeIcon", previousIcon24);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("skip.to.previous.method.trace.description"));
        putValue(Action.ACCELERATOR_KEY, previousKeyStroke);
		setToolbarText(FrontendMessages.getMessage("skip.to.previous.method.trace.toolbar"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The table decides which row counts as the previous method trace.
		view.selectPreviousMethodTrace();
	}
}
