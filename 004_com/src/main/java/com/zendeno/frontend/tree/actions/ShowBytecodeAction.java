/*
 * A toolbar action that opens the bytecode view for the code location held in the shared
 * SourceLocation. The location is read each time the action fires, not when it is built, so one
 * action instance follows the selection as it changes.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.view.SourceLocation;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class ShowBytecodeAction extends ToolbarAction {
	private static final Icon BYTECODE_ICON = FrontendUtil.loadImage("bytecode_16.png");

	private FrameSession view;
	private SourceLocation selection;

	public ShowBytecodeAction(FrameSession view, SourceLocation selection) {
		this.view = view;
		this.selection = selection;
		putValue(Action.NAME, FrontendMessages.getMessage("show.bytecode.action"));
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.bytecode.row.description"));
		putValue(Action.SMALL_ICON, BYTECODE_ICON);
		// The action starts disabled, and nothing in this class enables it again.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String className = selection.getClassName();
		// A location without a class name does nothing; otherwise its method name, signature and
		// line number go to the application unchanged.
		if (className != null) {
			FrontendApplication.getInstance().showBytecode(view, className, selection.getMethodName(), selection.getMethodSignature(), selection.getLineNumber());
		}
	}
}
