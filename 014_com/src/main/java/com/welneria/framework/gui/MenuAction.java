/*
 * A toolbar action that stands for a JMenu. Its toggle buttons open the menu's popup under the
 * button and stay selected while the popup is open. Choosing an item copies that item's icons and
 * toolbar text onto the action, so the button shows the last choice. initMenu must run before use,
 * from the public constructor or from a subclass after the protected constructor: it sets the
 * menu, registers the action on the items and copies the default item's icons. Enabled state is
 * mirrored to the menu and to each MenuButton.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuAction extends ToolbarAction {
	/**
	 * A static one-shot flag shared by every instance: after alignPopupRight, the next popup
	 * opened by any MenuAction aligns its right edge with the button, and setSelected then clears
	 * the flag.
	 */
	private static boolean rightAligned;
	private JMenu menu;
	
	public static synchronized void alignPopupRight() {
		rightAligned = true;
	}
	
	public MenuAction(JMenu menu, int defaultItem) {
		this.initMenu(menu, defaultItem);
		// Starts disabled, which through setEnabled also disables the menu.
		this.setEnabled(false);
	}
	
	protected MenuAction() {}
	
	protected void initMenu(JMenu mainMenu, int defaultItem) {
		this.menu = mainMenu;
		putValue(NAME, mainMenu.getText());
		
		this.addItemListeners();
		this.copyIconsFrom(defaultItem);
	}
	
	public JButton createButton(boolean text, boolean icon) {
		throw new UnsupportedOperationException();
	}
	
	public JToggleButton createToggleButton(boolean text, boolean icon) {
		JToggleButton button = super.createToggleButton(text, icon);
		// The button is tagged with this action, and its model is swapped for MenuToggleModel
		// between unbind and bind.
		button.putClientProperty(buttonActionKey, this);
		this.unbind(button);
		button.setModel(new MenuToggleModel(button));
		this.bind(button, text);
		return button;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source instanceof JMenuItem && this.shouldCopyIcons()) {
			Action action = ((JMenuItem)source).getAction();
			Object value = action.getValue(SMALL_ICON);
			if(value != null) {
				this.putValue(SMALL_ICON, value);
			}
			value = action.getValue("largeIcon");
			if(value != null) {
				this.putValue("largeIcon", value);
			}
			value = action.getValue("toolbarText");
			if(value != null) {
				this.putValue("toolbarText", value);
			}
		}
	}
	
	protected boolean shouldCopyIcons() {
		return true;
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		menu.setEnabled(enabled);
	}
	
	public JMenu getMenu() {
		return menu;
	}
	
	public void activateItem(int index) {
		// The item at index becomes the event source, so this only copies that item's icons and
		// text onto the action; the item's own action is not run.
		this.actionPerformed(new ActionEvent(menu.getPopupMenu().getComponent(index), 0, null));
	}
	
	protected JMenuItem addToMenu(ToolbarAction action, JMenu menu) {
		JMenuItem item = menu.add(action);
		action.setComponentName(item);
		return item;
	}
	
	private void addItemListeners() {
		//add listeners to underlying menu items
		JPopupMenu popup = menu.getPopupMenu();
		int len = popup.getComponentCount();
		// Only items present when initMenu runs are registered; components that are not
		// JMenuItems, such as separators, are skipped.
		for(int i = 0; i < len; i++) {
			Component comp = popup.getComponent(i);
			if(comp instanceof JMenuItem) {
				((JMenuItem)comp).addActionListener(this);
			}
		}
	}
	
	private void copyIconsFrom(int defaultItem) {
		//by default, copy icons from defaultItem
		if(this.shouldCopyIcons()) {
			JPopupMenu popup = menu.getPopupMenu();
			if(popup.getComponentCount() == 0) return;
			// The component at defaultItem is cast to JMenuItem, and its values are copied even
			// when null, unlike in actionPerformed.
			Action action = ((JMenuItem)popup.getComponent(defaultItem)).getAction();
			this.putValue(SMALL_ICON, action.getValue(SMALL_ICON));
			this.putValue("largeIcon", action.getValue("largeIcon"));
			this.putValue("toolbarText", action.getValue("toolbarText"));
		}
	}
	
	private class MenuToggleModel extends JToggleButton.ToggleButtonModel {
		private JToggleButton button;
		private boolean closing = false;
		private boolean rolloverState = false;
		
		private MenuToggleModel(JToggleButton button) {
			this.button = button;
			// Each toggle model adds its own listener to the shared popup; the listener replays
			// the deselect and rollover that were held back while the popup was open.
			menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
				public void popupMenuCanceled(PopupMenuEvent e) { }
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					closing = true;
					if(isSelected()) {
						setSelected(false);
					}
					if(isRollover()) {
						setRollover(rolloverState);
					}
					closing = false;
				}
			});
		}
		
		public void setSelected(boolean selected) {
			if(selected) {
				super.setSelected(true);
				
				Rectangle bounds = button.getBounds();
				JPopupMenu popup = menu.getPopupMenu();
				int x;
				if(rightAligned) {
					// Example: a button at x 100 and 30 wide, with a popup 200 wide, gives x =
					// -70, so the popup ends at the button's right edge.
					x = bounds.x + bounds.width - popup.getPreferredSize().width;
					rightAligned = false;
				} else {
					x = bounds.x;
				}
				popup.show(button.getParent(), x, bounds.y + bounds.height);
			} else {
				// While the popup is visible a deselect is ignored, so the button stays selected
				// until the close listener sets closing.
				if(closing || !menu.getPopupMenu().isVisible()) {
					super.setSelected(false);
				}
			}
		}
		
		public void setRollover(boolean rollover) {
			rolloverState = rollover;
			if(closing || rollover || !menu.getPopupMenu().isVisible()) {
				super.setRollover(rollover);
			}
		}
	}
	
	/**
	 * A button that takes its icon and name from the enclosing action and follows the action's
	 * enabled property changes.
	 */
	public class MenuButton extends KeyBindings {
		
		public MenuButton(String toolTip) {
			super(toolTip);
			this.setIcon((Icon)MenuAction.this.getValue(SMALL_ICON));
			this.setName(MenuAction.this.getClass().getName());
			MenuAction.this.addPropertyChangeListener((PropertyChangeEvent e) -> {
				if(e.getPropertyName().equals("enabled")) {
					setEnabled((Boolean)e.getNewValue());
				}
			});
			setEnabled(MenuAction.this.isEnabled());
		}
	}
}
