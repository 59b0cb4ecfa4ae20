/*
 * A button that opens a popup menu just below itself when pressed, and stays pressed while that
 * menu is open. The menu is either given to a constructor or built on first use by the
 * createPopupMenu hook. ensurePopupMenu is the single path to the menu, for both getPopupMenu and
 * the button model. PopupButtonModel holds back release and roll-off events while the menu shows,
 * then replays them from a listener when the menu closes.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DropdownButton extends JButton {
	public static final Icon MENU_ICON = IconLoader.getIcon("menu_12.png");
	
	private JPopupMenu popupMenu;
	/**
	 * Set once createPopupMenu has been called, so a null result is not retried on every press.
	 */
	private boolean popupCreated = false;
	
	public DropdownButton(String text, JPopupMenu menu) {
		super(text);
		init(menu);
	}
	
	public DropdownButton(String text, Icon icon, JPopupMenu menu) {
		super(text, icon);
		init(menu);
	}
	
	public DropdownButton(Icon icon, JPopupMenu menu) {
		super(icon);
		init(menu);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(popupMenu != null) popupMenu.setEnabled(enabled);
	}
	
	public JPopupMenu getPopupMenu() {
		return ensurePopupMenu();
	}
	
	private void init(JPopupMenu menu) {
		this.popupMenu = menu;
		setModel(new PopupButtonModel());
		// On macOS, these client properties pick a toolbar style for icon-only buttons and a
		// square, regular-size style for buttons with text.
		if(Util.isMacOS()) {
			if(getText() == null || getText().length() == 0) {
				putClientProperty("JButton.buttonType", "toolbar");
			} else {
				putClientProperty("JButton.buttonType", "square");
				putClientProperty("JComponent.sizeVariant", "regular");
			}
		}
	}
	
	// creates the popup lazily, at most once
	private JPopupMenu ensurePopupMenu() {
		if(popupMenu == null && !popupCreated) {
			popupMenu = createPopupMenu();
			popupCreated = true;
		}
		return popupMenu;
	}
	
	protected JPopupMenu createPopupMenu() {
		return null;
	}
	
	/**
	 * closing is true only while the close listener replays events, letting a release through even
	 * if the menu still reports itself visible; rolloverState keeps the last rollover value asked
	 * for.
	 */
	private class PopupButtonModel extends DefaultButtonModel {
		private boolean closing = false;
		private boolean rolloverState = false;
		private boolean listenerAdded = false;
		
		public void setPressed(boolean pressed) {
			if(pressed) {
				super.setPressed(true);
				Rectangle bounds = DropdownButton.this.getBounds();
				JPopupMenu menu = ensurePopupMenu();
				if(menu != null) {
					if(!listenerAdded) {
						menu.addPopupMenuListener(new PopupMenuListener() {
							public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
							public void popupMenuCanceled(PopupMenuEvent e) { }
							public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
								closing = true;
								if(isPressed()) {
									setPressed(false);
								}
								if(isRollover()) {
									setRollover(rolloverState);
								}
								closing = false;
							}
						});
						listenerAdded = true;
					}
			
					// getBounds is in the parent's coordinates, so showing the menu on the parent
					// at bounds.y + bounds.height puts its top-left at the button's bottom-left
					// corner.
					menu.show(DropdownButton.this.getParent(), bounds.x, bounds.y + bounds.height);
				}
			} else {
				if(closing || ensurePopupMenu() == null || !ensurePopupMenu().isVisible()) {
					super.setPressed(false);
				}
			}
		}
		
		public void setRollover(boolean rollover) {
			rolloverState = rollover;
			if(closing || rollover || ensurePopupMenu() == null || !ensurePopupMenu().isVisible()) {
				super.setRollover(rollover);
			}
		}
	}
}
