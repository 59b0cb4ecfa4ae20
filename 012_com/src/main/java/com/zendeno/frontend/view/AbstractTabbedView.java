/*
 * Keeps a tab pane of dockable views inside a view container and maps each shown component back to
 * its view, so that selection, popup and middle-click events reach the right view. buildPanels
 * picks a bottom-aligned ViewTabbedPane or a SingleTabPane according to usesTabs(). buildLayout
 * adds only the real tab pane to the top panel, and buildBody attaches the change and mouse
 * listeners. Every other method uses the tab pane, so buildPanels must have run first. Views are
 * looked up through panelsByComponent, and panelFor unwraps a DockPanel to its view before that
 * lookup.
 */
package com.zendeno.frontend.view;

import com.app.ui.LookAndFeelUtils;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView.DockPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractTabbedView<F extends GraphModel>
extends ViewContainer<F>
implements ChangeListener {

	@Override
	public void onHidden() {
		// ignore
	}

	/**
	 * Each registered view is stored under itself as key, so a lookup succeeds whether a tab holds
	 * the view directly or a DockPanel that panelFor unwraps. Registering a view twice still
	 * leaves one entry.
	 */
	private Map<Component, DockableView<F>> panelsByComponent 
			= new HashMap<Component, DockableView<F>>();

	private JTabbedPane tabs;

	public AbstractTabbedView( F model, ViewContext<F> context ) {
		super( model, context );
	}

	abstract public String getKey();

	/**
	 * Gives null when nothing is selected or when the selected component was never registered.
	 */
	public String getSelectedName() {
		DockableView panel = panelFor( tabs.getSelectedComponent() );
		if (panel != null)
			return panel.getTitle();
		return null;
	}

	public void stateChanged( ChangeEvent event ) {
		if (event.getSource() == tabs) {
			onSelectionChanged();
		}
	}

	/**
	 * Runs on each selection change of the tab pane, so only the newly shown view pays for a
	 * refresh.
	 */
	protected void onSelectionChanged() {
		Component component = tabs.getSelectedComponent();
		if (component != null) {
			DockableView panel = panelFor( component );
			panel.refresh();
		}
	}

	public void refresh() {
		super.refresh();
		// The selected view is refreshed only when the state rules allow the current context;
		// otherwise only the container refreshes.
		if (getStateRules().allows( getContext() )) {
			DockableView panel = panelFor( tabs.getSelectedComponent() );
			if (panel != null) {
				panel.refresh();
			}
		}
	}

	/**
	 * Walks the tabs in order and compares each DockPanel's view by identity. The first match is
	 * selected and, if docked, its state is brought to front. The tab pane gets focus even when no
	 * tab matches.
	 */
	public void showTab( DockableView<F> panel ) {
		for(int i = 0; i < tabs.getTabCount(); i++) {
			DockPanel current = (DockPanel) tabs.getComponentAt( i );
			if (current.getView() == panel) {
				tabs.setSelectedIndex( i );
				if (panel.isDocked()) {
					panel.getCurrentState().toFront();
				}
				break;
			}
		}
		tabs.requestFocus();
	}

	/**
	 * Gives one entry per tab in tab order; a tab whose view is not registered gives a null entry.
	 */
	public List<DockableView<F>> getTabs() {
		int count = tabs.getTabCount();
		List<DockableView<F>> result = new ArrayList<DockableView<F>>();
		for(int i = 0; i < count; i++) {
			result.add( panelFor( tabs.getComponentAt( i ) ) );
		}
		return result;
	}

	protected void addTab( String name, DockableView<F> panel ) {
		addTabWithIcon( name, null, panel );
	}

	protected void addTabWithIcon( String name, Icon icon, DockableView<F> panel ) {
		registerPanel( panel );
		tabs.addTab( name, icon, panel );
		// Transparency is applied to the view's DockPanel, after the tab has been added.
		LookAndFeelUtils.makeTransparentRecursively( panel.getDockPanel() );
	}

	protected int getSelectedIndex() {
		return tabs.getSelectedIndex();
	}

	protected DockableView<F> getSelectedPanel() {
		return panelFor( tabs.getSelectedComponent() );
	}

	/**
	 * Used by single-panel containers. The cast holds only when usesTabs() returned false, which
	 * makes buildPanels create a SingleTabPane.
	 */
	protected void addPanel( DockableView<F> panel ) {
		registerPanel( panel );
		((SingleTabPane) tabs).setPanel( panel );
	}

	protected void removeTab( DockableView<F> panel ) {
		// The selection is read before removal. If the index is the same afterwards, the handler
		// runs directly so the view now at that index is refreshed.
		int selectedIndex = getSelectedIndex();
		tabs.remove( panel.getDockPanel() );
		panelsByComponent.remove( panel );
		if (selectedIndex == getSelectedIndex()) {
			onSelectionChanged();
		}
	}

	/**
	 * The view is looked up and unregistered before its tab is removed, because panelFor needs the
	 * component that is still at that index.
	 */
	protected void removeTabAt( int index ) {
		Component component = tabs.getComponentAt( index );
		panelsByComponent.remove( panelFor( component ) );
		tabs.removeTabAt( index );
	}

	protected void insertTab( String name, DockableView<F> panel ) {
		insertTabAt( name, panel, 0 );
	}

	protected void insertTabAt( String name, DockableView<F> panel, int position ) {
		tabs.insertTab( panel.getName(), null, panel, null, position );
		registerPanel( panel );
	}

	protected void setTabTitle( String name, DockableView<F> panel ) {
		// indexOfComponent gives -1 when the DockPanel is not in the pane, and
		// JTabbedPane.setTitleAt then throws IndexOutOfBoundsException.
		int index = tabs.indexOfComponent( panel.getDockPanel() );
		setTitleAt( name, index );
	}

	protected void setTitleAt( String name, int index ) {
		tabs.setTitleAt( index, name );
	}

	protected void selectPanel( DockableView<F> panel ) {
		tabs.setSelectedComponent( panel.getDockPanel() );
	}

	private void registerPanel( DockableView<F> panel ) {
		panelsByComponent.put( panel, panel );
	}

	@Override
	protected void buildPanels() {
		super.buildPanels();
		// Tabbed containers get a real pane with tabs along the bottom edge; the others get a pane
		// that only ever reports one panel.
		if (usesTabs()) {
			tabs = new ViewTabbedPane( JTabbedPane.BOTTOM );
		} else {
			tabs = new SingleTabPane();
		}
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		// A SingleTabPane is never added here; the subclass places the panel itself, as
		// HeapWalkerView does with its DockPanel.
		if (usesTabs()) {
			getTopPanel().add( tabs, BorderLayout.CENTER );
		}
	}

	@Override
	protected void buildBody() {
		super.buildBody();

		if (!usesTabs()) {
			return;
		}

		/* Refresh the newly selected tab whenever the selection changes.
		 */
		tabs.addChangeListener( this );

		// Popup triggers are checked on both press and release because platforms differ on which
		// event carries the trigger. Button 2 is the middle button.
		MouseListener listener = new MouseAdapter() {

			@Override
			public void mousePressed( MouseEvent event ) {
				if (event.isPopupTrigger()) {
					showPopup( event );
				} else if (event.getButton() == 2) {
					handleMiddleClick( event );
				}
			}
			@Override
			public void mouseReleased( MouseEvent event ) {
				if (event.isPopupTrigger()) {
					showPopup( event );
				}
			}
		};
		tabs.addMouseListener( listener );
	}

	protected boolean usesTabs() {
		return true;
	}

	/**
	 * indexAtLocation gives -1 outside the tab buttons. The menu is shown at the event coordinates
	 * relative to this container, and only if it has at least one item.
	 */
	private void showPopup( MouseEvent event ) {
		int x = event.getX();
		int y = event.getY();
		int index = tabs.indexAtLocation( x, y );
		if (index < 0) {
			return; // not on tab button
		}
		Component component = tabs.getComponentAt( index );
		DockableView<F> panel = panelFor( component );
		JPopupMenu menu = panel.getPopupMenu();
		if (menu.getComponentCount() > 0) {
			menu.show( this, x, y );
		}
	}

	private void handleMiddleClick( MouseEvent event ) {
		int index = tabs.indexAtLocation( event.getX(), event.getY() );
		if (index < 0) {
			return; // not on tab button
		}
		Component component = tabs.getComponentAt( index );
		DockableView<F> panel = panelFor( component );
		onMiddleClick( panel );
	}

	/**
	 * Hook for subclasses; receives the view whose tab was middle-clicked.
	 */
	protected void onMiddleClick( DockableView<F> panel ) {
		// no action by default
	}

	/**
	 * A DockPanel is first unwrapped to its view; any other component is looked up as it is. Both
	 * give null when nothing is registered.
	 */
	private DockableView<F> panelFor( Component component ) {
		if (component instanceof DockPanel) {
			DockPanel dock = (DockPanel) component;
			DockableView<F> panel = dock.getView();
			return panelsByComponent.get( panel );
		} else {
			return panelsByComponent.get( component );
		}
	}

}
