/*
 * Popup menu for a row of the thread history chart, with two items that open the call tree or hot
 * spots view for that row's thread. actionPerformed sets the CPU view's thread selection, switches
 * the navigator to the matching view and refreshes it, in that order.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.calltree3.HotSpotsView;
import com.zendeno.frontend.calltree3.InvocationTreeView;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.chart.bars.AbstractPopupHost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadMenu extends AbstractPopupHost implements ActionListener
{
	/**
	 * Both items are created in populate; actionPerformed identifies the clicked item by comparing
	 * the event source by reference against these fields.
	 */
	private JMenuItem showCallTreeItem;
	private JMenuItem showHotSpotsItem;

	public ThreadMenu( ThreadHistoryView owner )
	{
		super( owner );
		initialize();
	}

	@Override
	protected void populate( MenuBuilder menu )
	{
		showCallTreeItem = new JMenuItem( "Show Call Tree For Selected Thread" );
		showCallTreeItem.addActionListener( this );

		showHotSpotsItem = new JMenuItem( "Show Hot Spots Tree For Selected Thread" );
		showHotSpotsItem.addActionListener( this );

		menu.addItem( showCallTreeItem, MenuBuilder.PRIORITY_HIGH );
		menu.addItem( showHotSpotsItem, MenuBuilder.PRIORITY_HIGH );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();

		if ( source == showCallTreeItem || source == showHotSpotsItem )
		{
			FrontendFrame frontend = (FrontendFrame) getOwner().getSession();
			CpuView view = (CpuView) frontend.getSessionView().findSection(CpuView.class);
			// getModel must be the clicked row's ThreadHistoryEntry. Its thread becomes the
			// selection before navigation, so the refresh below works on that thread.
			view.getRecordingControl().setSelection( new ThreadSelection( ( (ThreadHistoryEntry) getModel() ).getThreadInfo() ) );
			frontend.getSessionView().getNavigator().selectByClass( source == showCallTreeItem ? InvocationTreeView.class : HotSpotsView.class );
			if ( source == showCallTreeItem )
			{
				view.refreshCallTree();
			}
			else if ( source == showHotSpotsItem )
			{
				view.refreshHotSpots();
			}
		}
	}
}
