package com.welneria.framework.gui;

import com.welneria.framework.util.MatchOptions;
import com.welneria.framework.util.MatchOptions.MatchType;
import com.welneria.framework.util.MatchOptions.Option;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.LabeledTextField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * An extension of {@link LabeledTextField} that is configured to serve as a
 * filter text field for tables and trees.
 **/
public abstract class AbstractFilterField extends LabeledTextField {
    protected static final String  HINT_TEXT        = "Filter";
    
    public static final String  FILTER_FIELD_NAME = "filterTextField";
    public static final String  FILTER_LABEL_NAME = "filterTextLabel";
    public static final String  CLEAR_BUTTON_NAME = "clearFilterTextButton";
    public static final String  CASE_SENSITIVE_NAME = "caseSensitive";
    public static final String  EXCLUDE_NAME = "exclude";
    
    /**
     * The icon of the filter button that resets the filter.
     */
    public static final Icon RESET_ICON = IconsFactory.getImageIcon(QuickFilterField.class, "icons/quick_search_reset.png");
    /**
     * The icon of the filter field.
     */
    public static final Icon SEARCH_ICON = IconsFactory.getImageIcon(QuickFilterField.class, "icons/quick_search.png");

    /**
     * Holds the trimmed text as of the last Enter or, while filtering, the last edit; it is not
     * updated on every keystroke, so it can lag behind the text field.
     */
    private String                           filterText = "";
    /**
     * Set only through setFiltering; while true, edits to the text re-run onFilterChanged
     * immediately instead of waiting for Enter.
     */
    private boolean                          filtering  = false;
    private EnumRadioGroup<MatchType>        matchModeGroup;
    private JCheckBoxMenuItem                caseSensitiveItem;
    private JCheckBoxMenuItem                excludeItem;
    /**
     * Every button added through registerComponent, so enabling and listener attachment reach all
     * menu items at once.
     */
    private Set<AbstractButton>              components = Sets.newHashSet();
    /**
     * True only while setText is running, so the clear button's listener does not clear the field
     * and fire an action in the middle of a programmatic text change.
     */
    private boolean                          settingText;
    
    /**
     * Default constructor that creates the GUI fields of this component and
     * applies styling.
     */
    public AbstractFilterField() {
        setIcon(SEARCH_ICON);
        setHintText(HINT_TEXT);
        // The surrounding panel is not focusable, so focus goes to the embedded text field.
        setFocusable(false);
        setBackground(Dimens.BACKGROUND);
        getTextField().setOpaque(true);

        // Pressing Enter in the field commits the trimmed text as the filter.
        getTextField().addActionListener(e -> updateFilterText());
        getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateClearButton();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateClearButton();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateClearButton();
            }

            private void updateClearButton() {
                // Whitespace-only text counts as empty, so "   " clears the filter just as ""
                // does.
                boolean enabled = getTrimmedText().length() != 0;
                        
                // The reset icon is shown only while there is something to clear.
                _button.setIcon(enabled ? RESET_ICON : null);
                if(!enabled) {
                    // Emptying the text clicks the clear button, which fires an action so
                    // listeners can drop the filter; during setText the settingText flag turns
                    // that click into a no-op.
                    _button.doClick();
                } else if(isFiltering()) {
                    updateFilterText();
                }
            }
            
        });
        getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                int key = e.getKeyCode();
                if(key == KeyEvent.VK_DOWN || key == KeyEvent.VK_UP) {
                    handleArrowKey(e);
                }
            }
        });
        

        // Simple mode offers only the SEARCHABLE match types; CONTAINS is selected next, so it
        // must be among them.
        matchModeGroup = new EnumRadioGroup<>(isSimpleMode() ? MatchType.SEARCHABLE : MatchType.values());
        matchModeGroup.select(MatchType.CONTAINS);
        for(JRadioButtonMenuItem i : matchModeGroup.getButtons()) {
            registerComponent(i);
        }

        // The check boxes are registered as well, so setComponentsEnabled and
        // addActionListenerToAll reach them along with the radio items.
        caseSensitiveItem = registerComponent(new JCheckBoxMenuItem("Case sensitive", false));
        caseSensitiveItem.setName(CASE_SENSITIVE_NAME);

        excludeItem = registerComponent(new JCheckBoxMenuItem("Exclude", false));
        excludeItem.setName(EXCLUDE_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initLayout(JLabel label, JTextField textField, AbstractButton button) {
        super.initLayout(label, textField, button);
        
        // Under the Windows look and feel the hint label gets a 2-pixel top inset.
        if(SwingLafUtils.isWindowsLaf()) {
            _hintLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        }
    }
    
    /**
     * Returns the match mode radio button group.
     */
    protected EnumRadioGroup<MatchType> getMatchModeGroup() {
        return matchModeGroup;
    }
    
    /**
     * Returns the exclude check box.
     */
    protected JCheckBoxMenuItem getExcludeItem() {
        return excludeItem;
    }
    
    /**
     * Returns the filter text.
     */
    public String getFilterText() {
        return filterText;
    }

    /**
     * Returns the filter this component represents.
     */
    public MatchOptions buildFilter() {
        // The getter each option is read from is the one applyFilter writes it back through, so
        // buildFilter and applyFilter round-trip a MatchOptions unchanged.
        return newFilter()
                .setMatchType(matchModeGroup.getSelected())
                .setNegated(caseSensitiveItem.isSelected())
                .setIgnoreCase(excludeItem.isSelected());
    }
    
    /**
     * Creates the filter the fill in via {@link #buildFilter()}.
     */
    protected MatchOptions newFilter() {
        return new MatchOptions();
    }
    
    /**
     * Returns whether the parent component is currently filtered using the
     * filter field's text.
     */
    public boolean isFiltering() {
        return filtering;
    }

    /**
     * Updates whether the parent component is currently filtered.
     */
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    /**
     * Creates the text field with a name.
     */
    @Override
    protected JTextField createTextField() {
        JTextField tf = super.createTextField();
        tf.setName(FILTER_FIELD_NAME);
        return tf;
    }

    /**
     * Creates the label with a name;
     */
    @Override
    protected JLabel createLabel() {
        JLabel l = super.createLabel();
        l.setName(FILTER_LABEL_NAME);
        return l;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setText(String text) {
        // An unchanged value is skipped, so no document events fire and the filter is not
        // re-applied needlessly.
        if(!Objects.equal(getTextField().getText(), text)) {
            settingText = true;
            try {
                super.setText(text);
            } finally {
                // The flag is reset in finally so that an exception from super.setText cannot
                // leave the clear button permanently disabled.
                settingText = false;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        // Applies the button's updateUI overrides to the components that were just created.
        updateUI();
    }
    
    /**
     * Creates the "Clear" button.
     */
    @Override
    protected AbstractButton createButton() {
        JButton button = new JButton() {
            @Override
            public Dimension getPreferredSize() {
                // Sized exactly to the reset icon, so the button's space stays fixed even while
                // its icon is removed.
                return new Dimension(RESET_ICON.getIconWidth(), RESET_ICON.getIconHeight());
            }

            @Override
            public void updateUI() {
                super.updateUI();
                setOpaque(false);
                setContentAreaFilled(false);
                setBorderPainted(false);
                // Re-applied in updateUI because a look-and-feel change would otherwise restore
                // the default button border and background.
                setBorder(BorderFactory.createEmptyBorder());
            }
        };
        
        button.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!settingText) {
                    getTextField().setText("");
                    // Reuses the field's own action listeners, so clearing the text triggers
                    // updateFilterText just as Enter does.
                    fireAction(e);
                }
            }
        });
        // The button never takes focus, so clicking it leaves the caret in the text field.
        button.setRequestFocusEnabled(false);
        button.setFocusable(false);
        button.setName(CLEAR_BUTTON_NAME);

        return button;
    }
    
    /**
     * Notifies the text field's {@link ActionEvent} listeners.
     */
    protected void fireAction(ActionEvent e) {
        // Calls the listeners directly rather than through fireActionPerformed, passing on the
        // event from the button or menu item.
        for (ActionListener listener : getTextField().getActionListeners()) {
            listener.actionPerformed(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void customizePopupMenu(JPopupMenu menu) {
        super.customizePopupMenu(menu);
        populatePopupMenu(menu);
        ActionListener listener = this::fireAction;
        // Only top-level items are covered; items inside submenus do not get the listener.
        for (MenuElement subElement : menu.getSubElements()) {
            if (subElement instanceof JMenuItem) {
                ((JMenuItem)subElement).addActionListener(listener);
            }
        }
    }

    /**
     * Populates <code>menu</code> with the items in {@link #getExcludeItem()},
     * the case sensitive item, and {@link #getMatchModeGroup()}. This
     * method should be overridden for sub classes to add additional menu items.
     */
    protected void populatePopupMenu(JPopupMenu menu) {
        // The exclude item is registered even when it is not shown, so it still follows
        // setComponentsEnabled.
        if(supportsExclude()) {
            menu.add(excludeItem);
        }
        menu.add(caseSensitiveItem);
        if(showsMatchModes()) {
            menu.addSeparator();
            matchModeGroup.addToMenu(menu);
        }
    }
    
    /**
     * Subclasses can override this method to offer only a reduced set of
     * match types and, by default, no exclude option. This implementation
     * returns <code>false</code>.
     *
     * @return <code>false</code>
     */
    protected boolean isSimpleMode() {
        return false;
    }
    
    /**
     * Returns whether or not the match modes (i.e. UI to set the
     * {@link MatchType} in the {@link MatchOptions} produced by this filter
     * field) should be shown at all. Default implementation is to return
     * <code>true</code>.
     */
    protected boolean showsMatchModes() {
        return true;
    }
    
    /**
     * Returns whether the exclude option should be supported by this filter
     * field. Defaults to return <code>!isSimpleMode()</code>, but can be
     * overridden by subclasses as needed to be independent of
     * {@link #isSimpleMode()}.
     *
     *
     * @return <code>true</code> if this filter field has an exclude option,
     *         <code>false</code> if it doesn't.
     */
    protected boolean supportsExclude() {
        return !isSimpleMode();
    }
    
    /**
     * Registers a button that is enabled/disabled by
     * {@link #setComponentsEnabled(boolean)} and receives the listeners added
     * via {@link #addActionListenerToAll(ActionListener)}.
     */
    protected <T extends AbstractButton> T registerComponent(T cmp) {
        components.add(cmp);
        return cmp;
    }

    /**
     * This sets the filter text from the text field's trimmed text and
     * notifies the {@link #onFilterChanged()} method.
     */
    private void updateFilterText() {
        filterText = getTrimmedText();
        onFilterChanged();
    }

    /**
     * Returns the {@link JTextField#getText()} trimmed.
     */
    private String getTrimmedText() {
        return getTextField().getText().trim();
    }

    /**
     * This method is called if the {@link KeyEvent#VK_DOWN} or
     * {@link KeyEvent#VK_UP} key is pressed.
     */
    protected abstract void handleArrowKey(KeyEvent event);

    /**
     * Helper for {@link #handleArrowKey(KeyEvent)} implementations: if the
     * tree has nodes, it selects the first leaf when nothing is selected (or
     * passes the event on to the tree otherwise) and focuses the tree.
     */
    protected void handleTreeKey(KeyEvent event, JTree tree) {
        // Assumes the model's root is a DefaultMutableTreeNode; any other root type makes this
        // cast throw ClassCastException.
        TreeModel model = tree.getModel();
        DefaultMutableTreeNode root = ((DefaultMutableTreeNode)model.getRoot());
        int numRoots = model.getChildCount(root);
        
        // A tree with an empty root is left alone and focus stays in the filter field.
        if(numRoots > 0) {
            if(tree.getSelectionPath() == null) {
                TreePath path = firstLeafPath(root, model);
                tree.expandPath(path);
                tree.setSelectionPath(path);
            } else {
                // With a selection already present, the arrow key is forwarded so the tree moves
                // the selection itself.
                tree.dispatchEvent(event);
            }
            tree.requestFocus();
        }
    }

    /**
     * Returns the first leaf in the tree from the root.
     */
    private TreePath firstLeafPath(DefaultMutableTreeNode node, TreeModel model) {
        int childCount = model.getChildCount(node);
        if (childCount > 0) {
            return firstLeafPath((DefaultMutableTreeNode)model.getChild(node, 0), model);
        }
        return new TreePath(node.getPath());
    }

    /**
     * Enables/disables the sub components.
     */
    protected void setComponentsEnabled(boolean enabled) {
        for(JComponent cmp : components) {
            cmp.setEnabled(enabled);
        }
    }
    
    /**
     * This method is called if the filter text changes.
     */
    protected abstract void onFilterChanged();
    
    /**
     * Configures the exclude option's (box) model.
     * 
     * @param model the model that controls the exclude option of this filter.
     */
    public void setExcludeModel(JToggleButton.ToggleButtonModel model) {
        excludeItem.setModel(model);
    }
    
    /**
     * Configures the case sensitive option's (box) model.
     * 
     * @param model the model that controls the case sensitivity option of this
     *        filter.
     */
    public void setCaseSensitiveModel(JToggleButton.ToggleButtonModel model) {
        caseSensitiveItem.setModel(model);
    }

    /**
     * Configures the AbstractAction items for the match modes of this filter.
     * 
     * @param actionMap the actions
     */
    public void setMatchActions(EnumMap<MatchType, Action> actionMap) {
        replaceActions(actionMap, matchModeGroup);
    }
    
    /**
     * Replaces the actions of the {@link JRadioButtonMenuItem}s of the given
     * <code>group</code> based on the given <code>actionMap</code>.
     * 
     * @param <T> the enum key type
     * @param actionMap the map of actions to be set on the items in the
     *        <code>group</code>
     * @param group the group of radio buttons to have the actions of the items
     *        of replaced with those provided in <code>actionMap</code>.
     */
    protected <T extends Enum<T>> void replaceActions(EnumMap<T, Action> actionMap,
                                                      EnumRadioGroup<T> group) {
        for(Map.Entry<T, Action> entry : actionMap.entrySet()) {
            JRadioButtonMenuItem item = group.getButton(entry.getKey());
            if(item != null) {
                // Assumes every item's current action is an AbstractAction; any other type makes
                // this cast throw ClassCastException.
                AbstractAction toBeReplaced = (AbstractAction)item.getAction();
                Action action = entry.getValue();

                // Each key of the old action (name, icon and so on) is copied onto the new action,
                // overwriting its values, so the menu item looks the same after the swap.
                if(toBeReplaced != action) {
                    Object[] keys = toBeReplaced.getKeys();
                    for(Object key : keys) {
                        String k = key.toString();
                        action.putValue(k, toBeReplaced.getValue(k));
                    }

                    item.setAction(action);
                }
            }
        }
    }
    
    /**
     * Adds the given <code>listener</code> to all menu items within this filter
     * field.
     */
    public void addActionListenerToAll(ActionListener listener) {
        for(AbstractButton item : components) {
            item.addActionListener(listener);
        }
    }

    /**
     * Sets the {@link MatchType}s radio button selected in the menu.
     */
    public void setMatchMode(MatchType type) {
        this.matchModeGroup.select(type);
    }

    /**
     * Sets the check box of the given option selected in the menu.
     */
    public void setOption(Option option, boolean value) {
        switch (option) {
            case CASE_SENSITIVE:
                this.caseSensitiveItem.setSelected(value);
                break;
        case EXCLUDE:
            this.excludeItem.setSelected(value);
            break;
        default:
            // Any Option other than the two handled here is rejected.
            throw new IllegalArgumentException(option.name());
        }
    }
    
    /**
     * Applies the given filter.
     */
    public void applyFilter(MatchOptions filter) {
        matchModeGroup.select(filter.getMatchType());
        // Writes each flag into the item that buildFilter reads it from, keeping the two methods
        // symmetric.
        excludeItem.setSelected(filter.isIgnoreCase());
        caseSensitiveItem.setSelected(filter.isNegated());
    }
}
