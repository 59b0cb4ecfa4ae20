/*
 * An abstract Swing action that builds buttons, toggle buttons, split buttons and menu items from
 * its own stored values, and keeps the bound ones in step with later changes to those values.
 * Bound controls get a property-change listener from one of the inner classes, which copies
 * enabled state, visibility, icons, tooltip, selection and toolbar text from the action onto that
 * control. Static state holds the size assigned to each button-group tag and a weak set of
 * large-icon buttons; after setGroupSize, refreshGroup walks that set to rebind and resize the
 * matching buttons. All toggle controls of one action share a single button model stored under
 * TOGGLE_BUTTON_MODEL_KEY.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.IconSize;
import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

public abstract class ActionBinder extends AbstractAction {
	/**
	 * Client property that links a toggle button to its action; findBinder falls back to it.
	 */
	public static final Object BUTTON_ACTION_KEY = "buttonAction";;
	public static final String LARGE_ICON_KEY = "largeIcon";
	public static final String SELECTED_KEY = "selected";
	public static final String TOOLBAR_TEXT_KEY = "toolbarText";
	public static final String COMPONENT_NAME_KEY = "componentName";
	public static final String BUTTON_GROUP_TAG_KEY = "buttonGroupTag";
	public static final String BUTTON_VISIBLE_KEY = "buttonVisible";
	public static final String TOGGLE_BUTTON_MODEL_KEY = "toggleButtonModel";
	/**
	 * Client property set by configureButton when noText is requested; applyLargeTextIcon then
	 * never wraps the icon with text.
	 */
	private static final String NO_TEXT_KEY = "noText";
	private static final String ENABLED_KEY = "enabled";
	/**
	 * Client property put on a button by markNoVisibilityChange; ButtonStateListener.syncState
	 * then leaves that button's visibility alone.
	 */
	public static final String NO_VISIBILITY_CHANGE_KEY = "noVisibilityChange";

	public static void applyToolTip(AbstractButton button, Action action) {
		String shortDescription = (String) action.getValue(AbstractAction.SHORT_DESCRIPTION);
		// The tooltip is the description with the formatted accelerator appended and no separator
		// added here. A missing or empty description clears the tooltip even when an accelerator
		// exists.
		if (shortDescription != null && !shortDescription.isEmpty()) {
			button.setToolTipText(shortDescription + acceleratorText(action));
		} else {
			button.setToolTipText(null);
		}
	}

	public static String acceleratorText(Action action) {
		KeyStroke accelerator = (KeyStroke) action.getValue(AbstractAction.ACCELERATOR_KEY);
		return accelerator != null ? KeyBindings.formatKeyStroke(accelerator) : "";
	}

	public static <B extends AbstractButton> B markNoVisibilityChange(B button) {
		button.putClientProperty(NO_VISIBILITY_CHANGE_KEY, Boolean.TRUE);
		// The button is forced visible once here, because syncState will not change its visibility
		// again.
		button.setVisible(true);
		return button;
	}

	protected Object parseToolbarText(String text) {
		// For example, "Open#Project" becomes {"Open", "Project"}, and toTextLines later turns
		// each part into one text line. Text without '#' stays a single String.
		if (text.contains("#")) {
			return text.split("#");
		} else {
			return text;
		}
	}

	public static String unescapeAmpersands(String text) {
		// For example, "A && B" becomes "A & B".
		return text.replace("&&", "&");
	}

	protected void setToolbarText(String toolbarText) {
		putValue(TOOLBAR_TEXT_KEY, parseToolbarText(toolbarText));
	}

	public static void setIconOnlySize(AbstractButton button) {
		applyButtonSize(false, button);
	}

	/**
	 * The text is cleared first, so the fixed size applies to every button whose icon is not a
	 * LabeledIcon. The else branch restores layout-driven sizing only for LabeledIcon buttons.
	 */
	public static void applyButtonSize(final boolean large, AbstractButton button) {
		button.setText(null);
		if (!(button.getIcon() instanceof LabeledIcon) && (button.getText() == null || button.getText().isEmpty())) {
			ComponentConfigurer.addListenerAndNotify(button, target -> {
				// Large buttons get the large size. Otherwise split buttons get the small size and
				// all other buttons the medium size. Minimum, maximum and preferred size are all
				// set to the same dimension, so layouts can neither stretch nor shrink the button.
				Dimension d = large ? LafMetrics.getLargeSize() :
						target instanceof JideSplitButton ? LafMetrics.getSmallSize() : LafMetrics.getMediumSize();
						target.setMaximumSize(d);
						target.setMinimumSize(d);
						target.setPreferredSize(d);
						target.invalidate();
			});
		} else {
			// Null sizes hand sizing back to the button's UI and the layout.
			button.setMaximumSize(null);
			button.setMinimumSize(null);
			button.setPreferredSize(null);
		}
	}

	private static ActionBinder findBinder(AbstractButton button) {
		// Non-toggle buttons have the action as an action listener. Toggle buttons do not, because
		// the action listens on their shared model instead, so the client property set in
		// newToggleButton is the fallback. The result is null when neither is present.
		for (ActionListener a : button.getActionListeners()) {
			if (a instanceof ActionBinder) {
				return (ActionBinder) a;
			}
		}
		return (ActionBinder) button.getClientProperty(BUTTON_ACTION_KEY);
	}

	/**
	 * The number of text lines a wrapped large icon shows; toolbar text parts beyond this count
	 * are dropped by toTextLines.
	 */
	private static int maxTextLines = 1;

	/**
	 * Weakly held, so buttons no longer referenced elsewhere drop out of refreshGroup without
	 * being unbound.
	 */
	private static Set<AbstractButton> largeIconButtons = Collections.newSetFromMap(new WeakHashMap<AbstractButton, Boolean>());
	private static Map<String, IconSize> buttonGroupSizes = new HashMap<String, IconSize>();
	/**
	 * Maps each button bound to this action to its listener, so unbindButton can detach exactly
	 * that listener.
	 */
	private Map<AbstractButton, PropertyChangeListener> buttonListeners = new HashMap<AbstractButton, PropertyChangeListener>();

	static {
		// Actions with no group tag look up the null key and so count as LARGE.
		buttonGroupSizes.put(null, IconSize.LARGE);
	}

	public static void setGroupSize(String tag, IconSize size) {
		buttonGroupSizes.put(tag, size);
	}

	public static void setMaxTextLines(int maxTextLines) {
		ActionBinder.maxTextLines = maxTextLines;
	}

	public static void refreshGroup(String tag) {
		Set<JRootPane> rootPanes = new HashSet<JRootPane>();
		for (AbstractButton button : largeIconButtons) {
			if (button == null) {
				continue;
			}
			ActionBinder binder = findBinder(button);
			// Only buttons whose action has a large icon and the given tag are rebuilt.
			if (binder != null && binder.getValue(LARGE_ICON_KEY) != null && ListUtil.stringsEqual((String) binder.getValue(BUTTON_GROUP_TAG_KEY), tag)) {
				boolean large = binder.getGroupSize() != IconSize.SMALL;
				// The old IconStateListener fixed its icon key when it was built. Unbinding first
				// and then binding again makes the new listener pick LARGE_ICON_KEY or SMALL_ICON
				// from the current group size. A tag that was never registered yields null, which
				// counts as large.
				binder.unbindButton(button);
				binder.bindButton(button, large);
				applyButtonSize(large, button);
				button.invalidate();

				JRootPane rootPane = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, button);
				if (rootPane != null) {
					rootPanes.add(rootPane);
				}
			}
		}
		// Each root pane is validated once, after all its buttons have been resized; the set
		// removes duplicates.
		for (JRootPane rootPane : rootPanes) {
			rootPane.validate();
		}
	}

	protected void setNameWithMnemonic(String nameWithMnemonic) {
		if (nameWithMnemonic == null) {
			putValue(NAME, null);
		} else {
			// For example, "Save &As" has '&' at index 5 followed by 'A', so NAME becomes "Save
			// As" and the displayed mnemonic index is 5.
			int mnemonicIndex = nameWithMnemonic.indexOf('&');
			putValue(NAME, stripMnemonic(nameWithMnemonic, mnemonicIndex));
			if (mnemonicIndex > -1) {
				putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIndex);
			}
		}
	}

	private String stripMnemonic(String nameWithMnemonic, int mnemonicIndex) {
		// The '&' is stripped when it is the last character or is not doubled. For example,
		// "Edit&" becomes "Edit". After that, any remaining "&&" pairs collapse to "&".
		if (mnemonicIndex > -1 && (mnemonicIndex == nameWithMnemonic.length() - 1 || nameWithMnemonic.charAt(mnemonicIndex + 1) != '&')) {
			return unescapeAmpersands(nameWithMnemonic.substring(0, mnemonicIndex) + nameWithMnemonic.substring(mnemonicIndex + 1));
		} else {
			return unescapeAmpersands(nameWithMnemonic);
		}
	}

	/**
	 * Create a "split button" style button.
	 * @param large Large or normal icon.
	 * @param pmc Customizer for the popup menu.
	 * @return The button.
	 */
	public JideSplitButton createSplitButton(boolean large, final JideMenu.PopupMenuCustomizer pmc) {
		final JideSplitButton button = new JideSplitButton();
		button.setPopupMenuCustomizer(new JideMenu.PopupMenuCustomizer() {
			@Override
			public void customize(JPopupMenu popupMenu) {

				// The popup is brought up to the current look-and-feel before the caller's
				// customizer changes it.
				SwingUtilities.updateComponentTreeUI(popupMenu);
				pmc.customize(popupMenu);
			}
		});
		configureButton(button, large, false);

		button.addActionListener(e -> {
			// A click while the popup is open hides it and then shows it again on a later event,
			// so it opens afresh.
			if (button.isPopupMenuVisible()) {
				EventQueue.invokeLater(() -> {

					button.setPopupMenuVisible(false);
					button.setPopupMenuVisible(true);
				});
			}
		});

		return button;
	}

	public JButton createButton(boolean large) {
		return createButton(large, false);
	}

	public JButton createButton(boolean large, boolean noText) {
		JButton button = new JButton();
		configureButton(button, large, noText);
		return button;
	}

	public IconCheckBoxMenuItem createCustomMenuItem() {
		// The item uses the action's name, small icon and accelerator. It shares the toggle model,
		// so its check state moves with the action's toggle buttons.
		IconCheckBoxMenuItem menuItem = new IconCheckBoxMenuItem((String)getValue(Action.NAME), (Icon) getValue(Action.SMALL_ICON));
		menuItem.setAccelerator((KeyStroke) getValue(Action.ACCELERATOR_KEY));
		ButtonModel model = (ButtonModel) getValue(TOGGLE_BUTTON_MODEL_KEY);
		if (model == null) {
			// Building a toggle button that is then thrown away is how the shared model gets
			// created and stored when none exists yet.
			model = createToggleButton(false).getModel();
		}
		menuItem.setModel(model);
		return menuItem;
	}

	public JToggleButton createToggleButton(boolean large) {
		return createToggleButton(large, false);
	}

	public JToggleButton createToggleButton(boolean large, boolean noText) {
		JToggleButton button = newToggleButton();
		configureButton(button, large, noText);
		return button;
	}

	private JToggleButton newToggleButton() {
		JToggleButton button = new JToggleButton();
		button.putClientProperty(BUTTON_ACTION_KEY, this);
		// All toggle buttons of this action share one model stored in the action.
		ButtonModel toggleButtonModel = (ButtonModel) getValue(TOGGLE_BUTTON_MODEL_KEY);
		if (toggleButtonModel == null) {
			toggleButtonModel = new JToggleButton.ToggleButtonModel();
			// The action listens on the shared model itself, so a click on any control that shares
			// this model reaches actionPerformed.
			toggleButtonModel.addActionListener(this);
			putValue(TOGGLE_BUTTON_MODEL_KEY, toggleButtonModel);
		}
		button.setModel(toggleButtonModel);
		return button;
	}

	public void bindButton(AbstractButton b, boolean large) {
		// The IconStateListener constructor sets the icons, any text icon, enabled state,
		// visibility and tooltip at once. Large buttons also join largeIconButtons so that
		// refreshGroup can find them.
		registerButtonListener(new IconStateListener(b, large), b);
		if (large) {
			largeIconButtons.add(b);
		}
	}

	private void registerButtonListener(PropertyChangeListener l, AbstractButton b) {
		buttonListeners.put(b, l);
		addPropertyChangeListener(l);
	}

	public void unbindButton(AbstractButton b) {
		// Does nothing for a button that was never bound.
		PropertyChangeListener l = buttonListeners.remove(b);
		if (l != null) {
			removePropertyChangeListener(l);
		}
	}

	protected boolean canBeEnabled() {
		// Subclasses that return true make their buttons hide while the action is disabled; see
		// isButtonVisible.
		return false;
	}

	protected Boolean boxValue(boolean b) {
		return b;
	}

	/**
	 * Attempts to find the components's dialog parent or parent frame.
	 * @param e The action event to search from.
	 * @return The window, or null if none was found.
	 */
	protected Window findWindow(ActionEvent e) {
		Object src = e.getSource();
		Window ret = null;
		if (src instanceof Window) {
			ret = ((Window) src);
		} else if (src instanceof Component) {
			Component comp = (Component) src;

			Window parent = SwingUtilities.getWindowAncestor(comp);
			// A Window source is returned whatever its type, but a component's window is returned
			// only if it is one of these two types. Any other source gives null, including the
			// action itself, which performAction uses as the source.
			if (parent instanceof BaseFrame || parent instanceof BaseDialog) {
				ret = parent;
			}
		}
		return ret;
	}

	private void configureButton(AbstractButton button, boolean large, boolean noText) {
		applyComponentName(button);
		if (noText) {
			button.putClientProperty(NO_TEXT_KEY, Boolean.TRUE);
		}
		bindButton(button, large);
		// Toggle buttons already reach the action through their shared model. Adding the action to
		// the button as well would run actionPerformed twice per click, since the button passes on
		// the model's action events.
		if (!(button.getModel() instanceof JToggleButton.ToggleButtonModel)) {
			button.addActionListener(this);
		}

		// Buttons are never focusable when placed in a toolbar.
		button.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				if (e.getChangedParent() instanceof JToolBar) {
					button.setFocusable(false);
				}
			}
		});

		// The button is large only when asked and the group size is not SMALL, which is the same
		// rule IconStateListener uses to pick its icon key.
		applyButtonSize(large && getGroupSize() != IconSize.SMALL, button);
	}

	public void applyComponentName(AbstractButton button) {
		Object name = getValue(COMPONENT_NAME_KEY);
		if (name != null) {
			button.setName(name.toString());
		} else {
			// Without COMPONENT_NAME_KEY, the button is named after the concrete action class.
			button.setName(getClass().getName());
		}
	}

	/**
	 * Wraps the icon in a text icon only for large buttons in a LARGE_WITH_TEXT group that have
	 * toolbar text. An existing LabeledIcon or the no-text flag stops it from wrapping twice.
	 */
	private void applyLargeTextIcon(boolean large, Object toolbarText, AbstractButton button) {
		if (button.getIcon() instanceof LabeledIcon || Boolean.TRUE.equals(button.getClientProperty(NO_TEXT_KEY))) {
			return;
		}
		if (large && getGroupSize() == IconSize.LARGE_WITH_TEXT && toolbarText != null) {
			// This must run after the icon has been set, because it wraps the button's current
			// icon.
			ScaledTextIcon scaledTextIcon = new ScaledTextIcon(button.getIcon(), toTextLines(toolbarText));
			button.setIcon(scaledTextIcon);
			button.setDisabledIcon(scaledTextIcon.createDisabledIcon());
		}
	}

	private String[] toTextLines(Object b) {
		// The array always has maxTextLines slots. For example, with 2 slots the String "Open"
		// gives {"Open", null}, while with 1 slot {"Open", "Project"} gives {"Open"}.
		String[] split = new String[maxTextLines];
		if (b instanceof String) {
			split[0] = (String) b;
		} else if (b instanceof String[]) {
			String[] a = (String[])b;
			for (int i = 0; i < maxTextLines && i < a.length; i++) {
				split[i] = a[i];
			}
		}
		return split;
	}

	private IconSize getGroupSize() {
		String tag = (String)getValue(BUTTON_GROUP_TAG_KEY);
		// Returns null for a tag that was never passed to setGroupSize.
		return buttonGroupSizes.get(tag);
	}

	public void setSelected2(boolean selected) {
		ButtonModel model = (ButtonModel) getValue(TOGGLE_BUTTON_MODEL_KEY);
		if (model == null) {
			model = createToggleButton(false).getModel();
		}
		// Selection goes through the shared model, so every toggle control and custom menu item of
		// this action follows it.
		model.setSelected(selected);
	}

	public void setButtonVisible(boolean visible) {
		putValue(BUTTON_VISIBLE_KEY, visible);
	}

	public boolean isButtonVisible() {
		Object visible = getValue(BUTTON_VISIBLE_KEY);
		// A missing BUTTON_VISIBLE_KEY counts as visible. When canBeEnabled is false, which is the
		// default, the enabled state does not affect visibility.
		return (visible == null || Boolean.TRUE.equals(visible))
				&& (!canBeEnabled() || isEnabled());
	}

	public boolean isSelected() {
		ButtonModel model = (ButtonModel) getValue(TOGGLE_BUTTON_MODEL_KEY);
		// Returns false until a toggle control or the shared model has been created.
		if (model == null) {
			return false;
		} else {
			return model.isSelected();
		}
	}

	public JButton createPlainButton() {
		// The JButton(Action) constructor lets Swing follow the action's properties; no listener
		// from this class is registered here.
		JButton button = new JButton(this);
		applyComponentName(button);
		return button;
	}

	public JButton createDefaultButton() {
		return createPlainButton();
	}

	public HyperlinkButton createHyperlinkButton() {
		HyperlinkButton button = new HyperlinkButton(this);
		applyComponentName(button);
		return button;
	}

	public JButton createTrackedButton() {
		JButton button = new JButton(this);
		applyComponentName(button);
		// Unlike createPlainButton, PlainButtonListener also applies BUTTON_VISIBLE_KEY and the
		// NO_VISIBILITY_CHANGE_KEY flag.
		registerButtonListener(new PlainButtonListener(button), button);
		return button;
	}

	public JToggleButton createTrackedToggleButton() {
		JToggleButton button = newToggleButton();
		registerButtonListener(new PlainButtonListener(button), button);
		return button;
	}

	public JMenuItem createMenuItem() {
		JMenuItem button = new JMenuItem(this);
		configureMenuItem(button);
		return button;
	}

	public JRadioButtonMenuItem createRadioMenuItem() {
		JRadioButtonMenuItem button = new JRadioButtonMenuItem(this);
		configureMenuItem(button);
		return button;
	}

	private void configureMenuItem(JMenuItem button) {
		applyComponentName(button);
		registerButtonListener(new MenuItemVisibilityListener(button), button);
		// For HTML text, the foreground is switched by armed state and the HTML view is rebuilt,
		// so the text colour follows the menu selection highlight.
		button.addChangeListener(e -> {
			String text = button.getText();
			if (text == null) {
				return;
			}
			if (text.startsWith("<html>")) {
				button.setForeground(new LazyUiManagerColor(button.isArmed() ? "MenuItem.selectionForeground" : "MenuItem.foreground"));
				BasicHTML.updateRenderer(button, text);
			}
		});
	}

	public void performAction() {
		// The synthetic event has the action as its source, an id of 0 and no command string.
		actionPerformed(new ActionEvent(this, 0, null));
	}

	public void removeAllListeners() {
		// This also detaches the listeners of bound buttons, so those buttons stop following the
		// action.
		PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
		for (PropertyChangeListener pcl : listeners) {
			this.removePropertyChangeListener(pcl);
		}
	}

	protected String wrapHtmlText(String s) {
		// The fixed 300 px width makes Swing's HTML renderer wrap long text.
		return "<html>" +
				"<div style='width: " + 300 + "px;'>" +
				s +
				"</div>" +
				"</html>";
	}

	private abstract class ButtonStateListener implements PropertyChangeListener {
		protected AbstractButton button;

		public ButtonStateListener(AbstractButton b) {
			this.button = b;
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			String key = e.getPropertyName();
			// Only enabled and visibility changes are handled here; subclasses add other keys.
			if (key.equals(ENABLED_KEY) || key.equals(BUTTON_VISIBLE_KEY)) {
				syncState();
			}
		}

		protected void syncState() {
			button.setEnabled(isEnabled());
			// setEnabled always runs, but visibility is skipped for buttons marked by
			// markNoVisibilityChange.
			if (!Objects.equals(button.getClientProperty(NO_VISIBILITY_CHANGE_KEY), Boolean.TRUE)) {
				button.setVisible(isButtonVisible());
			}
		}
	}

	private class PlainButtonListener extends ButtonStateListener {
		public PlainButtonListener(AbstractButton b) {
			super(b);
			// Syncing in the constructor makes a new button start in the action's current state.
			syncState();
		}
	}

	private class IconStateListener extends ButtonStateListener {
		private String iconKey;

		private IconStateListener(AbstractButton button, boolean large) {
			super(button);
			if (large && ActionBinder.this.getGroupSize() != IconSize.SMALL) {
				iconKey = LARGE_ICON_KEY;
			} else {
				iconKey = SMALL_ICON;
			}

			Icon icon = (Icon)ActionBinder.this.getValue(iconKey);
			button.setIcon(icon);
			// An AdaptiveIcon serves as its own disabled icon. Other icons get null, so the
			// look-and-feel derives the disabled look.
			if (icon instanceof AdaptiveIcon) {
				button.setDisabledIcon(icon);
			} else {
				button.setDisabledIcon(null);
			}
			ActionBinder.this.applyLargeTextIcon(large, ActionBinder.this.getValue(TOOLBAR_TEXT_KEY), button);
			syncState();
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			String key = e.getPropertyName();
			if (key.equals(iconKey)) {
				Icon icon = (Icon) ActionBinder.this.getValue(iconKey);
				// A LabeledIcon wrapper keeps its text and only swaps the base icon underneath.
				if (button.getIcon() instanceof LabeledIcon) {
					((LabeledIcon) button.getIcon()).setIcon(icon);
					button.repaint();
				} else {
					button.setIcon(icon);
				}
			} else if (key.equals(TOOLBAR_TEXT_KEY)) {
				Object toolbarText = ActionBinder.this.getValue(TOOLBAR_TEXT_KEY);
				// Lines are replaced only on an icon that is already wrapped. The relayout runs
				// either way, because the text size may have changed.
				if (toolbarText != null && ActionBinder.this.getGroupSize() == IconSize.LARGE_WITH_TEXT && button.getIcon() instanceof LabeledIcon) {
					((LabeledIcon) button.getIcon()).setLines(ActionBinder.this.toTextLines(toolbarText));
				}
				button.invalidate();
				Container parent = button.getParent();
				if (parent != null) {
					parent.validate();
				}
			} else if (key.equals(SELECTED_KEY)) {
				// The new value must be a Boolean, since it is unboxed here.
				button.setSelected((Boolean) e.getNewValue());
			}
			// These keys affect the tooltip, which this subclass's syncState refreshes.
			if (key.equals(iconKey)
					|| key.equals(NAME)
					|| key.equals(ACCELERATOR_KEY)
					|| key.equals(SHORT_DESCRIPTION)) {
				syncState();
			}
			// The base class still handles enabled and visibility changes.
			super.propertyChange(e);
		}

		@Override
		protected void syncState() {
			super.syncState();
			applyToolTip(button, ActionBinder.this);
		}
	}

	private static class ScaledTextIcon extends LabeledIcon {
		/**
		 * This minimum icon width is passed through ModalSupport.scale before use.
		 */
		private static final int SCALE_SIZE = 36;

		public ScaledTextIcon(Icon icon, String[] lines) {
			super(icon, lines);
		}

		@Override
		protected void updateMetrics() {
			setMinWidth(ModalSupport.scale(SCALE_SIZE));
			setGap(LafMetrics.getToggleGap());
			super.updateMetrics();
		}
	}

	/**
	 * Menu items only need visibility synced, because the JMenuItem(Action) constructor already
	 * makes them follow the action's enabled state.
	 */
	private class MenuItemVisibilityListener implements PropertyChangeListener {
		private JMenuItem menuItem;

		public MenuItemVisibilityListener(JMenuItem menuItem) {
			this.menuItem = menuItem;
			syncVisibility();
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			String key = e.getPropertyName();
			if (key.equals(ENABLED_KEY) || key.equals(BUTTON_VISIBLE_KEY)) {
				syncVisibility();
			}
		}

		private void syncVisibility() {
			menuItem.setVisible(isButtonVisible());
		}
	}
}
