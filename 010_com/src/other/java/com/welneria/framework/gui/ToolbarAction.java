/*
 * Extends Swing's AbstractAction into one source for toolbar buttons, split buttons, toggle
 * buttons, menu items and hyperlinks. Most created controls get a PropertyChangeListener stored
 * per button, which pushes later changes to the action's icons, text, tooltip, enabled state,
 * visibility or selection onto that control until unbindButton or removeAllListeners drops it.
 * Toggle controls share one ToggleButtonModel kept in the action's values, and that model, not the
 * button, notifies the action. Button size comes per button-group tag from a static map.
 * Large-icon buttons are tracked weakly so refreshGroup can rebind them after setGroupSize changes
 * a group.
 */
package com.welneria.framework.gui;

import com.welneria.framework.j.ButtonSize;
import com.welneria.framework.j.Identifiers;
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
import java.util.Iterator;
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
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

public abstract class ToolbarAction extends AbstractAction {

	private static final String noTextKey = "noText";
	/**
	 * Matches the property name AbstractAction fires from setEnabled.
	 */
	private static final String enabledKey = "enabled";

	public static final String largeIconKey = "largeIcon";
	public static final String selectedKey = "selected";
	public static final String toolbarTextKey = "toolbarText";
	public static final String componentNameKey = "componentName";
	public static final String buttonGroupTagKey = "buttonGroupTag";
	public static final String buttonVisibleKey = "buttonVisible";
	public static final String toggleButtonModelKey = "toggleButtonModel";
	public static final String noVisibilityChangeKey = "noVisibilityChange";
	public static final Object buttonActionKey = "buttonAction";

	/**
	 * Number of label lines for large text buttons; toTextLines returns an array of exactly this
	 * length, padded with nulls.
	 */
	private static int splitCount = 1;
	/**
	 * Weak keys let tracked buttons be collected once nothing else holds them. Only buttons bound
	 * with useLargeIcon are added.
	 */
	private static Set<AbstractButton> largeIconButtons = Collections.newSetFromMap(new WeakHashMap<>());
	private static Map<String, ButtonSize> sizeByGroup = new HashMap<>();

	static {
		// The null key gives actions without a group tag the LARGE size. An unregistered tag maps
		// to null, which differs from SMALL, so such buttons still count as large but never as
		// LARGE_WITH_TEXT.
		sizeByGroup.put(null, ButtonSize.LARGE);
	}

	public static void applyTooltip(AbstractButton button, Action action) {
		String sd = (String) action.getValue(Action.SHORT_DESCRIPTION);
		// A missing or empty description clears the tooltip even when an accelerator exists;
		// otherwise the accelerator text is appended with no separator.
		if (sd != null && !sd.isEmpty())
			button.setToolTipText(sd + getAcceleratorText(action));
		else
			button.setToolTipText(null);
	}

	public static String getAcceleratorText(Action action) {
		KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		if (keyStroke != null) {
			return ActionRegistry.formatKeyStroke(keyStroke);
		} else {
			return "";
		}
	}

	/**
	 * New buttons use the size at once; existing buttons of the group change only after
	 * refreshGroup with the same name.
	 */
	public static void setGroupSize(String groupname, ButtonSize size) {
		sizeByGroup.put(groupname, size);
	}

	/**
	 * Specifies the number of lines to include in the label text.
	 */
	public static void setSplitCount(int sc) {
		splitCount = sc;
	}

	public static void refreshGroup(String groupname) {
		// rebind every tracked large-icon button of the group to the group's
		// current size
		HashSet<JRootPane> toUpdate = new HashSet<>();
		for (Iterator<AbstractButton> buttons = largeIconButtons.iterator(); buttons.hasNext();) {
			AbstractButton button = buttons.next();

			// the set holds its buttons weakly
			if (button == null) {
				continue;
			}

			// Buttons whose action cannot be found, that have no large icon, or that belong to
			// another group are left untouched.
			ToolbarAction action = findAction(button);
			if (action != null && action.getValue(ToolbarAction.largeIconKey) != null
					&& Identifiers.areEqual((String) action.getValue(buttonGroupTagKey), groupname)) {
				// The choice depends only on the group's current size, so a tracked button in a
				// group now set to SMALL falls back to the small icon and size.
				boolean useLargeIcon = action.currentSize() != ButtonSize.SMALL;
				// Unbinding first drops the old listener, so the rebind leaves a single listener
				// on the button instead of two updating it.
				action.unbindButton(button);
				action.bindButton(button, useLargeIcon);
				applyButtonSize(useLargeIcon, button);
				button.invalidate();

				// record the button's root pane to update its GUI
				JRootPane rootPane = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, button);
				if (rootPane != null) {
					toUpdate.add(rootPane);
				}
			}
		}

		// validate the layouts of the affected root panes
		for (JRootPane rootPane : toUpdate) {
			rootPane.validate();
		}
	}

	/**
	 * Assigns the button name from ToolbarAction.componentNameKey, if it exists.
	 * Otherwise, it assigns the button name from the class name.
	 */
	public void setButtonName(AbstractButton button) {
		Object nameValue = getValue(ToolbarAction.componentNameKey);
		if (nameValue != null) {
			button.setName(nameValue.toString());
		} else {
			button.setName(getClass().getName());
		}
	}

	protected Object toTextValue(String text) {
		// A '#' marks a line break, e.g. "Save#All" becomes {"Save", "All"}. Text without one
		// stays a plain string, and toTextLines accepts either form.
		if (text.contains("#"))
			return text.split("#");
		else
			return text;
	}

	/**
	 * A double ampersand &quot;&amp;&amp;&quot; represents a literal ampersand
	 * "&amp;" within menus and buttons
	 */
	public static String unescapeAmpersands(String text) {
		// Each pair collapses, scanning left to right, e.g. "A&&&&B" becomes "A&&B".
		text = text.replace("&&", "&");
		return text;
	}

	protected void setToolbarText(String text) {
		putValue(toolbarTextKey, toTextValue(text));
	}

	/**
	 * Sets the action NAME. NAMEs may contain an ampersand BEFORE a character which
	 * should become a mnemonic. Because of the name/mnemonic strategy, a literal
	 * ampersand needs to be escaped with another ampersand directly following it.
	 */
	protected void setActionName(String name) {
		if (name == null) {
			// clear the current name
			this.putValue(Action.NAME, null);
		} else {
			// set the name and the mnemonic, if applicable
			int mnemonicIndex = name.indexOf('&');
			this.putValue(Action.NAME, stripMnemonic(name, mnemonicIndex));
			if (mnemonicIndex > -1) {
				this.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIndex);
			}
		}
	}

	/**
	 * Removes the mnemonic ampersand, if any, and unescapes doubled ampersands.
	 */
	private String stripMnemonic(String text, int mnemonicIndex) {
		// only strip the ampersand if it is not escaped (two ampersands in a
		// row); an ampersand at the end of the text is stripped as well
		if (mnemonicIndex > -1 && (mnemonicIndex == text.length() - 1 || text.charAt(mnemonicIndex + 1) != '&')) {
			String after = unescapeAmpersands(text.substring(0, mnemonicIndex) + text.substring(mnemonicIndex + 1));
			return after;
		} else {
			return unescapeAmpersands(text);
		}
	}

	public JideSplitButton createSplitButton(boolean useLargeIcon, JideMenu.PopupMenuCustomizer customizer) {
		final JideSplitButton button = new JideSplitButton();
		// Each time the customizer is invoked, the popup's component tree is brought up to the
		// current look and feel before the caller's customizer runs.
		button.setPopupMenuCustomizer(popupMenu -> {
			SwingUtilities.updateComponentTreeUI(popupMenu);
			customizer.customize(popupMenu);
		});

		configureButton(button, useLargeIcon, false);

		button.addActionListener(e -> {
			if (button.isPopupMenuVisible()) {
				// reopen the visible popup in a later event
				EventQueue.invokeLater(() -> {
					button.setPopupMenuVisible(false);
					button.setPopupMenuVisible(true);
				});
			}
		});

		return button;
	}

	public JButton createButton(boolean useLargeIcon) {
		return createButtonWithOptions(useLargeIcon, false);
	}

	public JButton createButtonWithOptions(boolean useLargeIcon, boolean noText) {
		JButton button = new JButton();
		configureButton(button, useLargeIcon, noText);
		return button;
	}

	public ToggleMenuItem createMenuItem() {
		// The item takes only name, small icon and accelerator from the action. Its state lives in
		// the shared toggle model, so toggling it updates every control on that model and notifies
		// the action through the model's listener.
		ToggleMenuItem item = new ToggleMenuItem((String) getValue(NAME), (Icon) getValue(SMALL_ICON));
		item.setAccelerator((KeyStroke) this.getValue(Action.ACCELERATOR_KEY));
		ButtonModel model = (ButtonModel) getValue(toggleButtonModelKey);
		if (model == null) {
			// create the shared toggle model
			model = createToggleButton(false).getModel();
		}
		item.setModel(model);
		return item;
	}

	public JToggleButton createToggleButton(boolean useLargeIcon) {
		return createToggleButtonWithOptions(useLargeIcon, false);
	}

	public JToggleButton createToggleButtonWithOptions(boolean useLargeIcon, boolean noText) {
		JToggleButton button = createToggleButtonBase();

		configureButton(button, useLargeIcon, noText);

		return button;
	}

	private JToggleButton createToggleButtonBase() {
		JToggleButton button = new JToggleButton();
		// Lets findAction map the button back to this action, since configureButton adds no action
		// listener to buttons on the shared toggle model.
		button.putClientProperty(buttonActionKey, this);
		ButtonModel model = (ButtonModel) getValue(toggleButtonModelKey);
		// The first toggle creates the model and registers this action as its listener; later
		// toggles and menu items reuse it, so their selection stays in step.
		if (model == null) {
			model = new JToggleButton.ToggleButtonModel();
			model.addActionListener(this);
			putValue(toggleButtonModelKey, model);
		}
		button.setModel(model);
		return button;
	}

	public void bindButton(AbstractButton button, boolean useLargeIcon) {
		// The listener's constructor picks the icon once, and large-icon buttons are tracked so
		// refreshGroup can switch them when their group's size changes.
		registerListener(new IconSyncListener(button, useLargeIcon), button);

		if (useLargeIcon) {
			largeIconButtons.add(button);
		}
	}

	/**
	 * Keyed by button so unbindButton can find and remove that button's listener; a new
	 * registration for the same button replaces the entry.
	 */
	private Map<AbstractButton, PropertyChangeListener> listenersByButton = new HashMap<>();

	private void registerListener(PropertyChangeListener pl, AbstractButton button) {
		listenersByButton.put(button, pl);
		this.addPropertyChangeListener(pl);
	}

	public void unbindButton(AbstractButton button) {
		// A button that was never bound is ignored.
		PropertyChangeListener pl = listenersByButton.remove(button);
		if (pl != null) {
			this.removePropertyChangeListener(pl);
		}
	}

	public void setSelected(boolean selected) {
		ButtonModel model = (ButtonModel) getValue(toggleButtonModelKey);
		if (model == null) {
			// create the shared toggle model
			model = createToggleButton(false).getModel();
		}

		model.setSelected(selected);
	}

	public void setButtonVisible(boolean val) {
		putValue(buttonVisibleKey, val);
	}

	public boolean isButtonVisible() {
		Object val = getValue(buttonVisibleKey);
		// Visible unless buttonVisible is false. Only when a subclass enables allowsVisibility
		// does a disabled action also hide, e.g. buttonVisible unset and disabled gives true by
		// default but false in such a subclass.
		return (val == null || Boolean.TRUE.equals(val)) && (!allowsVisibility() || isEnabled());
	}

	public boolean isSelected() {
		ButtonModel model = (ButtonModel) getValue(toggleButtonModelKey);
		if (model == null) {
			// must not be a toggle
			return false;
		}

		return model.isSelected();
	}

	public JButton toButton() {
		// Updates rely on Swing's built-in Action support; no listener from this class is
		// registered, so unbindButton has nothing to remove.
		JButton button = new JButton(this);
		setButtonName(button);
		return button;
	}

	public JButton toDefaultButton() {
		return toButton();
	}

	public HyperlinkButton toHyperlink() {
		HyperlinkButton button = new HyperlinkButton(this);
		setButtonName(button);
		return button;
	}

	public JButton toSyncedButton() {
		JButton button = new JButton(this);
		setButtonName(button);

		// On top of Swing's Action binding, applies this action's visibility rule and the
		// noVisibilityChange opt-out whenever enabled or buttonVisible changes.
		registerListener(new PlainButtonStateListener(button), button);

		return button;
	}

	public JToggleButton toSyncedToggleButton() {
		// the button is not created from the action, so it takes over none of the
		// action's display properties
		JToggleButton button = createToggleButtonBase();
		// Only enabled state and visibility follow the action; selection comes from the shared
		// model.
		registerListener(new PlainButtonStateListener(button), button);
		return button;
	}

	public JMenuItem toMenuItem() {
		JMenuItem menuItem = new JMenuItem(this);
		configureMenuItem(menuItem);
		return menuItem;
	}

	public JRadioButtonMenuItem toRadioMenuItem() {
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(this);
		configureMenuItem(menuItem);
		return menuItem;
	}

	private void configureMenuItem(JMenuItem menuItem) {
		setButtonName(menuItem);

		registerListener(new MenuItemVisibilityListener(menuItem), menuItem);

		// For HTML text, each state change picks a UI-managed foreground matching the armed state
		// and re-renders the HTML view, so the text colour follows the highlight.
		menuItem.addChangeListener(ce -> {
			String t = menuItem.getText();
			if (t != null && t.startsWith("<html>")) {
				menuItem.setForeground(new LazyUiManagerColor(
						menuItem.isArmed() ? "MenuItem.selectionForeground" : "MenuItem.foreground"));
				BasicHTML.updateRenderer(menuItem, t);
			}
		});
	}

	/**
	 * Returns false by default. Subclasses return true to hide the buttons while
	 * the action is disabled.
	 */
	protected boolean allowsVisibility() {
		return false;
	}

	protected Boolean boxBoolean(boolean val) {
		return val;
	}

	/**
	 * Returns the window that dispatched the event, or the BaseFrame or BaseDialog
	 * containing the source component; otherwise null.
	 */
	protected Window findWindow(ActionEvent e) {
		Object source = e.getSource();
		if (source instanceof Window) {
			// the window was the source
			return (Window) source;
		} else if (source instanceof Component) {
			Component sourceComponent = (Component) source;
			Window win = SwingUtilities.getWindowAncestor(sourceComponent);
			if (win instanceof BaseFrame || win instanceof BaseDialog) {
				return win;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	// factors out common button configuration between toggle and not-toggle
	private void configureButton(AbstractButton button, boolean useLargeIcon, boolean noText) {
		setButtonName(button);

		// Buttons marked this way are never given a LargeLabeledIcon by applyLargeText.
		if (noText)
			button.putClientProperty(ToolbarAction.noTextKey, Boolean.TRUE);

		// Must come before applyButtonSize: the listener's constructor installs the icon, possibly
		// a LabeledIcon, that applyButtonSize inspects.
		bindButton(button, useLargeIcon);

		// a shared toggle model already notifies this action
		if (!(button.getModel() instanceof JToggleButton.ToggleButtonModel)) {
			button.addActionListener(this);
		}

		// buttons placed in a toolbar don't take the focus
		button.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				if (e.getChangedParent() instanceof JToolBar) {
					button.setFocusable(false);
				}
			}
		});

		// Both the caller's flag and the group size must allow large, e.g. useLargeIcon true in a
		// SMALL group gets the small size.
		applyButtonSize(useLargeIcon && currentSize() != ButtonSize.SMALL, button);
	}

	public static <B extends AbstractButton> B forceVisible(B button) {
		// The client property makes ButtonStateListener skip visibility updates, so the button
		// stays visible whatever the action says.
		button.putClientProperty(noVisibilityChangeKey, Boolean.TRUE);
		button.setVisible(true);
		return button;
	}

	public void performAction() {
		// The action itself is the event source, with id 0 and no command, so findWindow returns
		// null for such events.
		actionPerformed(new ActionEvent(ToolbarAction.this, 0, null));
	}

	public void removeAllListeners() {
		// Removes every property change listener, including those added by other code. Entries in
		// listenersByButton and largeIconButtons stay in place.
		PropertyChangeListener[] pcls = getPropertyChangeListeners();
		for (PropertyChangeListener pcl : pcls) {
			removePropertyChangeListener(pcl);
		}

	}

	public static void setCompactSize(AbstractButton b) {
		applyButtonSize(false, b);
	}

	public static void applyButtonSize(boolean useLargeIcon, AbstractButton b) {
		// With the text cleared, whether sizes are reset or fixed comes down to whether the icon
		// is a LabeledIcon.
		b.setText(null);

		// A LabeledIcon carries its own text, so such buttons size from their content; plain icon
		// buttons get fixed sizes.
		if (b.getIcon() instanceof LabeledIcon || b.getText() != null && !b.getText().isEmpty()) {
			b.setMaximumSize(null);
			b.setMinimumSize(null);
			b.setPreferredSize(null);
		} else {
			ComponentConfigurer.configure(b, button -> {
				// Large wins over the split-button size, e.g. a large split button gets
				// LafMetrics.getLargeButtonSize(); only non-large split buttons get the split
				// size.
				Dimension sz = useLargeIcon ? LafMetrics.getLargeButtonSize()
						: button instanceof JideSplitButton ? LafMetrics.getSplitButtonSize()
								: LafMetrics.getSmallButtonSize();
				button.setMaximumSize(sz);
				button.setMinimumSize(sz);
				button.setPreferredSize(sz);
				button.invalidate();
			});
		}
	}

	private class PlainButtonStateListener extends ButtonStateListener {

		public PlainButtonStateListener(AbstractButton button) {
			super(button);
			// Applies the action's current state at once so the new button starts in step.
			updateState();
		}

	}

	private class IconSyncListener extends ButtonStateListener {

		private String iconKey;

		private IconSyncListener(AbstractButton button, boolean useLargeIcon) {
			super(button);
			// The icon key is fixed when bound. Later only changes to that key are copied, so
			// changing size needs an unbind and rebind as refreshGroup does.
			if (useLargeIcon && currentSize() != ButtonSize.SMALL) {
				iconKey = ToolbarAction.largeIconKey;
			} else {
				iconKey = Action.SMALL_ICON;
			}
			Icon icon = (Icon) getValue(iconKey);
			button.setIcon(icon);

			// A ToolbarIcon is used as its own disabled icon, so the look and feel does not derive
			// a greyed copy. Other icons clear it so a derived one is used.
			if (icon instanceof ToolbarIcon) {
				button.setDisabledIcon(icon);
			} else {
				button.setDisabledIcon(null);
			}

			// May wrap the icon just set in a LargeLabeledIcon.
			applyLargeText(useLargeIcon, getValue(toolbarTextKey), button);

			updateState();
		}

		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			String prop = ev.getPropertyName();

			if (prop.equals(iconKey)) {
				Icon icon = (Icon) getValue(iconKey);

				if (button.getIcon() instanceof LabeledIcon) {
					// the labeled icon wraps the action's icon, so the wrapped
					// icon is replaced
					((LabeledIcon) button.getIcon()).setIcon(icon);
					button.repaint();
				} else {
					button.setIcon(icon);
				}
			} else if (prop.equals(toolbarTextKey)) {
				Object lines = getValue(toolbarTextKey);
				if (lines != null) {
					// Text changes reach only buttons already showing a LabeledIcon in a
					// LARGE_WITH_TEXT group; other buttons are just revalidated.
					if (currentSize() == ButtonSize.LARGE_WITH_TEXT && button.getIcon() instanceof LabeledIcon) {
						((LabeledIcon) button.getIcon()).setLines(toTextLines(lines));
					}
				}
				button.invalidate();
				Container parent = button.getParent();
				if (parent != null) {
					parent.validate();
				}
			} else if (prop.equals(selectedKey)) {
				// Expects the selected value to be put as a Boolean.
				boolean selected = (Boolean) ev.getNewValue();
				button.setSelected(selected);
			}

			// The tooltip is rebuilt for name, accelerator and description changes as well as the
			// icon; super then handles enabled and visibility.
			if (prop.equals(iconKey) || prop.equals(NAME) || prop.equals(Action.ACCELERATOR_KEY)
					|| prop.equals(Action.SHORT_DESCRIPTION)) {
				updateState();
			}

			super.propertyChange(ev);
		}

		@Override
		protected void updateState() {
			super.updateState();
			applyTooltip(button, ToolbarAction.this);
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
			String propName = evt.getPropertyName();
			if (propName.equals(ToolbarAction.enabledKey) || propName.equals(ToolbarAction.buttonVisibleKey)) {
				updateVisibility();
			}
		}

		private void updateVisibility() {
			boolean visible = isButtonVisible();
			menuItem.setVisible(visible);
		}

	}

	private abstract class ButtonStateListener implements PropertyChangeListener {

		protected AbstractButton button;

		public ButtonStateListener(AbstractButton button) {
			this.button = button;
		}

		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			String prop = ev.getPropertyName();
			if (prop.equals(ToolbarAction.enabledKey) || prop.equals(ToolbarAction.buttonVisibleKey)) {
				updateState();
			}
		}

		protected void updateState() {
			button.setEnabled(ToolbarAction.this.isEnabled());
			if (!Objects.equals(button.getClientProperty(ToolbarAction.noVisibilityChangeKey), Boolean.TRUE)) {
				button.setVisible(ToolbarAction.this.isButtonVisible());
			}
		}

	}

	// creating a label from an array of strings
	private static class LargeLabeledIcon extends LabeledIcon {

		/**
		 * Minimum label width before it is passed through GuiUtils.scaleInt.
		 */
		private static final int iconSize = 36;

		public LargeLabeledIcon(Icon icon, String[] lines) {
			super(icon, lines);

		}

		@Override
		protected void updateMetrics() {
			// force size to at least be so big
			setMinWidth(GuiUtils.scaleInt(iconSize));
			setGap(LafMetrics.getIconTextGap());

			super.updateMetrics();
		}
	}

	private String[] toTextLines(Object toConvert) {
		// With splitCount 2, "Open" gives {"Open", null} and {"A", "B", "C"} gives {"A", "B"}; any
		// other type gives all nulls.
		String[] ret = new String[splitCount];
		if (toConvert instanceof String) {
			ret[0] = (String) toConvert;
		} else if (toConvert instanceof String[]) {
			String[] vals = (String[]) toConvert;
			for (int i = 0; i < splitCount && i < vals.length; ++i) {
				ret[i] = vals[i];
			}
		}
		return ret;
	}

	protected String wrapInHtml(String val) {
		// The fixed 300px width makes Swing's HTML rendering wrap long text instead of widening
		// the component.
		String extra = "<html><div style='width: 300px;'>" + val + "</div></html>";
		return extra;
	}

	private void applyLargeText(boolean useLargeIcon, Object lines, AbstractButton button) {
		// Skipped when the icon is already labeled, so rebinding does not nest labels, and for
		// buttons marked noText.
		if (!(button.getIcon() instanceof LabeledIcon) && !Boolean.TRUE.equals(button.getClientProperty(noTextKey))) {
			// Only in LARGE_WITH_TEXT groups with toolbar text. The disabled icon then comes from
			// the labeled icon, replacing the one set earlier.
			if (useLargeIcon && currentSize() == ButtonSize.LARGE_WITH_TEXT && lines != null) {
				LargeLabeledIcon icon = new LargeLabeledIcon(button.getIcon(), toTextLines(lines));
				button.setIcon(icon);

				Icon disabledIcon = icon.createDisabledIcon();
				button.setDisabledIcon(disabledIcon);
			}
		}
	}

	private ButtonSize currentSize() {
		String buttonGroupTag = (String) getValue(ToolbarAction.buttonGroupTagKey);
		return sizeByGroup.get(buttonGroupTag);
	}

	private static ToolbarAction findAction(AbstractButton button) {
		// Non-toggle buttons list the action as a listener. Toggles are found through the client
		// property set in createToggleButtonBase, and null comes back when neither applies.
		for (ActionListener al : button.getActionListeners()) {
			if (al instanceof ToolbarAction) {
				return (ToolbarAction) al;
			}
		}
		return (ToolbarAction) button.getClientProperty(buttonActionKey);
	}

}
