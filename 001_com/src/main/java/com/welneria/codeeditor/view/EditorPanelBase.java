package com.welneria.codeeditor.view;

import com.welneria.codeeditor.action.ActionBinding;
import com.welneria.codeeditor.action.DeleteCharAction;
import com.welneria.codeeditor.action.DeleteLineAction;
import com.welneria.codeeditor.action.DeleteWordAction;
import com.welneria.codeeditor.action.DuplicateAction;
import com.welneria.codeeditor.action.FindAction;
import com.welneria.codeeditor.action.FindNextAction;
import com.welneria.codeeditor.action.FindPreviousAction;
import com.welneria.codeeditor.action.GotoLineAction;
import com.welneria.codeeditor.action.IndentAction;
import com.welneria.codeeditor.action.JoinLinesAction;
import com.welneria.codeeditor.action.PasteWithDialogAction;
import com.welneria.codeeditor.action.QuickSearchAction;
import com.welneria.codeeditor.action.ReplaceAction;
import com.welneria.codeeditor.action.SelectAllAction;
import com.welneria.codeeditor.action.SelectWordAction;
import com.welneria.codeeditor.action.ShortcutSchemaAction;
import com.welneria.codeeditor.action.ToggleCaseAction;
import com.welneria.codeeditor.action.ToggleRectangularSelectionAction;
import com.welneria.codeeditor.action.UnindentAction;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.ToggleActionMenuItem;
import com.welneria.framework.gui.builder.ActionList;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

/**
 * Owns one instance of each editing and search action per pane; the menu and toolbar methods add
 * these same instances rather than creating new ones.
 */
public abstract class EditorPanelBase extends EditorActions {
	private PasteWithDialogAction pasteAction;
	private ToggleRectangularSelectionAction rectangularSelectionAction;
	private SelectAllAction selectAllAction;
	private SelectWordAction selectWordAction;
	private DeleteCharAction deleteCharAction;
	private DeleteWordAction deleteWordAction;
	private DeleteLineAction deleteLineAction;
	private JoinLinesAction joinLinesAction;
	private DuplicateAction duplicateAction;
	private IndentAction indentAction;
	private UnindentAction unindentAction;
	private ToggleCaseAction toggleCaseAction;
	
	private FindAction findAction;
	private ReplaceAction replaceAction;
	private FindNextAction findNextAction;
	private FindPreviousAction findPreviousAction;
	private QuickSearchAction quickSearchAction;
	private GotoLineAction gotoLineAction;
	
	private ShortcutSchemaAction shortcutSchemaAction;
	
	static {
		// Runs once when the class loads, so these keymap bindings exist before any panel is
		// constructed.
		bindAction(KeymapManager.keyMap, EditorPanelBase::getThemeActions);
		bindAction(KeymapManager.help, EditorActions::getHelpAction);
	}
	
	// Registers a keymap action that is resolved from the focused script pane's actions
	public static void bindAction(String key, ActionSupplier<EditorPanelBase> actionFactory) {
		// The binding is created once per key for all panes; the action is looked up from
		// whichever ScriptPane the binding resolves, so each pane gets its own action instance.
		InputHandler.addAction(key, new ActionBinding<ScriptPane>(ScriptPane.class) {
			@Override
			protected Action createAction(ScriptPane c) {				
				return actionFactory.supply((EditorPanelBase) c.getEditorActions());
			}			
		});
	}
	
	/**
	 * isSecondaryEnabled is called during construction, so an override runs before the subclass's
	 * own fields are initialised and must not depend on them.
	 */
	protected EditorPanelBase(ScriptPane pane) {
		super(pane);
		
		pasteAction = new PasteWithDialogAction(pane);
		rectangularSelectionAction = new ToggleRectangularSelectionAction(pane);
		selectAllAction = new SelectAllAction(pane);
		// selectWordAction stays null when this returns false; addEditMenu checks the same flag
		// before using it, so both must agree.
		if(isSecondaryEnabled()){
			selectWordAction = new SelectWordAction(pane);
		}

		deleteCharAction = new DeleteCharAction(pane);
		deleteWordAction = new DeleteWordAction(pane);
		deleteLineAction = new DeleteLineAction(pane);
		joinLinesAction = new JoinLinesAction(pane);
		duplicateAction = new DuplicateAction(pane);
		indentAction = new IndentAction(pane);
		unindentAction = new UnindentAction(pane);
		toggleCaseAction = new ToggleCaseAction(pane);
		findAction = new FindAction(pane);
		replaceAction = new ReplaceAction(pane);
		findNextAction = new FindNextAction(pane);
		findPreviousAction = new FindPreviousAction(pane);
		quickSearchAction = new QuickSearchAction(pane);
		gotoLineAction = new GotoLineAction(pane);
		
		shortcutSchemaAction = new ShortcutSchemaAction(pane);
	}
	
	protected boolean isSecondaryEnabled(){
		return true;
	}
	
	/**
	 * Despite the names, these return the find and replace actions, which SearchPanelBase puts on
	 * its toolbar.
	 */
	public FindAction getSearchActions() {
		return findAction;
	}
	
	public ReplaceAction getFileActions() {
		return replaceAction;
	}
	
	public ShortcutSchemaAction getThemeActions() {
		return shortcutSchemaAction;
	}
	
	@FunctionalInterface
	public interface ActionSupplier<A> {
		public Action supply(A t);
	}

	@Override
	public void addToolbar(ActionList builder) {
		super.addToolbar(builder);
		builder.add(pasteAction, ActionList.GROUP_MAIN);
		builder.add(rectangularSelectionAction.getToolBarItem(), ActionList.GROUP_MAIN);
	}

	/**
	 * The shortcut schema entry is added before the inherited theme entries so it appears first.
	 */
	@Override
	public void addThemeMenu(ActionList builder) {
		builder.add(shortcutSchemaAction, ActionList.GROUP_MAIN);
		
		super.addThemeMenu(builder);
	}
	
	/**
	 * Inherited entries come first; the edit, delete and line actions are appended after them,
	 * separated into groups.
	 */
	@Override
	public void addMenus(ActionList builder) {
		super.addMenus(builder);
		
		builder.add(pasteAction, ActionList.GROUP_MAIN);
		builder.add(new ToggleActionMenuItem(rectangularSelectionAction), ActionList.GROUP_MAIN);
		builder.addSeparator(ActionList.GROUP_EXTRA);
		addEditMenu(builder);
		builder.addSeparator(ActionList.GROUP_EXTRA);
		
		builder.add(deleteCharAction, ActionList.GROUP_EXTRA);		
		builder.add(deleteWordAction, ActionList.GROUP_EXTRA);
		builder.add(deleteLineAction, ActionList.GROUP_EXTRA);
		builder.addSeparator(ActionList.GROUP_EXTRA);		
		builder.add(joinLinesAction, ActionList.GROUP_EXTRA);
		builder.add(duplicateAction, ActionList.GROUP_EXTRA);
		builder.add(indentAction, ActionList.GROUP_EXTRA);
		builder.add(unindentAction, ActionList.GROUP_EXTRA);
		builder.add(toggleCaseAction, ActionList.GROUP_EXTRA);
	}

	/**
	 * Overridable so subclasses can change the selection entries; the word entry is added only
	 * when isSecondaryEnabled is true, matching the constructor.
	 */
	protected void addEditMenu(ActionList builder) {
		builder.add(selectAllAction, ActionList.GROUP_EXTRA);
		if(isSecondaryEnabled()){
			builder.add(selectWordAction, ActionList.GROUP_EXTRA);
		}
	}
	
	/**
	 * Order here is the order of the search menu: find and replace, next and previous, then quick
	 * search, then go to line.
	 */
	public void addSearchMenu(ActionList builder) {
		builder.add(findAction, ActionList.GROUP_MAIN);
		builder.add(replaceAction, ActionList.GROUP_MAIN);
		builder.add(findNextAction, ActionList.GROUP_MAIN);
		builder.add(findPreviousAction, ActionList.GROUP_MAIN);
		builder.addSeparator(ActionList.GROUP_MAIN);
		builder.add(quickSearchAction, ActionList.GROUP_MAIN);
		builder.addSeparator(ActionList.GROUP_MAIN);
		builder.add(gotoLineAction, ActionList.GROUP_MAIN);
	}
}
