/*
 * A Swing action labelled "Remove", with its own shortcut and icon, that tells the owning
 * bookmarks view to remove its current selection.
 */
package com.zendeno.frontend.ui.bookmarks.actions;

import com.toolkit.gui.util.KeyStrokes;
import com.toolkit.gui.util.Icons;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.ui.panels.bookmarks.BookmarksView;

import java.awt.event.ActionEvent;

public class RemoveBookmarkAction extends BaseAction
{
	private BookmarksView owner;

	public RemoveBookmarkAction(BookmarksView owner)
	{
		this.owner = owner;
		putValue(BaseAction.NAME, "Remove");
		putValue(BaseAction.SHORT_DESCRIPTION, "Remove selection");
		putValue(BaseAction.ACCELERATOR_KEY, KeyStrokes.REMOVE);
		putValue(BaseAction.SMALL_ICON, Icons.REMOVE);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The view decides which bookmarks are removed and what an empty selection does.
		owner.removeSelection();
	}
}
