package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Toolbar action backed by a menu; its toggle button shows the menu as a popup.
 * <p>
 * This component assumes each item in the popup is an Action.
 */
public class ToggleSource extends ToolbarAction
{
	/**
	 * A menu that mirrors this action's icon and enabled state.
	 */
	public class MenuEntryItem extends LocalizedMenu
	{
		public MenuEntryItem(String label)
		{
			super(label);
			
			// The icon is read once. Later changes to SmallIcon are not followed.
			setIcon((Icon)ToggleSource.this.getValue("SmallIcon"));

			setName(ToggleSource.this.getClass().getName());
			
			ToggleSource.this.addPropertyChangeListener(event -> 
			{
				if (event.getPropertyName().equals("enabled")) 
				{
					// Assumes the new value of "enabled" is a Boolean.
					setEnabled((Boolean)event.getNewValue());
				}
			});
			
			setEnabled(ToggleSource.this.isEnabled());
		}
	}

	/**
	 * This flag is separate from the one in PopupMenuButton. The next toggle popup consumes it.
	 */
	private static boolean alignRight;
	
	/**
	 * Call before popup is shown to align to the right, then pop off after.
	 */
	public synchronized static void alignNextPopupRight()
	{
		alignRight = true;
	}
	
	private JMenu menu;
	
	/**
	 * The item at defaultIndex must be a JMenuItem that has an Action, unless the menu is empty.
	 */
	public ToggleSource(final JMenu awtMenu, int defaultIndex)
	{
		setupFromMenu(awtMenu, defaultIndex);
		
		// Default to disabled.
		setEnabled(false);
	}
	
	/**
	 * Constructor for subclasses.
	 */
	protected ToggleSource()
	{
		// Intentionally blank.
	}
	
	protected void setupFromMenu(final JMenu awtMenu, int defaultItem)
	{
		menu = awtMenu;

		// The popup is refreshed on look and feel changes even while it is hidden.
		ComponentConfigurer.registerComponent(awtMenu.getPopupMenu());
		addPopupListener(awtMenu);
		setActionName(awtMenu.getText());
		
		// Only items present at this point get this action as their listener. Items added later do
		// not.
		createToggleButtonBase();
		copyItemProperties(defaultItem);

		// The method reference does not capture this, so the weak key can still be collected.
		ComponentConfigurer.addListener(this, ToggleSource::updateMenuUI);
	}
	
	protected void addPopupListener(final JMenu awtMenu)
	{
		awtMenu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
			{
				onPopupVisible(awtMenu.getPopupMenu());
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
			{
				// not needed
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent evt)
			{
				// not needed
			}
		});
	}
	
	/**
	 * Refresh the menu UI layer.
	 */
	private void updateMenuUI()
	{
		menu.updateUI();
	}
	
	/**
	 * Plain buttons are not supported; only the toggle button is.
	 */
	@Override
	public JButton createButton(boolean withoutText, boolean smallIcons)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public JToggleButton createToggleButton(boolean withoutText, boolean smallIcons)
	{
		JToggleButton button = super.createToggleButton(withoutText, smallIcons);
		// Lets the button be traced back to this action.
		button.putClientProperty(ToolbarAction.buttonActionKey, this);
		unbind(button);
		// The model is swapped between unbinding and rebinding the button.
		button.setModel(new ToggleMenuButtonModel(button));
		
		// Bind the custom button.
		bind(button, withoutText);
		
		return button;
	}

	/**
	 * Copy the icons and toolbar text of the chosen menu item's action.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Sources that are not menu items, such as a separator passed through activateItem, copy
		// nothing.
		Object actionSource = event.getSource();
		
		if (actionSource instanceof JMenuItem && shouldCopyProperties())
		{
			JMenuItem menuItem = (JMenuItem)actionSource;
			Action action = menuItem.getAction();

			Object icon = action.getValue("SmallIcon");
			
			// A null value does not overwrite here, unlike in copyItemProperties.
			if (icon != null)
			{
				putValue("SmallIcon", icon);
			}

			icon = action.getValue("largeIcon");
			
			if (icon != null)
			{
				putValue("largeIcon", icon);
			}

			Object text = action.getValue("toolbarText");
			
			if (text != null)
			{
				putValue("toolbarText", text);
			}
		}
	}
	
	/**
	 * Whether to copy properties, including text and icon, on startup and each time an action
	 * is performed.
	 */
	protected boolean shouldCopyProperties()
	{
		return true;
	}

	@Override
	public void setEnabled(boolean iEnabled)
	{
		super.setEnabled(iEnabled);
		
		// The menu is null until setupFromMenu has run.
		menu.setEnabled(iEnabled);
	}
	
	/**
	 * Returns the real menu.
	 */
	public JMenu getMenu()
	{
		return menu;
	}
	
	/**
	 * Mimic a menu item being clicked.
	 */
	public void activateItem(int index)
	{
		// The index counts every popup component, separators included. An index out of range
		// throws.
		JPopupMenu popup = menu.getPopupMenu();
		Component item = popup.getComponent(index);
		
		// Only this action is run, not the item's own action.
		actionPerformed(new ActionEvent(item, 0, null));
	}
	
	/**
	 * Adds the action to the menu and passes the created item to the action.
	 */
	protected JMenuItem createMenuItem(ToolbarAction action, JMenu aMenu)
	{
		JMenuItem menuitem = aMenu.add(action);
		
		action.setComponentName(menuitem);
		return menuitem;
	}
	
	/**
	 * Add this action as listener to the menu items, but don't create a button.
	 */
	private void createToggleButtonBase()
	{
		JPopupMenu popup = menu.getPopupMenu();
		
		// The count is read once, before the loop.
		for (int x = 0, n = popup.getComponentCount(); x < n; x++)
		{
			Component c = popup.getComponent(x);
			
			// Add the action listeners to the items.
			if (c instanceof JMenuItem)
			{
				JMenuItem menuitem = (JMenuItem)c;

				menuitem.addActionListener(this);
			}
		}
	}
	
	private void copyItemProperties(int defaultIndex)
	{
		if (shouldCopyProperties())
		{
			JPopupMenu popup = menu.getPopupMenu();
			
			// An empty menu leaves the current values unchanged.
			if (popup.getComponentCount() == 0)
			{
				return;
			}
			
			// Null values are copied as well, which clears the toolbar icon and text.
			Component c = popup.getComponent(defaultIndex);
			JMenuItem menuitem = (JMenuItem)c;
			Action action = menuitem.getAction();
			
			// Initialize icon.
			putValue("SmallIcon", action.getValue("SmallIcon"));
			putValue("largeIcon", action.getValue("largeIcon"));
			putValue("toolbarText", action.getValue("toolbarText"));
		} 		
	}
	
	/**
	 * Action to perform when popup shows.
	 */
	protected void onPopupVisible(JPopupMenu aPopup)
	{
		// Intentionally blank.
	}

	/**
	 * Model for toggle to properly handle popup buttons plus aligning the menu to the right.
	 */
	private class ToggleMenuButtonModel extends JToggleButton.ToggleButtonModel
	{
		private JToggleButton button;
		private boolean closing = false;
		private boolean savedRollover = false;
		
		private ToggleMenuButtonModel(JToggleButton iButton)
		{
			button = iButton;

			// Each created toggle button adds one more listener to the same popup.
			menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
			{
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
				{
					closing = true;
					// The closing flag lets this deselect pass while the popup is still visible.
					if (isSelected()) setSelected(false);
					if (isRollover()) setRollover(savedRollover);
					closing = false;
				}
				
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
				{
					// Intentionally blank.
				}
				
				@Override
				public void popupMenuCanceled(PopupMenuEvent evt)
				{
					// Intentionally blank.
				}
			});
		}
		
		@Override
		public void setSelected(boolean b)
		{
			if (b)
			{
				super.setSelected(true);
				
				Rectangle bounds = button.getBounds();
				JPopupMenu popup = menu.getPopupMenu();
				int x;
				
				if (alignRight)
				{
					final Dimension size = popup.getPreferredSize();
					// For example, with bounds x=10, width=30 and a popup 100 wide, x is -60.
					x = bounds.x + bounds.width - size.width;
					alignRight = false;
				}
				else
				{
					x = bounds.x;
				}
				
				popup.show(button.getParent(), x, bounds.y + bounds.height);
			}
			else
			{
				// A deselect is ignored while the popup is visible, so the button stays selected
				// while the menu is open.
				if (closing || !menu.getPopupMenu().isVisible())
				{
					super.setSelected(false);
				}
			}
		}

		@Override
		public void setRollover(boolean b)
		{
			savedRollover = b;
			
			if (closing || b || !menu.getPopupMenu().isVisible())
			{
				super.setRollover(b);
			}
		}
	}
}
