/*
 * Abstract Swing action that builds toolbar buttons, toggle buttons and menu items and keeps them
 * in step with its values. Each configured component gets its own PropertyChangeListener on the
 * action, stored in listenersByButton so unbindButton can remove it. That listener copies icon,
 * toolbar text, selection, enabled state, visibility and tooltip when the matching value changes.
 * Static state is shared by every action: size overrides, a size per button group tag, the number
 * of text parts, and a weak list of buttons bound as large. After setGroupIconSize,
 * refreshButtonGroup rebinds and resizes that group's buttons.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.ButtonSize;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.WeakList;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

public abstract class ToolbarAction extends AbstractAction {
	/**
	 * When set, these replace the UiConstants button sizes in applyButtonSize; null falls back to
	 * the defaults.
	 */
	private static Dimension largeSizeOverride;
	private static Dimension smallSizeOverride;

	public static final Object BUTTON_ACTION_KEY = "buttonAction";
	public static final Object TEXT_FIELD_BUTTON_KEY = "isTextFieldButton";

	public static final String LARGE_ICON_KEY = "largeIcon";
	public static final String SELECTED_KEY = "selected";
	public static final String TOOLBAR_TEXT_KEY = "toolbarText";
	public static final String COMPONENT_NAME_KEY = "componentName";
	public static final String BUTTON_GROUP_TAG_KEY = "buttonGroupTag";
	public static final String BUTTON_VISIBLE_KEY = "buttonVisible";
	public static final String TOGGLE_MODEL_KEY = "toggleButtonModel";
	private static final String NO_TEXT_KEY = "noText";

	private static int iconCount = 1;
	private static final int ICON_WIDTH = 36;

	private static final String ENABLED_KEY = "enabled";
	public static final String NO_VISIBILITY_CHANGE_KEY = "noVisibilityChange";

	/**
	 * Holds buttons bound as large, weakly so discarded buttons can be collected;
	 * refreshButtonGroup walks this list.
	 */
	private static WeakList<AbstractButton> allButtons = new WeakList<AbstractButton>();
	private static Map<String, ButtonSize> groupSizes = new HashMap<String, ButtonSize>();

	static {
		// An action with no group tag looks up the null key, which HashMap allows, so it defaults
		// to LARGE. A tag that was never registered yields null, which counts as large but not as
		// LARGE_WITH_TEXT.
		groupSizes.put(null, ButtonSize.LARGE);
	}

	private static final int toggleGap;

	static {
		// Measured once, at class load under the look and feel active then: how much taller a
		// toggle button is than a plain button holding the same 24x24 icon, clamped at zero.
		// LabeledIcon gets this as extra height.
		int gap = 0;
		BlankIcon icon = new BlankIcon(24, 24);
		JToggleButton toggle = new JToggleButton(icon);
		int rawToggle = toggle.getPreferredSize().height;
		JButton normal = new JButton(icon);
		int rawNormal = normal.getPreferredSize().height;
		gap = Math.max(0, rawToggle - rawNormal);
		toggleGap = gap;
	}

	public static void setLargeSize(Dimension largeSize) {
		largeSizeOverride = largeSize;
	}

	public static void setSmallSize(Dimension smallSize) {
		smallSizeOverride = smallSize;
	}

	public static void setGroupIconSize(String buttonGroupId, ButtonSize size) {
		groupSizes.put(buttonGroupId, size);
	}

	/**
	 * Sets how many toolbar text parts are shown with a large icon.
	 */
	public static void setIconCount(int iconCount) {
		ToolbarAction.iconCount = iconCount;
	}

	/**
	 * Refreshes the icons and sizes of the buttons that belong to a given button group.
	 */
	public static void refreshButtonGroup(String buttonGroupId) {
		// Roots are gathered in a set so each one is validated once, after every button in the
		// group has changed.
		Set<JRootPane> rootsNeedingValidation = new HashSet<JRootPane>();

		for (AbstractButton button : allButtons) {
			if (button == null) {
				continue;
			}

			ToolbarAction action = findAction(button);
			// Only buttons whose action has a large icon are refreshed; a button with no findable
			// action is skipped.
			if (action == null || action.getValue(LARGE_ICON_KEY) == null) {
				continue;
			}

			if (!StringUtils.isEqual((String) action.getValue(BUTTON_GROUP_TAG_KEY), buttonGroupId)) {
				continue;
			}

			// Any size but SMALL shows the large icon, including the null size of an unregistered
			// group.
			boolean largeShown = action.getGroupSize() != ButtonSize.SMALL;

			// Re-apply the proper state of the button icon and whatever else
			action.unbindButton(button);
			// Unbinding first drops the old listener, so the new IconButtonListener is the only
			// one copying values, and it reapplies the icon for the new size.
			action.bindButton(button, largeShown);

			// Update the button size
			applyButtonSize(largeShown, button);
			button.invalidate();

			JRootPane root = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, button);
			if (root != null) {
				rootsNeedingValidation.add(root);
			}
		}

		for (JRootPane root : rootsNeedingValidation) {
			root.validate();
		}
	}

	protected Object parseValue(String value) {
		// Text containing '#' becomes a String array, so "Run#Tests" gives {"Run", "Tests"}; any
		// other text stays a single String.
		if (value.contains("#")) {
			return value.split("#");
		}
		return value;
	}

	/**
	 * Sets the toolbar text for the action; parts separated by '#' become separate entries.
	 */
	protected void setToolbarText(String text) {
		putValue(TOOLBAR_TEXT_KEY, parseValue(text));
	}

	public JButton createButton(boolean large) {
		return createButtonWithOptions(large, false);
	}

	public JideButton createJideButton(boolean large) {
		JideButton button = new JideButton();
		button.setButtonStyle(JideButton.FLAT_STYLE);
		configureButton(button, large, false);
		return button;
	}

	public JButton createButtonWithOptions(boolean large, boolean noText) {
		JButton button = new JButton();
		configureButton(button, large, noText);
		return button;
	}

	public IconMenuItem createActionMenuItem() {
		IconMenuItem menuItem = new IconMenuItem((String) getValue(Action.NAME), (Icon) getValue(Action.SMALL_ICON));
		menuItem.setAccelerator((KeyStroke) getValue(Action.ACCELERATOR_KEY));
		// The menu item shares the action's toggle model, so its selection follows the toggle
		// buttons. If no toggle exists yet, one is built only so that the model gets created and
		// stored.
		ButtonModel toggleModel = (ButtonModel) getValue(TOGGLE_MODEL_KEY);
		if (toggleModel == null) {
			toggleModel = createToggleButton(false).getModel();
		}
		menuItem.setModel(toggleModel);
		return menuItem;
	}

	public JToggleButton createToggleButton(boolean large) {
		return createToggleButtonWithOptions(large, false);
	}

	public JToggleButton createToggleButtonWithOptions(boolean large, boolean noText) {
		JToggleButton toggle = new JToggleButton();
		// Stored so findAction can reach the action, because configureButton does not add the
		// action as an ActionListener to buttons with a toggle model.
		toggle.putClientProperty(BUTTON_ACTION_KEY, this);
		ButtonModel model = (ButtonModel) getValue(TOGGLE_MODEL_KEY);
		// One model per action, created on first use and kept under TOGGLE_MODEL_KEY. The action
		// listens to the model rather than to each toggle, so every toggle and menu item sharing
		// it shows the same selection and the action runs once per click.
		if (model == null) {
			model = new JToggleButton.ToggleButtonModel();
			model.addActionListener(this);
			putValue(TOGGLE_MODEL_KEY, model);
		}
		toggle.setModel(model);
		configureButton(toggle, large, noText);
		return toggle;
	}

	// AbstractButton -> PropertyChangeListener
	private Map<AbstractButton, PropertyChangeListener> listenersByButton = new HashMap<AbstractButton, PropertyChangeListener>();

	/**
	 * Registers a new IconButtonListener, whose constructor applies the icon and state at once;
	 * only large bindings are recorded for refreshButtonGroup.
	 */
	public void bindButton(AbstractButton button, boolean large) {
		IconButtonListener listener = new IconButtonListener(button, large);
		registerListener(listener, button);

		if (large) {
			allButtons.add(button);
		}
	}

	/**
	 * The map keeps one listener per component, and the listener itself is added to the action's
	 * property change support.
	 */
	private void registerListener(PropertyChangeListener listener, AbstractButton button) {
		listenersByButton.put(button, listener);
		addPropertyChangeListener(listener);
	}

	public void unbindButton(AbstractButton target) {
		PropertyChangeListener listener = listenersByButton.remove(target);
		if (listener != null) {
			removePropertyChangeListener(listener);
		}
	}

	protected boolean hideWhenDisabled() {
		return false;
	}

	protected Boolean toBooleanValue(boolean value) {
		return value;
	}

	/**
	 * Gets the Window that generated this action: the event source itself if it is a window,
	 * otherwise the window ancestor of the source component if that is a PersistentFrame or
	 * a StackedDialog.
	 * @param event The event passed to the action
	 * @return The window that is associated with the action, or null.
	 */
	protected Window getEventWindow(ActionEvent event) {
		Object source = event.getSource();
		if (source instanceof Window) {
			return (Window) source;
		}
		if (source instanceof Component) {
			Window window = SwingUtilities.getWindowAncestor((Component) source);
			if (window instanceof PersistentFrame || window instanceof StackedDialog) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Order matters. NO_TEXT_KEY must be set before bindButton, because its listener decides there
	 * whether to wrap the icon with text. Sizing comes last, because a LabeledIcon set during
	 * binding stops the size from being fixed.
	 */
	private void configureButton(AbstractButton button, boolean large, boolean noText) {
		setComponentName(button);

		if (noText) {
			button.putClientProperty(NO_TEXT_KEY, Boolean.TRUE);
		}
		bindButton(button, large);

		// A toggle model already notifies the action, so adding the action here as well would run
		// it twice per click.
		if (!(button.getModel() instanceof JToggleButton.ToggleButtonModel)) {
			button.addActionListener(this);
		}

		button.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				Component parent = e.getChangedParent();
				if (parent instanceof JToolBar) {
					// Remove button focus when the button is placed on a toolbar
					button.setFocusable(false);
				}
			}
		});

		applyButtonSize(large && getGroupSize() != ButtonSize.SMALL, button);
	}

	/**
	 * Falls back to the concrete class name when COMPONENT_NAME_KEY is unset.
	 */
	public void setComponentName(AbstractButton button) {
		Object name = getValue(COMPONENT_NAME_KEY);
		if (name != null) {
			button.setName(name.toString());
		} else {
			button.setName(getClass().getName());
		}
	}

	private class IconButtonListener extends BaseButtonListener {
		private String iconKey;

		/**
		 * Picks the large icon key only for a large binding outside a SMALL group, and keeps that
		 * key, so later changes to the other icon value are ignored.
		 */
		private IconButtonListener(AbstractButton button, boolean large) {
			super(button);
			if (large && getGroupSize() != ButtonSize.SMALL) {
				iconKey = LARGE_ICON_KEY;
			} else {
				iconKey = Action.SMALL_ICON;
			}

			Icon icon = (Icon) getValue(iconKey);

			button.setIcon(icon);
			// A PlaceholderIcon doubles as the disabled icon; for any other icon the disabled icon
			// is cleared, so Swing derives one from the new icon.
			if (icon instanceof PlaceholderIcon) {
				button.setDisabledIcon(icon);
			} else {
				button.setDisabledIcon(null);
			}

			applyLargeIconText(large, getValue(TOOLBAR_TEXT_KEY), button);
			updateState();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String key = evt.getPropertyName();

			// When the icon is wrapped in a LabeledIcon, only its base icon is swapped so the
			// texts stay; the repaint is needed because the button's icon object itself is
			// unchanged.
			if (key.equals(iconKey)) {
				Icon icon = (Icon) getValue(iconKey);
				if (button.getIcon() instanceof LabeledIcon) {
					LabeledIcon li = (LabeledIcon) button.getIcon();
					li.setBaseIcon(icon);
					button.repaint();
				} else {
					button.setIcon(icon);
				}
			} else if (key.equals(TOOLBAR_TEXT_KEY)) {
				Object text = getValue(TOOLBAR_TEXT_KEY);
				// Texts are replaced only inside an existing LabeledIcon under LARGE_WITH_TEXT; no
				// wrapper is created here.
				if (text != null && getGroupSize() == ButtonSize.LARGE_WITH_TEXT && button.getIcon() instanceof LabeledIcon) {
					LabeledIcon li = (LabeledIcon) button.getIcon();
					li.setTexts(toTexts(text));
				}
				// The text size may have changed
				button.invalidate();
				Container parent = button.getParent();
				if (parent != null) {
					parent.validate();
				}
			} else if (key.equals(SELECTED_KEY)) {
				button.setSelected((Boolean) evt.getNewValue());
			}

			// These keys trigger a full state and tooltip refresh; enabled and visibility changes
			// are handled by the superclass call below.
			if (key.equals(iconKey) || key.equals(Action.NAME) || key.equals(Action.ACCELERATOR_KEY) || key.equals(Action.SHORT_DESCRIPTION)) {
				updateState();
			}

			super.propertyChange(evt);
		}

		@Override
		protected void updateState() {
			super.updateState();

			// Apply any updates to the tooltip
			applyTooltip(button, ToolbarAction.this);
		}
	}

	private abstract class BaseButtonListener implements PropertyChangeListener {
		protected AbstractButton button;

		public BaseButtonListener(AbstractButton button) {
			this.button = button;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String key = evt.getPropertyName();

			// ENABLED_KEY matches the property name AbstractAction fires from setEnabled.
			if (key.equals(ENABLED_KEY) || key.equals(BUTTON_VISIBLE_KEY)) {
				updateState();
			}
		}

		/**
		 * Enabled mirrors the action. The button is visible when BUTTON_VISIBLE_KEY is unset or
		 * TRUE, and hidden when hideWhenDisabled holds and the action is disabled. Its visibility
		 * is left alone when its NO_VISIBILITY_CHANGE_KEY client property is TRUE.
		 */
		protected void updateState() {
			button.setEnabled(isEnabled());
			Object visibility = getValue(BUTTON_VISIBLE_KEY);
			boolean shouldBeVisible = visibility == null || Boolean.TRUE.equals(visibility);
			if (hideWhenDisabled() && !isEnabled()) {
				shouldBeVisible = false;
			}
			if (!Objects.equals(button.getClientProperty(NO_VISIBILITY_CHANGE_KEY), Boolean.TRUE)) {
				button.setVisible(shouldBeVisible);
			}
		}
	}

	/**
	 * Used by createListenedButton, where the JButton(Action) constructor already follows text,
	 * icon and enabled state; this adds the visibility rule and applies it at once.
	 */
	private class PlainButtonListener extends BaseButtonListener {
		public PlainButtonListener(AbstractButton button) {
			super(button);

			updateState();
		}
	}

	private class MenuItemVisibilityListener implements PropertyChangeListener {
		private JMenuItem menuItem;

		public MenuItemVisibilityListener(JMenuItem menuItem) {
			this.menuItem = menuItem;
			updateVisibility();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String key = evt.getPropertyName();

			if (key.equals(ENABLED_KEY) || key.equals(BUTTON_VISIBLE_KEY)) {
				updateVisibility();
			}
		}

		/**
		 * Same visibility rule as updateState, minus the NO_VISIBILITY_CHANGE_KEY check; enabling
		 * the item is left to its own action binding.
		 */
		private void updateVisibility() {
			Object visibility = getValue(BUTTON_VISIBLE_KEY);
			boolean shouldBeVisible = visibility == null || Boolean.TRUE.equals(visibility);
			if (hideWhenDisabled() && !isEnabled()) {
				shouldBeVisible = false;
			}
			menuItem.setVisible(shouldBeVisible);
		}
	}

	private void applyLargeIconText(boolean large, Object toolbarText, AbstractButton button) {
		// Skips buttons already wrapped, so rebinding never nests LabeledIcons, and skips buttons
		// created with noText.
		if (button.getIcon() instanceof LabeledIcon || Boolean.TRUE.equals(button.getClientProperty(NO_TEXT_KEY))) {
			return;
		}

		if (large && getGroupSize() == ButtonSize.LARGE_WITH_TEXT) {
			if (toolbarText != null) {
				// The text is drawn by a LabeledIcon around the current icon, ICON_WIDTH wide with
				// toggleGap extra height, and that icon's own disabled form replaces the one set
				// earlier.
				LabeledIcon li = new LabeledIcon(button.getIcon(), toTexts(toolbarText));
				li.setIconWidth(ICON_WIDTH);
				li.setExtraHeight(toggleGap);
				button.setIcon(li);
				button.setDisabledIcon(li.getDisabledIcon());
			}
		}
	}

	private String[] toTexts(Object toolbarText) {
		// The result always has iconCount slots: a String fills slot 0, an array is copied up to
		// iconCount, and unused slots stay null. With iconCount 2, {"Run"} gives {"Run", null};
		// with iconCount 1, {"Run", "Tests"} gives {"Run"}. Any other value leaves every slot
		// null.
		String[] texts = new String[iconCount];
		if (toolbarText instanceof String) {
			texts[0] = (String) toolbarText;
		} else if (toolbarText instanceof String[]) {
			String[] strings = (String[]) toolbarText;
			for (int i = 0; i < iconCount; i++) {
				if (i < strings.length) {
					texts[i] = strings[i];
				}
			}
		}
		return texts;
	}

	private ButtonSize getGroupSize() {
		String group = (String) getValue(BUTTON_GROUP_TAG_KEY);
		return groupSizes.get(group);
	}

	public void setSelected(boolean selected) {
		// Creates the shared model on demand, so a selection set before any toggle exists is kept.
		ButtonModel model = (ButtonModel) getValue(TOGGLE_MODEL_KEY);
		if (model == null) {
			model = createToggleButton(false).getModel();
		}
		model.setSelected(selected);
	}

	protected void toggleOnNonButtonEvent(ActionEvent evt) {
		// A button click has already flipped the model, so only events from other sources, such as
		// performAction, toggle the selection here.
		if (!(evt.getSource() instanceof AbstractButton)) {
			setSelected(!isSelected());
		}
	}

	/**
	 * Sets whether the buttons and menu items of this action are visible.
	 */
	public void setButtonVisible(boolean visible) {
		putValue(BUTTON_VISIBLE_KEY, visible);
	}

	public boolean isSelected() {
		ButtonModel model = (ButtonModel) getValue(TOGGLE_MODEL_KEY);
		if (model == null) {
			return false;
		} else {
			return model.isSelected();
		}
	}

	public JButton createActionButton() {
		// Uses the standard JButton(Action) binding; no listener is registered, so
		// BUTTON_VISIBLE_KEY is not followed.
		JButton button = new JButton(this);
		setComponentName(button);
		return button;
	}

	public JButton createToolbarButton() {
		JButton button = createActionButton();
		applySmallVariant(button);
		return button;
	}

	public HyperlinkButton createHyperlinkButton() {
		HyperlinkButton button = new HyperlinkButton(this);
		setComponentName(button);
		return button;
	}

	public JButton createListenedButton() {
		JButton button = new JButton(this);
		setComponentName(button);
		registerListener(new PlainButtonListener(button), button);
		return button;
	}

	public static void applyCompactStyle(AbstractButton button) {
		applyButtonSize(false, button);
	}

	public static void applyButtonSize(boolean large, AbstractButton button) {
		// The text is cleared so the button shows only its icon.
		button.setText(null);
		applySmallVariant(button);

		// Fix the button size unless it shows text
		if (button.getIcon() instanceof LabeledIcon || button.getText() != null && button.getText().length() > 0) {
			// LabeledIcon buttons get their size limits cleared, so the icon's own size, text
			// included, drives layout.
			button.setMaximumSize(null);
			button.setMinimumSize(null);
			button.setPreferredSize(null);
		} else {
			// Other buttons are pinned to the override size when one is set, otherwise to the
			// UiConstants default for large or small.
			Dimension size;
			if (large) {
				size = largeSizeOverride != null ? largeSizeOverride : UiConstants.toolbarButtonSize;
			} else {
				size = smallSizeOverride != null ? smallSizeOverride : UiConstants.smallButtonSize;
			}
			button.setMaximumSize(size);
			button.setMinimumSize(size);
			button.setPreferredSize(size);
		}
	}

	public static void applySmallVariant(AbstractButton button) {
		if (GuiUtils.isDarkLookAndFeel()) {
			// Under a dark look and feel, the square button icon (compared by identity) or the
			// text-field flag selects the square button type; any other button gets the small
			// toolbar variant.
			boolean hasText = button.getIcon() == Icons.SQUARE_BUTTON_ICON || Boolean.TRUE.equals(button.getClientProperty(TEXT_FIELD_BUTTON_KEY));
			if (hasText) {
				button.putClientProperty("JButton.buttonType", "square");
			} else {
				button.putClientProperty("ActionToolbar.smallVariant", true);
			}
		}
	}

	public JMenuItem createMenuItem() {
		JMenuItem menuItem = new JMenuItem(this);
		configureMenuItem(menuItem);
		return menuItem;
	}

	public JRadioButtonMenuItem createRadioMenuItem() {
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(this);
		configureMenuItem(menuItem);
		return menuItem;
	}

	private void configureMenuItem(JMenuItem menuItem) {
		setComponentName(menuItem);
		// Menu items get only the visibility listener, since JMenuItem(Action) already follows
		// text, icon and enabled state.
		registerListener(new MenuItemVisibilityListener(menuItem), menuItem);
		// HTML text is painted from a View that BasicHTML builds, so after setting the foreground
		// for the armed or normal state, the View is rebuilt on every state change of the item.
		menuItem.addChangeListener(e -> {
			String text = menuItem.getText();
			if (text != null && text.startsWith("<html>")) {
				menuItem.setForeground(UIManager.getColor(menuItem.isArmed() ? "MenuItem.selectionForeground" : "MenuItem.foreground"));
				BasicHTML.updateRenderer(menuItem, text);
			}
		});
	}

	public void performAction() {
		// The action itself is the event source, so toggleOnNonButtonEvent treats this as a call
		// that did not come from a button.
		actionPerformed(new ActionEvent(this, 0, null));
	}

	private static ToolbarAction findAction(AbstractButton button) {
		// Plain buttons hold the action as an ActionListener; toggle buttons are found through
		// BUTTON_ACTION_KEY instead.
		for (ActionListener listener : button.getActionListeners()) {
			if (listener instanceof ToolbarAction) {
				return (ToolbarAction) listener;
			}
		}
		// Otherwise fall back to the action stored on toggle buttons
		return (ToolbarAction) button.getClientProperty(ToolbarAction.BUTTON_ACTION_KEY);
	}

	public static void applyTooltip(AbstractButton button, Action action) {
		String tooltipText = (String) action.getValue(Action.SHORT_DESCRIPTION);
		// The accelerator text is appended directly to the description; an empty or missing
		// description removes the tooltip, even when an accelerator exists.
		if (tooltipText != null && tooltipText.length() > 0) {
			tooltipText += acceleratorText(action);
			button.setToolTipText(tooltipText);
		} else {
			button.setToolTipText(null);
		}
	}

	/**
	 * If the action has an accelerator key attached to it, this method returns the formatted name of the key.
	 * Otherwise, it returns the empty string.
	 */
	public static String acceleratorText(Action action) {
		KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		if (keyStroke != null) {
			return KeyBindings.formatKeyStroke(keyStroke);
		} else {
			return "";
		}
	}

	public void removeAllListeners() {
		// Removes every listener on the action, not only those in listenersByButton, so no bound
		// component follows later value changes.
		PropertyChangeListener[] listeners = getPropertyChangeListeners();
		for (PropertyChangeListener listener : listeners) {
			removePropertyChangeListener(listener);
		}
	}
}
