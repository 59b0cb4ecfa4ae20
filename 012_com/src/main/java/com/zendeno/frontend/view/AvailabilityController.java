/*
 * Tracks whether one MainWindow view is available and acts when that changes: in HIDE mode it
 * removes the view's tab and later reinserts it, and in SHOW_MESSAGE mode it flips the view
 * between its "enabled" card and a centred message card. setPanel must be called before update,
 * because it stores the panel and, for SHOW_MESSAGE, builds the message card. Subclasses decide
 * availability in isAvailable. The stored flag starts true, so update does nothing until
 * availability first turns false.
 */
package com.zendeno.frontend.view;

import javax.swing.JLabel;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.tables.ViewPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AvailabilityController {

	public static enum Mode {
		HIDE,
		SHOW_MESSAGE 
	}
	
	private static final String NOT_AVAILABLE_KEY = "notAvailable";

	private DockableView<MainWindow> panel;
	private Mode mode;
	private boolean available = true;
	/**
	 * Position at which the hidden tab is reinserted in HIDE mode; the default puts it first.
	 */
	private int tabIndex = 0;
	private MessagePanel messagePanel;

	/**
	 * A label with the unavailable text, centred in a filling layout. It is built in setPanel, so
	 * the panel it passes to super is already set.
	 */
	private class MessagePanel
	extends ViewPanel<MainWindow> {

		public MessagePanel() {
			super( panel );
			setLayout( new MigLayout( "fill" ) );
			JLabel label = new JLabel( getUnavailableMessage() );
			label.setIcon( Host.icon );
			add( label, "align 50% 50%" );
		}
	}

	protected AvailabilityController( Mode mode ) {
		this.mode = mode;
	}

	public DockableView<MainWindow> getPanel() {
		return panel;
	}

	public void setPanel( DockableView<MainWindow> panel ) {
		this.panel = panel;
		switch (mode) {
		case HIDE:
			break;
		case SHOW_MESSAGE:
			messagePanel = new MessagePanel();
			panel.addCard( messagePanel, NOT_AVAILABLE_KEY );
		}
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex( int tabIndex ) {
		this.tabIndex = tabIndex;
	}

	abstract protected boolean isAvailable();

	protected String getUnavailableMessage() {
		return new StringBuffer()
				.append( panel.getName() )
				.append( " is not available for the profiled JVM" )
				.toString();
	}

	/**
	 * Acts only when isAvailable() differs from the stored flag, so repeated calls with the same
	 * answer do nothing.
	 */
	public void update() {
		if (isAvailable()) {
			if (!available) {
				available = true;
				showView();
			}	
		} else {
			if (available) {
				available = false;
				hideView();
			}
		}
	}

	private void hideView() {
		switch (mode) {
		case HIDE:
			AbstractTabbedView<MainWindow> section = panel.getSection();
			// isShowing is read before the tab is removed, and the section is refreshed only if
			// the view had been on screen, so that the tab selected in its place is updated.
			boolean isShowing = panel.isShowing();
			section.removeTab( panel );
			if (isShowing) {
				section.refresh();
			}
			break;
		case SHOW_MESSAGE:
			panel.setCurrentCard( NOT_AVAILABLE_KEY );
			break;
		}		
	}

	private void showView() {
		switch (mode) {
		case HIDE:
			AbstractTabbedView<MainWindow> section = panel.getSection();
			section.insertTabAt( panel.getName(), panel, tabIndex );
		case SHOW_MESSAGE:
			panel.setCurrentCard( "enabled" );
			break;
		}
	}

}
