package com.zendeno.frontend.view;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class SingleTabPane
		extends JTabbedPane {

	private DockableView panel;

	public DockableView getPanel() {
		return panel;
	}

	public void setPanel( DockableView panel ) {
		this.panel = panel;
	}
	
	@Override
	public Component getSelectedComponent() {
		return panel;
	}

	@Override
	public void setSelectedComponent( Component component ) {
		// ignored, the pane always shows its single panel
	}

	@Override
	public int getTabCount() {
		// With no panel set it reports zero tabs, so loops over tabs do nothing.
		return panel == null ? 0 : 1;
	}

	@Override
	public Component getComponentAt( int index ) {
		// Any index returns the single panel.
		return panel;
	}

	@Override
	public void setSelectedIndex( int index ) {
		// nothing to do here
	}

	@Override
	public void requestFocus() {
		// nothing to do here
	}

	@Override
	public int indexAtLocation( int x, int y ) {
		// Every location maps to the one panel, so popups and middle clicks always target it.
		return 0;
	}
}
