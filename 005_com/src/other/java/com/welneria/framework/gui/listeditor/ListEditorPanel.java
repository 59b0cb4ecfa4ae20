package com.welneria.framework.gui.listeditor;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SplitButton;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.ApplyAction;
import com.welneria.framework.gui.actions.DisableSelectedAction;
import com.welneria.framework.gui.actions.EditAction;
import com.welneria.framework.gui.actions.EnableSelectedAction;
import com.welneria.framework.gui.actions.MoveDownAction;
import com.welneria.framework.gui.actions.MoveUpAction;
import com.welneria.framework.gui.actions.NewAction;
import com.welneria.framework.gui.actions.RemoveAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.ModifiedListener;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

/**
 * <h1>ListEditorPanel</h1>
 * 
 * Panel with a list component and support for adding, editing, removing,
 * and moving items.
 */
public abstract class ListEditorPanel<E> extends JPanel implements ModifiedListener {

	public static final String ENABLE_ACTIONS_BUTTON_NAME = "enableActionsButton";

	private Component owner;
	private ScrollPane scrollPane;
	private ApplyAction addAction;
	private EditAction editAction;
	private NewAction duplicateAction;
	private RemoveAction deleteAction;
	private MoveUpAction moveUpAction;
	private MoveDownAction moveDownAction;
	private EnableSelectedAction enableAction;
	private DisableSelectedAction disableAction;
	private DefaultPopupMenu deletePopupMenu;
	private SplitButton enableActionsButton;
	private JPopupMenu contextMenu;
	private Component deleteButton;
	
	/**
	 * Create a new ListEditorPanel.
	 * @param owner The owner component, usually a top level window.
	 */
	protected ListEditorPanel(Component owner) {
		this.owner = owner;
		if (isAutoInitialize()) {
			// Runs from the superclass constructor, so subclass field initializers have not run
			// yet; anything initialize() reaches through overridden hooks must not depend on
			// subclass fields. Return false from isAutoInitialize() and call initialize() at the
			// end of the subclass constructor in that case.
			initialize();
		}
	}
	
	/**
	 * Get the list component e.g. JList.
	 * @return The list component.
	 */
	public abstract JComponent getListComponent();

	/**
	 * Protected template method to perform an add operation.
	 * This method is called by {@link #onAddAction()}.
	 */
	protected abstract void doAdd();
	
	/**
	 * Protected template method to perform a move up operation. 
	 * This method is called by {@link #onMoveUpAction()} and should not be
	 * called directly.
	 */
	protected abstract void doMoveUp();

	/**
     * Protected template method to perform a move down operation.
     * This method is called by {@link #onMoveDownAction()} and should not
     * be called directly.
     */
	protected abstract void doMoveDown();

	/**
	 * Update the enabled state of the toolbar button created by
	 * {@link #addToolbarButton(ToolBarBuilder, Integer)}.
	 */
	protected void updateActionStates() {
    	// While the panel itself is disabled the button state is left untouched, so re-enabling
    	// the panel does not refresh it by itself; call updateActionStates() again afterwards.
    	if (!isEnabled()) {
    		return;
    	}
    	// deleteButton stays null when there is no toolbar or no add action, so this check is
    	// required.
    	if (deleteButton != null) {
    		deleteButton.setEnabled(isDeleteEnabled());
    	}
	}	
	
	/**
	 * Template method to check if the popup menu can be shown at the
	 * specified point. This can be used to disable the context menu.
	 * @param point Point within the list component. 
	 * @return Whether or not the context menu should be shown.  
	 */
	protected abstract boolean canShowPopupAt(Point point);

	/**
	 * Initialize the panel. This is called automatically from the constructor
	 * unless {@link #isAutoInitialize()} is overridden to return false.
	 */
	protected void initialize() {
		// Order matters: actions must exist before the list panel builds menu items from
		// enableAction and disableAction, the scroll pane must exist before layoutComponents()
		// adds it, and deleteButton is only set during layout, so updateActionStates() comes last.
		createActions();
		createListPanel();
		bindActions();
		layoutComponents();
		addMouseListeners();
		updateActionStates();		
	}
		
	/**
	 * Check if {@link #initialize()} should be automatically called by the
	 * constructor. Default is true. If you want to perform more custom initialization, you
	 * can return false, override the constructor manually calling super(), then call
	 * {@link #initialize()} at the end of the constructor.
	 * @return Whether or not initialize() should be called from the constructor.
	 */
	protected boolean isAutoInitialize() {
		return true;
	}
	
	/**
	 * Returns whether actions are active. Default is true.
	 * @return Whether items can be added, removed, or edited.
	 */
	protected boolean isActionsActive() {
		return true;
	}

	/**
	 * Update the action states when the list selection changes.
	 * @param event The selection event.
	 */
	public void valueChanged(ListSelectionEvent event) {
		updateActionStates();
	}
	
	/* Controller Methods */
	
	/* 
	 * (non-Javadoc)
	 * @see com.welneria.framework.listener.ModifiedListener#modified()
	 */
	@Override
	public void modified() {
		
	}
	
	/**
	 * Give focus to the list.
	 */
	public void focusList() {
		getListComponent().requestFocus();
	}
	
	/**
	 * Focus the add button on the toolbar. 
	 * @throws UnsupportedOperationException If an add action is not used. 
	 */
	public void focusDeleteButton() {
		if (!hasAddAction()) {
			throw new UnsupportedOperationException();
		}
		// deleteButton holds the add button built by addToolbarButton(), not a delete button. It
		// is null when hasToolbar() returns false even if hasAddAction() is true, which would
		// throw a NullPointerException here.
		deleteButton.requestFocus();
	}
	
	/**
	 * Default getItemNoun() implementation.
	 * @param plural Whether to return the plural form.
	 * @return Default value of "items" or "item"
	 */
	protected String getItemNoun(boolean plural) {
		return plural ? "items" : "item";
	}
		
	/**
	 * Template method called when the edit action is invoked.  
	 */
	protected void beforeEdit() {
		// Template Method
	}
	
	/**
	 * Template method called before the context menu is displayed. This lets you
	 * do things like dynamically create submenus.
	 */
	protected void beforePopupShow() {
		// Template Method
	}
	
	/**
	 * Template method to customize the drop-down menu of the add button
	 * if {@link #usesDeleteMenu()} is overridden to return true. To add items
	 * to the context menu use {@link #addPopupMenuItems(MenuBuilder)}
	 * instead.  
	 * @param menu JPopupMenu for the split button popup menu. 
	 */
	protected void customizeContextMenu(JPopupMenu menu) {
		// Template Method.
	}
	
	/**
	 * Check if the add button on the toolbar should display a drop-down
	 * menu. The menu can be customized using {@link #customizeContextMenu(JPopupMenu)}.
	 * @return Whether to display the add button as a dropdown menu button.
	 */
	protected boolean usesDeleteMenu() {
		return false;
	}	
	
	/**
	 * Template method called when the delete action is invoked.
	 */
	protected void beforeDelete() {
		
	}	

	/**
	 * Template method called when the duplicate action is invoked.
	 */
	protected void beforeDuplicate() {
		
	}
	
	/* Action Getters */
	
	/**
	 * Get the add action. 
	 * @return An ApplyAction for adding new items.
	 */
	protected ApplyAction getAddAction() {
		return addAction;
	}
	
	/**
	 * Get the edit action. 
	 * @return An EditAction for editing the selected item.
	 */
	protected EditAction getEditAction() {
		return editAction;
	}
	
	/**
	 * Get the duplicate action. 
	 * @return A NewAction for duplicating the selected item.
	 */
	public NewAction getDuplicateAction() {
		return duplicateAction;
	}
		
	/**
	 * Get the move up action. 
	 * @return A MoveUpAction for moving items up.
	 */
	protected MoveUpAction getMoveUpAction() {
		return moveUpAction;
	}

	/**
	 * Get the move down action. 
	 * @return A MoveDownAction for moving items down.
	 */
	protected MoveDownAction getMoveDownAction() {
		return moveDownAction;
	}	
	
	/**
	 * Get the delete action. 
	 * @return A RemoveAction for removing the selected item.
	 */
	protected RemoveAction getDeleteAction() {
		return deleteAction;
	}

	/**
	 * Get the enable action for enabling the selected item. 
	 * @return An EnableSelectedAction for enabling the selected item.
	 */
	protected EnableSelectedAction getEnableAction() {
		return enableAction;
	}
	
	/**
	 * Get the disable action for disabling the selected item. 
	 * @return An DisableSelectedAction for disabling the selected item.
	 */
	protected DisableSelectedAction getDisableAction() {
		return disableAction;
	}
		
	/**
	 * Get the popup menu. 
	 * @return The primary context menu.
	 */
	protected JPopupMenu getContextMenu() {
		return contextMenu;
	}
		
	/**
	 * Get the scroll pane that contains the list. This is created by 
	 * {@link #createListPanel()}.
	 * @return The scroll pane.
	 */
	protected JScrollPane getScrollPane() {
		return scrollPane;
	}	
	
	/**
	 * Return the enable actions button. 
	 * @return An dropdown split button with enable and disable actions or null
	 * 		if unused.
	 */
	protected JButton getEnableActionsButton() {
		return enableActionsButton;
	}

	/**
	 * Create the actions used by this class.
	 */
	protected void createActions() {	
		boolean localized = Dialogs.getInstance().isLocalized();
		// The localized flag picks between message-bundle text and text built from getItemNoun().
		// Edit text and duplicate text always come from the message bundle, and only their
		// descriptions switch.
		addAction = new ApplyAction(this, localized ? getAddActionText() : getDefaultAddText(),
				localized ? getAddActionDescription() : getDefaultAddDescription());
		editAction = new EditAction(this, getEditActionText(),
				localized ? getEditActionDescription() : getDefaultEditDescription());
		duplicateAction = new NewAction(this, Messages2.getString("duplicate.action"),
				getDuplicateActionDescription());
		// All actions are created even when the has...() hooks turn them off, so the getters never
		// return null after initialize().
		deleteAction = new RemoveAction(this);
		moveUpAction = new MoveUpAction(this);
		moveDownAction = new MoveDownAction(this);
		enableAction = new EnableSelectedAction(this);
		disableAction = new DisableSelectedAction(this);
	}

	/**
	 * Get the localized text for the "add" button. 
	 * @return The localized text.
	 */
	protected String getAddActionText() {
		return Messages2.getString("add.item.action");
	}
	
	/**
	 * Default add text for non-localized applications.
	 * @return Default value of "Add item".
	 */
	protected String getDefaultAddText() {
		return "Add " + getItemNoun(false);
	}
	
	/**
	 * Get the localized add action description for the "add" button tool tip. 
	 * @return The localized description.
	 */
	protected String getAddActionDescription() {
		return Messages2.getString("add.item.description");
	}
		
	/**
	 * Default add description text for non-localized applications.
	 * @return Default value of "Add an item".
	 */
	protected String getDefaultAddDescription() {
		String itemNoun = getItemNoun(false);
		// With the default noun this gives "Add an item"; the article follows the noun, so "entry"
		// would give "Add an entry".
		return "Add " + ListUtil.indefiniteArticle(itemNoun) + " " + itemNoun;
	}
	
	/**
	 * Create the enable actions button if used and the ScrollPane around
	 * {@link #getListComponent()} that will be added as the main component.
	 */
	protected void createListPanel() {
		if (hasEnableButton()) {
			DefaultPopupMenu popupMenu = new DefaultPopupMenu();
			popupMenu.add(createMenuItem(enableAction));
			popupMenu.add(createMenuItem(disableAction));
			// The split button has no main action of its own; enable and disable are reached only
			// through its popup.
			enableActionsButton = new SplitButton(null, CommonIcons.checkboxIcon, popupMenu);
			enableActionsButton.setToolTipText(Messages2.getString("enable.and.disable.description"));
			// The fixed name lets the button be looked up by name.
			enableActionsButton.setName(ENABLE_ACTIONS_BUTTON_NAME);
		}
		scrollPane = new ScrollPane(getListComponent());
		customizeScrollPane(scrollPane);
	}
	
	/**
	 * Check if the enable button is used in the toolbar. If the enable
	 * button is used, a split button will be added in the toolbar with
	 * the enable and disable actions underneath it.
	 * @return Whether or not the enabled button is used; default is false.
	 */
	protected boolean hasEnableButton() {
		return false;
	}
	
	/**
	 * Create an appropriate menu item for the specified action.
	 * @param action The action to create the menu item for.
	 * @return A menu item.
	 */
	protected JMenuItem createMenuItem(ToolbarAction action) {
		JMenuItem menuItem = action.createMenuEntry();
		// The icon is removed so the entries in the split-button popup show text only.
		menuItem.setIcon(null);
		return menuItem;
	}
	
	/**
	 * Get the edit action text.
	 * @return The text.
	 */
	protected String getEditActionText() {
		return Messages2.getString("edit.action");
	}
	
	/**
	 * Get the edit action description.
	 * @return The edit action description.
	 */
	protected String getEditActionDescription() {
		return Messages2.getString("edit.description");
	}
	
	/**
	 * Default implementation for the edit button tool tip.
	 * @return Default value of "Edit the selected item".
	 */
	protected String getDefaultEditDescription() {
		return "Edit the selected " + getItemNoun(false);
	}
	
	/**
	 * Get the duplicate action description.
	 * @return The duplicate action description.
	 */
	protected String getDuplicateActionDescription() {
		return Messages2.getString("duplicate.description");
	}	
	
	/**
	 * Customize the ScrollPane AFTER it is created by {@link #createListPanel()}
	 * but BEFORE it is added to the container in {@link #layoutComponents()}.
	 * @param scrollPane The newly created scroll pane.
	 */
	protected void customizeScrollPane(ScrollPane scrollPane) {
	}
	
	/**
	 * Bind all used actions to the list component.
	 */
	protected void bindActions() {
		if (hasAddAction()) {
			bindAction(addAction);
		}
		if (hasEditAction()) {
			bindAction(editAction);
		}
		if (hasDuplicateAction()) {
			bindAction(duplicateAction);
		}
		if (hasDeleteAction()) {
			bindAction(deleteAction);
		}
		if (hasMoveActions()) {
			bindAction(moveUpAction);
			bindAction(moveDownAction);
		}
		if (hasEnableButton()) {
			bindAction(enableAction);
			bindAction(disableAction);
		}
	}
	
	/**
	 * Bind the specified action using {@link KeyBindings#register(int, Component, Action)} 
	 * @param action The action to bind.
	 */
	protected void bindAction(Action action) {
		// WHEN_FOCUSED means the shortcuts only fire while the list itself has keyboard focus.
		KeyBindings.register(JComponent.WHEN_FOCUSED, getListComponent(), action);
	}
	
	/**
	 * Layout the main components on the panel.
	 */
	protected void layoutComponents() {
		// Two columns: the growing list and the toolbar with a 1 pixel gap. The scroll pane is
		// added first, so it takes the first cell.
		setLayout(new MigLayout("insets 0", "[fill, grow]1[]", "[fill, grow]0[]"));
		add(scrollPane);
		if (hasToolbar()) {
			ToolBarBuilder builder = new ToolBarBuilder(false);
			addToolbarButtons(builder);
			add(builder.createVerticalBox());				
		}
	}
	
	/**
	 * Add buttons to the toolbar - Add, Edit, Duplicate, Delete, Enable and
	 * Move Up / Down as used. Move Up / Down are added at the bottom.
	 * @param builder ToolbarBuilder
	 */
	protected void addToolbarButtons(ToolBarBuilder builder) {
		if (hasAddAction()) {
			addToolbarButton(builder, ToolBarBuilder.PRIORITY_LOW);			
		}
		if (hasEditAction()) {
			builder.addPlainButton(editAction, ToolBarBuilder.PRIORITY_LOW);
		}
		if (hasDuplicateAction()) {
			builder.addPlainButton(duplicateAction, ToolBarBuilder.PRIORITY_LOW);
		}
		if (hasDeleteAction()) {
			builder.addPlainButton(deleteAction, ToolBarBuilder.PRIORITY_LOW);	
		}
		if (hasEnableButton()) {
			builder.appendButton(enableActionsButton, ToolBarBuilder.PRIORITY_LOW);
		}
		// The high-priority glue pushes the move buttons, added after it with PRIORITY_LAST, to
		// the bottom of the vertical toolbar.
		builder.appendGlue(ToolBarBuilder.PRIORITY_HIGH);
		if (hasMoveActions()) {
			builder.addPlainButton(moveUpAction, ToolBarBuilder.PRIORITY_LAST);
			builder.addPlainButton(moveDownAction, ToolBarBuilder.PRIORITY_LAST);
		}
	}
		
	/**
	 * If {@link #hasAddAction()} returns true, this method is called
	 * to add the add button to the toolbar at the specified priority.
	 * @param builder ToolBarBuilder
	 * @param priority Priority - normally PRIORITY_LOW, but this 
	 * 		can be changed when overridden.
	 */
	protected void addToolbarButton(ToolBarBuilder builder, Integer priority) {
		// Despite its name, usesDeleteMenu() turns the add button into a split button, and
		// customizeContextMenu() fills that button's drop-down rather than the context menu.
		if (usesDeleteMenu()) {
			deletePopupMenu = new DefaultPopupMenu();
			customizeContextMenu(deletePopupMenu);
			
			SplitButton splitButton = new SplitButton(null, 
					CommonIcons.addIcon,
					deletePopupMenu);
			// The split button is named after ApplyAction, presumably so lookups by name match the
			// plain add button.
			splitButton.setName(ApplyAction.class.getName());
			ToolbarAction.setTooltip(splitButton, addAction);
			// The accelerator may be null if the add action defines none, and that value is passed
			// on as it is.
			KeyStroke keyStroke = (KeyStroke)addAction.getValue(Action.ACCELERATOR_KEY);
			
			// The add action's shortcut is registered for when the list is focused, and it clicks
			// the split button instead of calling the action directly.
			KeyBindings.register(JComponent.WHEN_FOCUSED, splitButton, getListComponent(),
					(e) -> splitButton.doClick(), keyStroke);		
			// Keeps the button so updateActionStates() and focusDeleteButton() can reach it.
			deleteButton = splitButton;
			builder.appendButton(splitButton, priority);
		}
		else {
			deleteButton = builder.addPlainButton(addAction, priority);
		}		
	}
	
	/**
	 * Optional template method allowing display of a default popup menu.
	 * @param menuBuilder MenuBuilder where the popup menu items should be added. 
	 */
	protected void addPopupMenuItems(MenuBuilder menuBuilder) {
		// With editing enabled, edit comes first and the move actions go last after a spacer.
		// Without editing, the move actions lead, followed by a spacer.
		if (hasEditAction()) {
			menuBuilder.addAction(editAction, MenuBuilder.PRIORITY_MEDIUM);
			if (hasDuplicateAction()) {
				menuBuilder.addAction(duplicateAction, MenuBuilder.PRIORITY_MEDIUM);
			}
			if (hasDeleteAction()) {
				menuBuilder.addAction(deleteAction, MenuBuilder.PRIORITY_MEDIUM);
			}
			if (hasMoveActions()) {
				menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
				menuBuilder.addAction(moveUpAction, MenuBuilder.PRIORITY_MEDIUM);
				menuBuilder.addAction(moveDownAction, MenuBuilder.PRIORITY_MEDIUM);	
			}		
		} else {
			if (hasMoveActions()) {
				menuBuilder.addAction(moveUpAction, MenuBuilder.PRIORITY_MEDIUM);
				menuBuilder.addAction(moveDownAction, MenuBuilder.PRIORITY_MEDIUM);
				menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
			}
			if (hasDuplicateAction()) {
				menuBuilder.addAction(duplicateAction, MenuBuilder.PRIORITY_MEDIUM);
			}
			if (hasDeleteAction()) {
				menuBuilder.addAction(deleteAction, MenuBuilder.PRIORITY_MEDIUM);
			}
		}
		// Enable and disable use PRIORITY_LOW, which places them apart from the medium-priority
		// block.
		if (hasEnableButton()) {
			menuBuilder.addAction(enableAction, MenuBuilder.PRIORITY_LOW);
			menuBuilder.addAction(disableAction, MenuBuilder.PRIORITY_LOW);
			menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
		}
	}
	
	/**
	 * Template method specifying if a toolbar should be added.
	 * @return Whether a toolbar should be added for this panel. 
	 */
	protected boolean hasToolbar() {
		return true;
	}

	/**
	 * Check if the add action should be used. 
	 * @return Whether {@link #addAction} should be bound.
	 */
	protected boolean hasAddAction() {
		return true;
	}
	
	/**
	 * Return whether or not the toolbar button created by
	 * {@link #addToolbarButton(ToolBarBuilder, Integer)} should be enabled.
	 * The button will be grayed out unless this returns 
	 * true when updateActionStates() is called.
	 * @return Default implementation returns true.
	 */
	public boolean isDeleteEnabled() {
		return true;
	}
	
	/**
	 * Check if the delete action should be used.
	 * @return Whether {@link #deleteAction} should be bound. 
	 */
	protected boolean hasDeleteAction() {
		return true;
	}

	/**
	 * Check if the duplicate action should be used.
	 * @return Whether {@link #duplicateAction} should be bound. 
	 */
	protected boolean hasDuplicateAction() {
		return false;
	}
	
	/**
	 * Check if the edit action should be used.
	 * @return Whether {@link #editAction} should be bound. 
	 */
	protected boolean hasEditAction() {
		return false;
	}

	/**
	 * Check if the move up / down actions should be used.
	 * @return Whether {@link #moveUpAction} and 
	 * 		{@link #moveDownAction} should be bound.
	 */
	protected boolean hasMoveActions() {
		return true;
	}
	
	/**
	 * Add any MouseListeners that should be applied to the list component.
	 * Passthrough for {@link #handleMouse(MouseEvent)} is added in the 
	 * implementation and should be called to show the context menu.
	 */
	protected void addMouseListeners() {
		// The same handler runs on press, release and click, because different platforms report
		// the popup trigger on different events.
		getListComponent().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				handleMouse(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				handleMouse(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				handleMouse(e);
			}
		});		
	}

	/**
	 * Get the owner component, normally a window.
	 * @return The owner component.
	 */
	public Component getOwner() {
		return owner;
	}
	
	/**
	 * Set the owner component, normally a window.
	 * @param owner A component, usually a window.
	 */
	public void setOwner(Component owner) {
		this.owner = owner;
	}
		
	/**
	 * Template method to confirm deleting the selected item.
	 * @param multiple Whether multiple items are being deleted.
	 * @return Whether the delete should proceed.
	 */
	protected boolean confirmDelete(boolean multiple) {
		if (!shouldConfirmDelete()) {
			return true;
		}
		// The localized path passes a count of 1 for several items and 0 for one, not the real
		// number of selected items. The dialog returns true only on an explicit YES.
		return Dialogs.getInstance().showConfirm(this, Messages2.getString("confirm.delete.alert"),
				Dialogs.getInstance().isLocalized() ? getDeleteItemsText(multiple ? 1 : 0) : getDeleteConfirmText(multiple),
				ConfirmChoice3.YES, ConfirmChoice3.NO, 3) == ConfirmChoice3.YES;
	}
	
	/**
	 * Default non-localized delete text.
	 * @param multiple Whether multiple items are being deleted.
	 * @return Default value of "Really delete the selected item?"
	 */
	protected String getDeleteConfirmText(boolean multiple) {
		return "Really delete the selected " + getItemNoun(multiple) + "?";
	}
	
	/**
	 * Localized delete confirmation text.
	 * @param count 1 if multiple items are being deleted, else 0.
	 * @return The localized text.
	 */
	protected String getDeleteItemsText(int count) {
		return Messages2.getString("delete.selected.items.alert", count);
	}
	
	/**
	 * Template method to indicate if deleting should be confirmed. If this 
	 * returns false, items will be deleted immediately without confirmation.
	 * @return Whether or not deleting should be confirmed, defaults to true.
	 */
	protected boolean shouldConfirmDelete() {
		return true;
	}
	
	/**
	 * Handle a mouse event.
	 * @param e MouseEvent
	 */
	protected void handleMouse(MouseEvent e) {
		// When there is no add action and the delete action is currently disabled, no context menu
		// is shown at all.
		if (!hasAddAction() && hasDeleteAction() && !deleteAction.isEnabled()) {
			return;
		}
		if (!e.isPopupTrigger()) {
			return;
		}
		if (!canShowPopupAt(e.getPoint())) {
			return;
		}
		int x = e.getX();
		int y = e.getY();			
		// The menu is built once, on first use, so later changes to the has...() hooks or to
		// addPopupMenuItems() will not be reflected. Use beforePopupShow() for dynamic content.
		if (contextMenu == null) {
			contextMenu = new DefaultPopupMenu();
			MenuBuilder menuBuilder = new MenuBuilder();
			addPopupMenuItems(menuBuilder);
			menuBuilder.populatePopupMenu(contextMenu);

		}
		// An empty menu is never shown, which is the case when every hook turns its action off.
		if (contextMenu.getComponentCount() == 0) {
			return;
		}
		beforePopupShow();
		contextMenu.show((Component)e.getSource(),
				x, y);			
	}	
	
	/**
	 * Utility method checks if the indices are contiguous e.g. no gaps.
	 * @param indices Indices, usually selected indices from the list.
	 * @return Whether the indices are contiguous.
	 */ 
	protected boolean isContiguous(int[] indices) {
		// An empty array counts as not contiguous. The array is assumed sorted ascending: {2,3,4}
		// gives true, {2,4} gives false, and {4,3} gives false.
		if (indices.length == 0) {
			return false;
		}
		// -1 marks "no previous index", so negative indices would not be compared correctly.
		int last = -1;
		for (int i : indices) {
			if (last != -1 && i != last + 1) {
				return false;
			}
			last = i;
		}
		return true;
	}
	
	/* Action Methods */
	
	/**
	 * Action method for the edit action.
	 */
	public void onEditAction() {		
		if (!isActionsActive()) {
			return;
		}
		// When the add button uses a drop-down menu, the edit action does nothing.
		if (usesDeleteMenu()) {
			return;
		}
		beforeEdit();
	}
	
	/**
	 * Action method for the delete action.
	 */
	public void onDeleteAction() {		
		if (!isActionsActive()) {
			return;
		}
		beforeDelete();
		updateActionStates();
	}	
	
	/**
	 * Action method for the duplicate action.
	 */
	public void onDuplicateAction() {		
		if (!isActionsActive()) {
			return;
		}
		beforeDuplicate();
		updateActionStates();
	}	
		
	/**
	 * Action method to add a new item to the list.
	 */
	public void onAddAction() {		
		if (!isActionsActive()) {
			return;
		}
		doAdd();
		updateActionStates();
	}

	/**
	 * Action method to move the specified list items up.
	 */
	public void onMoveUpAction() {		
		// This check and the active check are repeated here because the key bindings and menu
		// entries can invoke these methods directly.
		if (!hasMoveActions()) {
			return;
		}
		if (!isActionsActive()) {
			return;
		}
		doMoveUp();
		updateActionStates();
	}
	
	/**
	 * Action method to move the specified list items down.
	 */
	public void onMoveDownAction() {		
		if (!hasMoveActions()) {
			return;
		}
		if (!isActionsActive()) {
			return;
		}
		doMoveDown();
		updateActionStates();
	}	
	
	/**
	 * Template method called when items are added or removed from the list.
	 * @param removed Whether items were added or removed.
	 */
	public void onItemsChanged(boolean removed) {
		// modified() is empty in this class, so a subclass must override it to record the change.
		modified();
		updateActionStates();
	}
	
	/**
	 * Template method called when the selection changes.
	 * @param selectedIndices Indices of the selected items.
	 * @param adjusting Whether the selection is being changed by a user gesture (true), 
	 * 		  or for some other reason (false).
	 */
	public void onSelectionChanged(int[] selectedIndices, boolean adjusting) {
		// Template Method
	}

	/**
	 * Template method to get the added message for a single item.
	 * @param item The added item.
	 * @return Default value of "Added item"
	 */
	public String getAddedMessage(E item) {
		return "Added item";
	}
	
	/**
	 * Template method to get the removed message for a list of 1 or more items.
	 * @param count The number of removed items.
	 * @param items The removed items.
	 * @return Default value of "Removed x items" or "Removed item"
	 */
	public String getRemovedMessage(int count, List<E> items) {
		// A count of 0 or 1 both give the singular message.
		return count > 1 ? "Removed " + count + " items" : "Removed item";
	}
	
	/**
	 * Template method to get the moved up message for a list of 1 or more items.
	 * @param count The number of moved up items.
	 * @param items The moved up items.
	 * @return Default value of "Moved up x items" or "Moved up item"
	 */
	public String getMovedUpMessage(int count, List<E> items) {
		return count > 1 ? "Moved up " + count + " items" : "Moved up item";
	}

	/**
	 * Template method to get the moved down message for a list of 1 or 
	 * more items.
	 * @param count The number of moved down items.
	 * @param items The moved down items.
	 * @return Default value of "Moved down x items" or "Moved down item"
	 */
	public String getMovedDownMessage(int count, List<E> items) {
		return count > 1 ? "Moved down " + count + " items" : "Moved down item";
	}	
	
	/**
	 * Template method to get the edited message for a single item.
	 * @param item The edited item.
	 * @return Default value of "Edited item"
	 */
	public String getEditedMessage(E item) {
		return "Edited item";
	}	

	/**
	 * Template method to get the enabled message for a list of 1 or more items.
	 * @param count The number of enabled items.
	 * @param items The enabled items.
	 * @return Default value of "Enabled x items" or "Enabled item"
	 */
	public String getEnabledMessage(int count, List<E> items) {
		return count > 1 ? "Enabled " + count + " items" : "Enabled item";
	}
	
	/**
	 * Template method to get the disabled message for a list of 1 or more items.
	 * @param count The number of disabled items.
	 * @param items The disabled items.
	 * @return Default value of "Disabled x items" or "Disabled item"
	 */
	public String getDisabledMessage(int count, List<E> items) {
		return count > 1 ? "Disabled " + count + " items" : "Disabled item";
	}
}
