/*
 * A ToggleTree whose renderer is a HelpCellRenderer. It binds itself to its data model and opens
 * the selected row's help popup when the help key stroke is pressed. A row height of 0 makes each
 * row take its renderer's preferred height.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.HelpLabel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class PopupTree extends ToggleTree
{
	public PopupTree(TreeDataModel model)
	{
		super(model);
		model.bindTree(this);
		setRowHeight(0);
	}

	/**
	 * Creates the renderer that displays help information.
	 * @return The new HelpCellRenderer.
	 */
	protected HelpCellRenderer createPopup()
	{
		return new HelpCellRenderer(this);
	}

	/**
	 * The cast holds because createRenderer returns the result of createPopup.
	 */
	protected HelpCellRenderer getPopup()
	{
		return (HelpCellRenderer) super.getRenderer();
	}

	@Override
	protected void handleKey(KeyEvent e)
	{
		TreePath path = getSelectionPath();

		KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
		if (stroke.equals(HelpLabel.HELP_KEY))
		{
			// The popup is placed at the selected row's origin in screen coordinates and sized to
			// that row.
			Rectangle bounds = getPathBounds(path);
			if (bounds != null)
			{
				Point p = bounds.getLocation();

				SwingUtilities.convertPointToScreen(p, this);

				getPopup().showHelp(p, bounds.getSize());
			}
		}

		// Super runs even after the help key is handled, so the space-key check happens for every
		// key.
		super.handleKey(e);
	}

	@Override
	protected CheckCellRenderer createRenderer()
	{
		return createPopup();
	}

	@Override
	protected CheckCellRenderer getRenderer()
	{
		return getPopup();
	}
}
