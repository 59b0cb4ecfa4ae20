/*
 * Shows bookmarks in a Swing combo box whose first entry is a "[Choose one]" placeholder string,
 * with each bookmark drawn as its label beside a colour swatch. setBookmarks rebuilds the list and
 * keeps an equal bookmark selected, and getSelectedBookmark turns the placeholder's index into
 * null.
 */
package com.zendeno.frontend.comparison2;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.Bookmark;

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
		/**
		 * One icon instance serves every cell; its colour is overwritten on each render call.
		 */
		private ColorSwatchIcon colorIcon = new ColorSwatchIcon(Color.BLACK);

		public BookmarkRenderer()
		{
			setIconTextGap(5);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The renderer returns itself for every cell, so non-bookmark values such as the
			// placeholder must drop any icon left over from the previous cell while keeping the
			// text the superclass set.
			if (value instanceof Bookmark)
			{
				Bookmark styledLabel = (Bookmark) value;
				setText(styledLabel.getLabel());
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

	public void setBookmarks(LinkedList<Bookmark> bookmarks)
	{
		// The current bookmark is read before reset() empties the list; if an equal bookmark is
		// added again it is reselected, otherwise the placeholder added by reset() stays selected.
		Object selectedItem = getSelectedItem();
		Bookmark selected = null;
		if (selectedItem instanceof Bookmark)
			selected = (Bookmark) selectedItem;

		reset();
		for (Iterator<Bookmark> i = bookmarks.iterator(); i.hasNext();)
		{
			Bookmark bookmark = i.next();
			addItem(bookmark);
            if (bookmark.equals(selected))
            	setSelectedItem(bookmark);
		}
	}

	public void reset()
	{
		removeAllItems();
		addItem("[Choose one]");
	}

	public Bookmark getSelectedBookmark()
	{
		// Index 0 is the placeholder, so it yields null; other indexes hold bookmarks added by
		// setBookmarks.
		if (getSelectedIndex() == 0)
		{
			return null;
		}
		else
		{
			return (Bookmark) getSelectedItem();
		}
	}

}
