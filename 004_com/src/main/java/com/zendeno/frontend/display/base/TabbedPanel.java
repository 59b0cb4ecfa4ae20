/*
 * Lays out child DockableViews as tabs along the bottom of a section panel and keeps the owner's
 * menus and actions in step with the selected tab. A selection change reaches stateChanged, and
 * updateSelection then updates the selected view or clears the owner's settings dialog, properties
 * action and menus when no tab remains. addSectionFilter, removeView, setViewTitle and
 * setSelectedView find a view's tab through its dock container. Mouse presses and releases open
 * the tab's popup menu or pass middle clicks to onMiddleClick.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.FocusIndicator;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.navigation.LeafViewNode;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TabbedPanel<F extends FrameSession> extends SectionViewFilterPanel<F> implements ChangeListener
{
	private JTabbedPane tabs;

	public TabbedPanel(F owner, ViewDescriptor<F> model)
	{
		super(owner, model);
	}

	public String getSelectedTitle()
	{
		DockableView view = getViewFor(tabs.getSelectedComponent());
		if (view != null)
			return view.getTitle();
		else
			return null;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == tabs)
			updateSelection();
	}

	protected void updateSelection()
	{
		// getViewFor must return a view for every tab component, since its result is used without
		// a null check.
		Component component = tabs.getSelectedComponent();
		if (component != null)
			getViewFor(component).updateView();
		else
		{
			getOwner().getViewAction().setSettingsDialog((AbstractSettingsDialog) null);
			getOwner().getPropertiesAction().setDelegate((Action) null);
			resetOwnerState();
		}
	}

	@Override
	public void updateView()
	{
		super.updateView();
		// Child views are only updated while the model reports this panel as available.
		if (getModel().isAvailable(this))
		{
			DockableView view = getViewFor(tabs.getSelectedComponent());
			if (view != null)
				view.updateView();
		}
	}

	@Override
	public void addSectionFilter(DockableView<F> view)
	{
		// Linear scan matching each tab's container to the view; focus returns to the tab strip
		// even when no tab matches.
		for (int i = 0; i < tabs.getTabCount(); ++i)
		{
			DockableView.DetachableContainer container = (DockableView.DetachableContainer) tabs.getComponentAt(i);
			if (container.getView() == view)
			{
				tabs.setSelectedIndex(i);
				// A detached view's tab is still selected, and its separate window is also brought
				// to the front.
				if (view.isDetached())
					view.getFrame().toFront();
				break;
			}
		}
		tabs.requestFocus();
	}

	protected void addView(String title, Icon icon, DockableView<F> view)
	{
		addChildView((LeafViewNode) view);
		tabs.addTab(title, icon, view);
		SwingUtils.makeTransparentRecursive(view.getDockPanel());
	}

	protected int getSelectedIndex()
	{
		return tabs.getSelectedIndex();
	}

	protected int getTabCount()
	{
		return tabs.getTabCount();
	}

	protected DockableView<F> getSelectedView()
	{
		return getViewFor(tabs.getSelectedComponent());
	}

	protected void removeView(DockableView<F> view)
	{
		// JTabbedPane fires a change only when the index changes: removing the selected tab 1 of
		// three leaves index 1 on the former third tab, so updateSelection is called here for it.
		int selectedIndex = getSelectedIndex();
		tabs.remove(view.getDockPanel());
		removeChildView((LeafViewNode) view);
		if (selectedIndex == getSelectedIndex())
			updateSelection();
	}

	protected void setViewTitle(String title, DockableView<F> view)
	{
		setTabTitle(title, tabs.indexOfComponent(view.getDockPanel()));
	}

	protected void setTabTitle(String title, int index)
	{
		tabs.setTitleAt(index, title);
	}

	protected void setSelectedView(DockableView<F> view)
	{
		tabs.setSelectedComponent(view.getDockPanel());
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();
		tabs = new ToolWindow(JTabbedPane.BOTTOM);
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		getContentPanel().add(tabs, BorderLayout.CENTER);
	}

	@Override
	protected void registerListeners()
	{
		super.registerListeners();
		tabs.addChangeListener(this);
		tabs.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				// Popup triggers are tested on both press and release because platforms report
				// them on different events.
				if (event.isPopupTrigger())
					showPopup(event);
				else if (event.getButton() == MouseEvent.BUTTON2)
					handleMiddleClick(event);
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				if (event.isPopupTrigger())
					showPopup(event);
			}
		});
	}

	private void showPopup(MouseEvent event)
	{
		int x = event.getX();
		int y = event.getY();
		int index = tabs.indexAtLocation(x, y);
		if (index < 0)
			return;

		Component component = tabs.getComponentAt(index);
		JPopupMenu menu = getViewFor(component).getPopupMenu();
		// Views whose popup menu is empty show nothing.
		if (menu.getComponentCount() > 0)
		{
			menu.show(this, x, y);
		}
	}

	private void handleMiddleClick(MouseEvent event)
	{
		int index = tabs.indexAtLocation(event.getX(), event.getY());
		if (index < 0)
			return;

		Component component = tabs.getComponentAt(index);
		onMiddleClick(getViewFor(component));
	}

	protected void onMiddleClick(DockableView<F> view)
	{
	}

	/**
	 * No wrap-around: with three tabs and index 2 selected, nothing changes.
	 */
	public void selectNextTab()
	{
		int selectedIndex = tabs.getSelectedIndex();
		if (selectedIndex < tabs.getTabCount() - 1)
			tabs.setSelectedIndex(selectedIndex + 1);
	}

	public void selectPreviousTab()
	{
		int selectedIndex = tabs.getSelectedIndex();
		if (selectedIndex > 0)
			tabs.setSelectedIndex(selectedIndex - 1);
	}

	/**
	 * The first call focuses the tab strip; a second call, with the strip focused, moves focus
	 * into the selected view.
	 */
	public void focusSelected()
	{
		if (tabs.hasFocus())
			getSelectedView().focusView();
		else
			tabs.requestFocusInWindow();

		// Queued so the indicator updates after the focus request has been processed.
		EventQueue.invokeLater(FocusIndicator::update);
	}

}
