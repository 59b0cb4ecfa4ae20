/*
 * Section that holds one heap walker panel without tabs. usesTabs() returns false, so the base
 * class builds a SingleTabPane. buildPanels creates the inner panel, and buildLayout registers it
 * with addPanel and places its DockPanel directly in the top panel. Lifecycle calls pass through
 * to the panel, and trace stream events save and restore three of its flags.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions2.HeapWalkerActions;
import com.zendeno.frontend.view.DockableView.DockPanel;

import java.awt.BorderLayout;

public class HeapWalkerView
extends SectionView {

	/**
	 * Static because it runs as an argument to the super call; it gives a persistent Host as
	 * context.
	 */
	private static ViewContext<MainWindow> createContext() {
		Host host = new Host();
		host.setPersistent( true );
		return host;
	}

	private static final String VIEW_ID = "zendeno.views.heapwalker";
	
	private com.zendeno.frontend.view.heapwalker.HeapWalkerView panel;

	public HeapWalkerView( MainWindow window, HeapWalkerActions actions ) {
		super( window, actions, createContext() );
		init();
	}

	public String getKey() {
		return VIEW_ID;
	}

	public com.zendeno.frontend.view.heapwalker.HeapWalkerView getPanel() {
		return panel;
	}

	public void onStart() {
		panel.onStart();
	}

	public void onStop() {
		panel.onStop();
	}

	public void onRefresh() {
		panel.onRefresh();
	}

	public void onDeactivate() {
		panel.onDeactivate();
	}

	public void onDispose() {
	}

	public void refreshPanel() {
		panel.refreshView();
	}

	/**
	 * Writes the snapshot, hidden and deep flags in that order; onEventRemoved reads them back in
	 * the same order.
	 */
	public void onEventReceived( TraceStream stream ) {
		stream.writeHasSnapshot( panel.hasSnapshot() );
		stream.writeShowHidden( panel.isShowHidden() );
		stream.writeDeepMode( panel.isDeepMode() );
	}

	public void onEventRemoved( TraceStream stream ) {
		// A reset stream restores the defaults: snapshot present, hidden objects off, deep mode
		// off.
		if (stream.isReset()) {
			panel.setHasSnapshot( true );
			panel.setShowHidden( false );
			panel.setDeepMode( false );
		} else {
			panel.setHasSnapshot( stream.readHasSnapshot() );
			panel.setShowHidden( stream.readShowHidden() );
			panel.setDeepMode( stream.readDeepMode() );
		}
	}

	@Override
	public void onUpdate() {
		// Any current snapshot is discarded on update.
		if (panel.hasSnapshot()) {
			panel.discardCurrentSnapshot();
		}
	}

	@Override
	protected void buildPanels() {
		super.buildPanels();
		panel = new com.zendeno.frontend.view.heapwalker.HeapWalkerView( this );
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		// The DockPanel is added to the top panel here, because the base buildLayout adds nothing
		// when usesTabs() is false.
		addPanel( panel );
		DockPanel dock = panel.getDockPanel();
		dock.showView();
		getTopPanel().add( dock, BorderLayout.CENTER );
	}

	@Override
	protected boolean usesTabs() {
		return false;
	}

}
