/*
 * Action that delegates to the frame's bookmark editor. It is constructed disabled, so it cannot
 * fire until enabled elsewhere.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class EditBookmarksAction extends ToolbarAction {
	private Frontend frame;

	public EditBookmarksAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("edit.bookmarks.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getString("edit.bookmarks.description.action"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The editing itself lives in the frame; this class holds only the labels and the enabled
		// state.
		frame.editBookmarks();
	}
}
