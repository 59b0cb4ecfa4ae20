package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.ObservableComponent;
import com.welneria.framework.gui.TitledMenu;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.allocation2.Messages2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu that allows the user to switch between different liveness mode (GCed, live, all).
 */
public class LivenessMenu extends TitledMenu {

	/**
	 * Name for the property that will change when another view mode has been selected.
	 */
	public static final String VIEW_MODE = "viewMode";

	/**
	 * Property name compared against the events of the bound component to mirror its enabled
	 * state.
	 */
	private static final String ENABLED_PROPERTY = "enabled";

	private static final Icon liveSmallIcon = Resources.getIcon("gcmode_live_16.png");
	private static final Icon liveLargeIcon = Resources.getIcon("gcmode_live_24.png");
	private static final Icon gcedSmallIcon = Resources.getIcon("gcmode_gced_16.png");
	private static final Icon gcedLargeIcon = Resources.getIcon("gcmode_gced_24.png");
	private static final Icon allSmallIcon = Resources.getIcon("gcmode_all_16.png");
	private static final Icon allLargeIcon = Resources.getIcon("gcmode_all_24.png");

	/**
	 * Starts as LIVE, matching the first radio item that buildItems selects.
	 */
	private LivenessMode mode = LivenessMode.LIVE;
	/**
	 * Always true here, so the ButtonGroup is always created and getSelectedModeName can rely on
	 * it.
	 */
	private boolean useRadioButtons = true;
	private ButtonGroup group;

	/**
	 * Creates the menu.
	 *
	 * @param component Component to base the enabled state on. Can be <code>null</code>.
	 * @param listener Listener that will be notified when the selected view mode has changed
	 */
	public LivenessMenu(ObservableComponent component, PropertyChangeListener listener) {
		// The title is set later in buildItems from the message bundle.
		super("");
		buildItems();
		addPropertyChangeListener(listener);
		// Binding comes last, so the enabled state follows the component only once all items
		// exist.
		bindEnabled(component);
	}

	/**
	 * Returns the name of the view mode that is currently selected.
	 *
	 * @return see method description
	 */
	public String getSelectedModeName() {
		// Requires radio-button mode; with plain items group would be null.
		Enumeration elements = group.getElements();
		while(elements.hasMoreElements()) {
			JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) elements.nextElement();
			if(menuItem.isSelected()) {
				return menuItem.getText();
			}
		}

		// An empty string means no item is selected.
		return "";
	}

	/**
	 * Selects the menu item of the specified liveness mode and returns its index or -1
	 * if no matching mode has been found.
	 *
	 * @param mode mode to select
	 * @return see method description
	 */
	public int selectMode(LivenessMode mode) {
		// The field is updated even when no item matches, and no VIEW_MODE event is fired for a
		// programmatic selection.
		this.mode = mode;

		int count = getPopupMenu().getComponentCount();
		for(int i = 0; i < count; i++) {
			// Assumes every popup component is a menu item driven by a LivenessModeAction, which
			// holds for the items added in buildItems.
			JMenuItem component = (JMenuItem) getPopupMenu().getComponent(i);
			LivenessModeAction action = (LivenessModeAction) component.getAction();
			if(action.mode == mode) {
				// Within the ButtonGroup, selecting this item deselects the previously selected
				// one.
				component.setSelected(true);
				return i;
			}
		}

		return -1;
	}

	/**
	 * Follows the enabled state of the specified component. If the component is <code>null</code>,
	 * nothing is done.
	 *
	 * @param component Component to base the enabled state on. Can be <code>null</code>.
	 */
	public void bindEnabled(ObservableComponent component) {
		// A null component is allowed, and the menu then keeps its own enabled state.
		if(component == null) {
			return;
		}

		component.addPropertyChangeListener(evt -> {
			if(evt.getPropertyName().equals(ENABLED_PROPERTY)) {
				// The new value is unboxed, so an "enabled" event must carry a non-null Boolean.
				setEnabled((Boolean) evt.getNewValue());
			}
		});
	}

	/**
	 * Creates the menu items, one for each view mode.
	 */
	private void buildItems() {
		this.setText(Messages2.getMessage("change.liveness.mode.action"));

		// The order defines item indexes and the default selection: LIVE is index 0.
		LivenessModeAction[] actions = {
			new LivenessModeAction(LivenessMode.LIVE, liveSmallIcon, liveLargeIcon, Messages2.getMessage("live.objects.toolbar")),
			new LivenessModeAction(LivenessMode.GCED, gcedSmallIcon, gcedLargeIcon, Messages2.getMessage("gced.objects.toolbar")),
			new LivenessModeAction(LivenessMode.ALL, allSmallIcon, allLargeIcon, Messages2.getMessage("all.objects.toolbar")),
		};

		if(useRadioButtons) {
			group = new ButtonGroup();
		}

		for(int i = 0; i < actions.length; i++) {
			LivenessModeAction action = actions[i];
			if(useRadioButtons) {
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
				// The item is named after the enum constant so it can be looked up by mode.
				menuItem.setName(action.mode.name());
				add(menuItem);
				group.add(menuItem);

				// The repeated useRadioButtons check is redundant inside this branch.
				if(i == 0 && useRadioButtons) {
					menuItem.setSelected(true);
				}
			}
			else {
				add(new JMenuItem(action));
			}
		}
	}

	/**
	 * Menu item for a view mode.
	 */
	private class LivenessModeAction extends ButtonSpec {

		private LivenessMode mode;

		/**
		 * The display name comes from the mode, and the label is used only as toolbar text.
		 */
		private LivenessModeAction(LivenessMode mode, Icon smallIcon, Icon largeIcon, String label) {
			this.setActionName(StringUtils.decapitalize(mode.getDisplayName()));
			this.putValue("SmallIcon", smallIcon);
			this.putValue("largeIcon", largeIcon);
			this.setToolbarText(label);
			this.mode = mode;
		}

		/**
		 * When clicked, the selected mode is stored as a field and all registered listeners are notified of the mode change.
		 *
		 * @param e Action event
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			LivenessMode before = LivenessMenu.this.mode;
			LivenessMenu.this.mode = this.mode;
			// firePropertyChange sends no event when before equals the new mode, so re-clicking
			// the current item notifies no one.
			LivenessMenu.this.firePropertyChange(VIEW_MODE, before, this.mode);
		}

	}

}
