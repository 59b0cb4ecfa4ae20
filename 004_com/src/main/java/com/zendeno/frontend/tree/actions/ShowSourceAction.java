/*
 * A toolbar action that opens the source view for the code location held in the shared
 * SourceLocation. The location is read when the action fires rather than when it is built, so one
 * instance follows the current selection.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.legend.actions.SourceAction;
import com.zendeno.frontend.display.base.view.SourceLocation;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class ShowSourceAction extends ToolbarAction {
	private static final Icon SOURCE_ICON = FrontendUtil.loadImage("source_16.png");

	private FrameSession view;
	private SourceLocation selection;

	public ShowSourceAction(FrameSession view, SourceLocation selection) {
		this.view = view;
		this.selection = selection;
		putValue(Action.NAME, FrontendMessages.getMessage("show.source.action"));
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.source.row.description"));
		putValue(Action.SMALL_ICON, SOURCE_ICON);
		// The key stroke is shared with SourceAction, so both open source from the same key.
		putValue(Action.ACCELERATOR_KEY, SourceAction.ACCELERATOR);
		// The action starts disabled, and nothing in this class enables it again.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String className = selection.getClassName();
		// Only a location with a class name is passed on, together with its method name, signature
		// and line number.
		if (className != null) {
			FrontendApplication.getInstance().showSource(view, className, selection.getMethodName(), selection.getMethodSignature(), selection.getLineNumber());
		}
	}
}
