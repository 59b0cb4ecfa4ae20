/*
 * Filter input built on a labeled text field. Enter, the history button, the clear button, live
 * typing and the options popup all lead to applyFilter. applyFilter calls onFilterChanged only
 * when the trimmed text or the FilterOptions read from the menus differ from the last applied
 * pair. The exclude, case-sensitive and match-mode items sit both in the popup and in
 * enableableComponents, which supports bulk enabling and listener wiring. The updatingText flag
 * marks programmatic text changes so that the document listener and the button actions ignore
 * them.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterOptions.FilterOption;
import com.welneria.framework.listener.FilterOptions.MatchMode;
import com.jidesoft.swing.LabeledTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

abstract public class FilterTextField extends LabeledTextField {

	public static final String FILTER_FIELD_NAME = "filterTextField";
	public static final String FILTER_LABEL_NAME = "filterTextLabel";
	public static final String CLEAR_BUTTON_NAME = "clearFilterTextButton";
	public static final String CASE_SENSITIVE_NAME = "caseSensitive";
	public static final String EXCLUDE_NAME = "exclude";

	public static final Icon SEARCH_ICON = CommonIcons.svgIcon("searchWithHistory.svg");

	public static void useSearchIcon(JLabel label) {
		label.setIcon(SEARCH_ICON);
	}

	protected static final String FILTER_HINT = Messages2.getString("filter.hint.label");

	/**
	 * Trimmed text of the last applied filter; together with currentCriteria it decides whether
	 * applyFilter reports a change.
	 */
	private String currentText = "";
	private FilterOptions currentCriteria;
	private boolean liveUpdate = false;

	private EnumRadioMenuGroup<MatchMode> operatorMenu;
	private JCheckBoxMenuItem caseSensitiveItem;
	private JCheckBoxMenuItem excludeItem;

	private Set<AbstractButton> enableableComponents = new HashSet<>();

	/**
	 * True only while setText is changing the text, so listener reactions to that change are
	 * skipped.
	 */
	private boolean updatingText;
	private ActionButton historyButton;

	public FilterTextField() {
		super();
		ComponentPainter.install(this, _hintLabel);
		setHintText(FILTER_HINT);
		setFocusable(false);
		useSearchIcon(_label);
		_label.setBackground(ThemeColors.background);
		_label.setOpaque(true);
		setBackground(ThemeColors.background);
		_button.setBackground(ThemeColors.background);
		_button.setOpaque(true);
		_textField.setOpaque(true);
		_textField.setBackground(ThemeColors.background);

		// Enter applies the filter, and the history and clear buttons also reach applyFilter
		// through this listener.
		_textField.addActionListener(e -> applyFilter());
		_textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateState();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateState();
			}

			private void updateState() {
				boolean empty = getTrimmedText().isEmpty();
				// The shown state of both buttons tracks whether the trimmed text is empty; this
				// happens even for programmatic changes, before the updatingText check.
				setClearVisible(empty);
				if (updatingText) {
					return;
				}

				// Emptying the field, even down to whitespace, clicks the clear button. That
				// resets the text to "" and fires the field's action listeners, so the filter is
				// applied with empty text.
				if (empty) {
					// User pushed the clear ("X") button or cleared the text
					_button.doClick();
				} else if (isLiveUpdate()) {
					applyFilter();
				}
			}
		});

		_textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP) {
					onArrowKey(e);
				}
			}
		});

		// isSimpleMode is called during this constructor, before a subclass's own fields are
		// initialized, so overrides must not depend on them. Simple mode offers only
		// MatchMode.NON_REGEX_OR_WILDCARD, and CONTAINS is selected first.
		operatorMenu = new EnumRadioMenuGroup<MatchMode>(isSimpleMode() ? MatchMode.NON_REGEX_OR_WILDCARD : MatchMode.values()) {
			@Override
			protected String labelOf(MatchMode value) {
				return value.getActionLabel();
			}
		};
		operatorMenu.select(MatchMode.CONTAINS);
		for (JRadioButtonMenuItem m : operatorMenu.getItems()) {
			register(m);
		}

		caseSensitiveItem = register(new JCheckBoxMenuItem(Messages2.getString("case.sensitive.checkbox"), false));
		caseSensitiveItem.setName(CASE_SENSITIVE_NAME);

		excludeItem = register(new JCheckBoxMenuItem(Messages2.getString("exclude.checkbox"), false));
		excludeItem.setName(EXCLUDE_NAME);
	}

	abstract protected void onFilterChanged();

	abstract protected void onArrowKey(KeyEvent e);

	protected EnumRadioMenuGroup<MatchMode> getOperatorMenu() {
		return operatorMenu;
	}

	protected JCheckBoxMenuItem getExcludeItem() {
		return excludeItem;
	}

	/**
	 * @return Last applied filter text, trimmed
	 */
	public String getCurrentText() {
		return currentText;
	}

	public FilterOptions getCriteria() {
		// Each call builds a fresh object through createCriteria and copies the current menu
		// selections into it; applyFilter compares it with equals against the last applied one.
		return createCriteria()//
				.setMatchMode(operatorMenu.getSelected())//
				.setCaseSensitive(caseSensitiveItem.isSelected())//
				.setExclude(excludeItem.isSelected());
	}

	protected FilterOptions createCriteria() {
		return new FilterOptions();
	}

	public boolean isLiveUpdate() {
		return liveUpdate;
	}

	public void setLiveUpdate(boolean liveUpdate) {
		this.liveUpdate = liveUpdate;
	}

	@Override
	protected JTextField createTextField() {
		JTextField textField = super.createTextField();
		textField.setName(FILTER_FIELD_NAME);
		return textField;
	}

	@Override
	protected JLabel createLabel() {
		JLabel label = super.createLabel();
		label.setName(FILTER_LABEL_NAME);
		return label;
	}

	@Override
	public void setText(String text) {
		// Setting identical text is skipped, so no document events fire; for a real change,
		// updatingText is raised and then cleared in finally even if the change throws.
		if (!Objects.equals(_textField.getText(), text)) {
			updatingText = true;
			try {
				super.setText(text);
			} finally {
				updatingText = false;
			}
		}
	}

	@Override
	protected void initComponent() {
		super.initComponent();
		_label.setToolTipText(Messages2.getString("show.matching.options.label") + KeyBindings.format(getContextMenuKeyStroke()));
		updateUI();
	}

	@Override
	protected AbstractButton createButton() {
		historyButton = ActionButton.createHistoryButton();
		historyButton.setShown(true);
		historyButton.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Posting an action event from the text field reaches the same listeners as
				// pressing Enter.
				if (!updatingText) {
					_textField.postActionEvent();
				}
			}
		});
		historyButton.setToolTipText(Messages2.getString("press.enter.to.apply.filter.tooltip"));

		ActionButton clearButton = ActionButton.createClearButton();
		clearButton.setShown(true);
		clearButton.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The setText("") is ignored by the document listener because of updatingText; the
				// buttons are then set to the empty state and the field's action listeners are
				// re-fired with this event.
				if (!updatingText) {
					setText("");
					setClearVisible(true);
					fireActionListeners(e);
				}
			}
		});
		clearButton.setRequestFocusEnabled(false);
		clearButton.setFocusable(false);
		clearButton.setName(CLEAR_BUTTON_NAME);
		return clearButton;
	}

	private void setClearVisible(boolean empty) {
		((ActionButton) _button).setShown(empty);
		historyButton.setShown(empty);
	}

	@Override
	protected void initLayout(JLabel label, JTextField editor, AbstractButton button) {
		super.initLayout(label, editor, button);
		// The inherited layout places the clear button alone, so it is moved into a horizontal box
		// after the history button, at the trailing edge.
		remove(button);
		Box box = Box.createHorizontalBox();
		box.add(historyButton);
		box.add(button);
		add(box, BorderLayout.AFTER_LINE_ENDS);
	}

	protected void fireActionListeners(ActionEvent e) {
		// Calls the text field's action listeners directly, including the one that runs
		// applyFilter, without posting an event.
		for (ActionListener l : _textField.getActionListeners()) {
			l.actionPerformed(e);
		}
	}

	@Override
	final protected void customizePopupMenu(JPopupMenu menu) {
		super.customizePopupMenu(menu);
		// After populating, the menu is restyled for the current look and feel. Every top-level
		// menu item then re-fires the field's action listeners, so toggling an option reapplies
		// the filter.
		populateMenu(menu);
		SwingUtilities.updateComponentTreeUI(menu);
		ActionListener al = this::fireActionListeners;
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem) {
				((JMenuItem) e).addActionListener(al);
			}
		}

	}

	protected void populateMenu(JPopupMenu menu) {
		// Exclude is offered only when canExclude is true, which by default means outside simple
		// mode; the operator items follow a separator only when hasOperatorMenu is true.
		if (canExclude()) {
			menu.add(excludeItem);
		}
		menu.add(caseSensitiveItem);
		if (hasOperatorMenu()) {
			menu.addSeparator();
			operatorMenu.addTo(menu);
		}
	}

	/**
	 * Limits the offered match modes and hides the exclude option
	 *
	 * @return false
	 */
	protected boolean isSimpleMode() {
		return false;
	}

	/**
	 * @return true
	 */
	protected boolean hasOperatorMenu() {
		return true;
	}

	protected boolean canExclude() {
		return !isSimpleMode();
	}

	/**
	 * Records the button for setControlsEnabled and addListenerToButtons and returns it unchanged,
	 * so it can be assigned in one step.
	 */
	protected <T extends AbstractButton> T register(T button) {
		enableableComponents.add(button);
		return button;
	}

	public void applyFilter() {
		String trimmedText = getTrimmedText();
		final FilterOptions newCriteria = getCriteria();

		// Example: with "abc" last applied and the same options, typing "abc " trims to "abc" and
		// onFilterChanged is not called; toggling case sensitivity alone does call it.
		if (currentText == null || !currentText.equals(trimmedText) || !Objects.equals(currentCriteria, newCriteria)) {
			currentText = trimmedText;
			currentCriteria = newCriteria;
			onFilterChanged();
		}
	}

	private String getTrimmedText() {
		return _textField.getText().trim();
	}

	protected void handleTreeKey(KeyEvent e, JTree filterTree) {
		// select the first element if it exists so that arrows will work
		TreeModel model = filterTree.getModel();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
		if (model.getChildCount(rootNode) > 0) {
			if (filterTree.getSelectionPath() == null) {

				// find the first leaf
				TreePath selectPath = findFirstLeaf(rootNode, model);
				filterTree.expandPath(selectPath);
				filterTree.setSelectionPath(selectPath);
			} else {
				filterTree.dispatchEvent(e);
			}
			filterTree.requestFocus();
		}
	}

	private TreePath findFirstLeaf(DefaultMutableTreeNode node, TreeModel model) {
		// Follows child 0 at each level: for root → A → A1 it returns root/A/A1, and a childless
		// node is its own first leaf.
		if (model.getChildCount(node) > 0) {
			return findFirstLeaf((DefaultMutableTreeNode) model.getChild(node, 0), model);
		} else {
			return new TreePath(node.getPath());
		}
	}

	protected void setControlsEnabled(boolean enabled) {
		for (JComponent b : enableableComponents) {
			b.setEnabled(enabled);
		}
	}

	public void setExcludeModel(JToggleButton.ToggleButtonModel toggleButtonModel) {
		excludeItem.setModel(toggleButtonModel);
	}

	public void setCaseSensitiveModel(JToggleButton.ToggleButtonModel toggleButtonModel) {
		caseSensitiveItem.setModel(toggleButtonModel);
	}

	public void setOperatorActions(EnumMap<MatchMode, Action> actions) {
		applyOperatorActions(actions, operatorMenu);
	}

	protected <T extends Enum<T>> void applyOperatorActions(EnumMap<T, Action> actions, EnumRadioMenuGroup<T> menu) {
		for (Map.Entry<T, Action> e : actions.entrySet()) {
			JRadioButtonMenuItem item = menu.itemFor(e.getKey());
			// Modes that have no menu item are skipped.
			if (item != null) {
				// Carry the current action's values over to the new action
				AbstractAction itemAction = (AbstractAction) item.getAction();
				Action newAction = e.getValue();
				if (itemAction != newAction) {
					Object[] keys = itemAction.getKeys();
					for (Object k : keys) {
						String key = k.toString();
						newAction.putValue(key, itemAction.getValue(key));
					}
					item.setAction(newAction);
				}
			}
		}
	}

	public void addListenerToButtons(ActionListener actionListener) {
		enableableComponents.forEach(b -> b.addActionListener(actionListener));
	}

	public void setOperator(MatchMode operator) {
		operatorMenu.select(operator);
	}

	public void setOption(FilterOption option, boolean selected) {
		// Only CASE_SENSITIVE and EXCLUDE are handled; any other option throws
		// IllegalArgumentException carrying its name.
		switch (option) {
		case CASE_SENSITIVE:
			caseSensitiveItem.setSelected(selected);
			break;
		case EXCLUDE:
			excludeItem.setSelected(selected);
			break;
		default:
			throw new IllegalArgumentException(option.name());
		}
	}

	public void setCriteria(FilterOptions options) {
		// Copies the match mode, exclude and case-sensitivity settings into the menus without
		// calling applyFilter.
		operatorMenu.select(options.getMatchMode());
		excludeItem.setSelected(options.isExclude());
		caseSensitiveItem.setSelected(options.isCaseSensitive());
	}

	/**
	 * Fix the preferred height
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension res = super.getPreferredSize();
		res.height = ThemeColors.fieldHeight;
		return res;
	}

	/**
	 * Remove the action listeners from the operator menu items.
	 */
	protected void removeOperatorListeners() {
		// Removes every action listener from each existing operator item, including those added
		// through addListenerToButtons or the popup wiring.
		for (MatchMode m : MatchMode.values()) {
			JRadioButtonMenuItem item = operatorMenu.itemFor(m);
			if (item != null) {
				for (ActionListener l : item.getActionListeners()) {
					item.removeActionListener(l);
				}
			}
		}
	}

	/**
	 * Concrete field whose change and arrow-key hooks do nothing; applyFilter still updates
	 * getCurrentText.
	 */
	public static class SimpleFilterTextField extends FilterTextField {

		@Override
		protected void onFilterChanged() {
			// Noop
		}

		@Override
		protected void onArrowKey(KeyEvent e) {
			// Noop
		}

	}

	/**
	 * No-op FilterTextField.
	 */
	public static class NoOpFilterTextField extends SimpleFilterTextField {

		/**
		 * With this override, the clear button and the popup items stop notifying the field's
		 * action listeners.
		 */
		@Override
		protected void fireActionListeners(ActionEvent e) {
			// Noop
		}

		@Override
		public void addListenerToButtons(ActionListener actionListener) {
			// Noop
		}

	}
}
