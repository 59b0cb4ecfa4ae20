/*
 * A popup menu with three radio items for icon size: large with text, large, and small. Subclasses
 * apply a size and report the current one. Picking an item applies that size, then hands it to
 * ToolbarAction under the key from getPreferenceKey and refreshes that group. Before the popup or
 * a host JMenu opens, the radio for the current size is selected, so the check mark follows
 * changes made elsewhere.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.IconSize;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings({
	"serial"
})
public abstract class IconSizeMenu extends DefaultPopupMenu implements ActionListener {
	
	// An EnumMap iterates in enum declaration order, not insertion order, so addToMenu adds items
	// in that order.
	private EnumMap<IconSize, JRadioButtonMenuItem> sizeItems;
	// The group keeps at most one size item selected at a time.
	private ButtonGroup sizeGroup;
	
	public IconSizeMenu() {
		super();
		
		sizeItems = new EnumMap<>(IconSize.class);
		sizeGroup = new ButtonGroup();
		
		addSizeItem(IconSize.LARGE_WITH_TEXT);
		addSizeItem(IconSize.LARGE);
		addSizeItem(IconSize.SMALL);
	}
	
	protected abstract void applySize(IconSize size);
	
	protected abstract IconSize currentSize();
	
	// The default null key is passed unchanged to ToolbarAction.setTagSize and refreshGroup;
	// subclasses override it to store sizes under their own key.
	protected String getPreferenceKey() {
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources that are not one of the size items give null and are ignored.
		final IconSize size = findSize((JMenuItem)e.getSource());
		if(size != null) {
			applySize(size);
			final String key = getPreferenceKey();
			ToolbarAction.setTagSize(key, size);
			ToolbarAction.refreshGroup(key);
		}
	}
	
	// Compares by identity, because the same item objects were stored in the map when they were
	// created.
	private IconSize findSize(JMenuItem item) {
		for(final Map.Entry<IconSize, JRadioButtonMenuItem> entry : sizeItems.entrySet()) {
			if(entry.getValue() == item) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	private void addSizeItem(IconSize size) {
		JRadioButtonMenuItem mi = new JRadioButtonMenuItem(size.getTitle());
		mi.addActionListener(this);
		sizeItems.put(size, mi);
		add(mi);
		sizeGroup.add(mi);
	}
	
	@Override
	public void show(Component invoker, int x, int y) {
		// currentSize must return one of the three sizes added in the constructor, since any other
		// value has no item in the map.
		sizeItems.get(currentSize()).setSelected(true);
		super.show(invoker, x, y);
	}
	
	public void addToolBarPopup(final JToolBar toolBar) {
		toolBar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPopupIfTriggered(e);
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				showPopupIfTriggered(e);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopupIfTriggered(e);
			}
			
			// The trigger is checked on press, release and click because platforms differ in which
			// mouse event carries it.
			private void showPopupIfTriggered(MouseEvent e) {
				if(e.isPopupTrigger()) {
					show(toolBar, e.getX(), e.getY());
				}
			}
		});
	}
	
	public void addToMenu(JMenu menu) {
		for(JRadioButtonMenuItem item : sizeItems.values()) {
			menu.add(item);
		}
		// The selection is synced each time the host menu opens, just as show does for the
		// standalone popup.
		menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				sizeItems.get(currentSize()).setSelected(true);
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// do nothing
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// do nothing
			}
		});
	}
}
