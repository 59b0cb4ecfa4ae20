/*
 * Provides a list that reports every keystroke as unbound while search is disabled. getNextMatch
 * always returns -1, so JList's built-in prefix navigation never moves the selection. Only the
 * quick search mechanism moves it.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.ExpandableList;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.text.Position;

public class QuickSearchList<E> extends ExpandableList<E> implements SearchDisableable
{
	private boolean searchDisabled = false ;

	public QuickSearchList()
	{
	}

	public QuickSearchList( ListModel<E> theDataModel )
	{
		super( theDataModel );
	}

	public QuickSearchList( E[] theListData )
	{
		super( theListData );
	}
	public QuickSearchList( Vector<E> theListData )
	{
		super( theListData );
	}

	@Override
	public int getConditionForKeyStroke( KeyStroke keyStroke )
	{
		if( searchDisabled )
		{
			return JComponent.UNDEFINED_CONDITION ;
		}
		return super.getConditionForKeyStroke( keyStroke );
	}

	@Override
	public void setSearchDisabled( boolean disabled )
	{
		this.searchDisabled = disabled ;
	}

	@Override
	public int getNextMatch( String prefix, int startIndex, Position.Bias bias )
	{
		return -1 ;
	}
}
