/*
 * A Swing action labelled "Edit", with its own shortcut and icon, that asks the owning bookmarks
 * view to edit whatever is selected there.
 */
package com.zendeno.frontend.ui.bookmarks.actions;

import com.toolkit.gui.util.KeyStrokes;
import com.toolkit.gui.util.Icons;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.ui.panels.bookmarks.BookmarksView;

import java.awt.event.ActionEvent;

public class EditBookmarkAction extends BaseAction
{
	private BookmarksView owner;

	public EditBookmarkAction(BookmarksView owner)
	{
		this.owner = owner;
		putValue(BaseAction.NAME, "Edit");
		putValue(BaseAction.SHORT_DESCRIPTION, "Edit bookmark");
		putValue(BaseAction.ACCELERATOR_KEY, KeyStrokes.EDIT);
		putValue(BaseAction.SMALL_ICON, Icons.EDIT);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The view decides what the selection is and how an empty selection is handled.
		owner.editSelection();
	}
}
