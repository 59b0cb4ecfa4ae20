package com.zendeno.frontend.comparison2;

import com.sylanex.widgets.ColorSwatch;
import com.zendeno.core.model.StyledLabel2;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Specialized combo box for displaying bookmarks.
 */
public class BookmarkComboBox extends JComboBox
{

	private static class BookmarkRenderer extends DefaultListCellRenderer
	{
		private ColorSwatch colorIcon = new ColorSwatch(Color.BLACK);

		public BookmarkRenderer()
		{
			setIconTextGap(5);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof StyledLabel2)
			{
				StyledLabel2 styledLabel = (StyledLabel2) value;
				setText(styledLabel.getText());
				colorIcon.setColor(styledLabel.getColor());
				setIcon(colorIcon);
			}
			else
			{
				setIcon(null);
			}

			return this;
		}
	}

	public BookmarkComboBox()
	{
		reset();
		setRenderer(new BookmarkRenderer());
	}

	public void setBookmarks(LinkedList<StyledLabel2> bookmarks)
	{
		Object selectedItem = getSelectedItem();
		StyledLabel2 selected = null;
		if (selectedItem instanceof StyledLabel2)
			selected = (StyledLabel2) selectedItem;

		reset();
		for (Iterator<StyledLabel2> i = bookmarks.iterator(); i.hasNext();)
		{
			StyledLabel2 bookmark = i.next();
			addItem(bookmark);
            // Restores the earlier selection by equals(). If it is not found, the placeholder at
            // index 0 stays selected.
            if (bookmark.equals(selected))
            	setSelectedItem(bookmark);
		}
	}

	public void reset()
	{
		removeAllItems();
		// Index 0 is always this placeholder, which getSelectedBookmark reads as "none".
		addItem("[Choose one]");
	}

	public StyledLabel2 getSelectedBookmark()
	{
		// Relies on reset() having put the placeholder first.
		if (getSelectedIndex() == 0)
		{
			return null;
		}
		else
		{
			return (StyledLabel2) getSelectedItem();
		}
	}

}
