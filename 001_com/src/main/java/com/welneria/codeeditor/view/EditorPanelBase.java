/*
 * Adds editing, search and shortcut-schema actions to the EditorActions of one ScriptPane. The
 * constructor creates every action once against that pane, and the builder methods place them into
 * toolbars and menus through MenuBuilder. A static block registers two keymap entries with the
 * InputHandler, and each entry gets its Action from the EditorActions of the ScriptPane it is
 * invoked on. isSecondaryEnabled decides whether the select-word action is created and whether it
 * is shown.
 */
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
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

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
		// The keyMap key resolves to the shortcut-schema action of the pane in use. The help
		// binding compiles because EditorPanelBase is a subclass of EditorActions.
		bindAction(KeymapManager.keyMap, EditorPanelBase::getThemeActions);
		bindAction(KeymapManager.help, EditorActions::getHelpAction);
	}
	
	// Registers a keymap action that is resolved from the focused script pane's actions
	public static void bindAction(String key, ActionSupplier<EditorPanelBase> actionFactory) {
		// The cast needs the pane's getEditorActions to return an EditorPanelBase; any other
		// EditorActions type throws ClassCastException when the binding creates its action.
		InputHandler.addAction(key, new ActionBinding<ScriptPane>(ScriptPane.class) {
			@Override
			protected Action createAction(ScriptPane c) {				
				return actionFactory.supply((EditorPanelBase) c.getEditorActions());
			}			
		});
	}
	
	/**
	 * Every action is built against the pane passed to super. Only selectWordAction can stay null,
	 * when isSecondaryEnabled returns false.
	 */
	protected EditorPanelBase(ScriptPane pane) {
		super(pane);
		
		pasteAction = new PasteWithDialogAction(pane);
		rectangularSelectionAction = new ToggleRectangularSelectionAction(pane);
		selectAllAction = new SelectAllAction(pane);
		// isSecondaryEnabled is asked here and again in addEditMenu. It must give the same answer
		// both times, or addEditMenu hands a null selectWordAction to the builder.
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
	
	/**
	 * An override is called from the base constructor, before the subclass's own field
	 * initialisers have run.
	 */
	protected boolean isSecondaryEnabled(){
		return true;
	}
	
	/**
	 * Exposed so SearchPanelBase can put the find action on its toolbar.
	 */
	public FindAction getSearchActions() {
		return findAction;
	}
	
	/**
	 * Returns the replace action, which SearchPanelBase places on its toolbar next to the find
	 * action.
	 */
	public ReplaceAction getFileActions() {
		return replaceAction;
	}
	
	/**
	 * Supplier for the static keyMap binding, so that keystroke triggers this pane's
	 * shortcut-schema action.
	 */
	public ShortcutSchemaAction getThemeActions() {
		return shortcutSchemaAction;
	}
	
	/**
	 * Maps an actions object to one of its Actions. bindAction calls it with the pane's actions
	 * when the binding creates its action.
	 */
	@FunctionalInterface
	public interface ActionSupplier<A> {
		public Action supply(A t);
	}

	/**
	 * Paste and the rectangular-selection toggle come after whatever super adds, both in the edit
	 * group. The toggle is wrapped in a ToggleActionMenuItem instead of being added as a plain
	 * action.
	 */
	@Override
	public void addToolbar(MenuBuilder builder) {
		super.addToolbar(builder);
		builder.addAction(pasteAction, MenuBuilder.GROUP_EDIT);
		builder.addItem(new ToggleActionMenuItem(rectangularSelectionAction), MenuBuilder.GROUP_EDIT);
	}

	/**
	 * Unlike the other builder methods, this one adds its own entry before calling super, so the
	 * shortcut-schema action comes first.
	 */
	@Override
	public void addIconsMenu(MenuBuilder builder) {
		builder.addAction(shortcutSchemaAction, MenuBuilder.GROUP_EDIT);
		
		super.addIconsMenu(builder);
	}
	
	/**
	 * Resulting order: super's items, then paste and the rectangular toggle in the edit group.
	 * Then, in the default group: the selection items between two separators, the three delete
	 * actions, a separator, and the line, indent and case actions.
	 */
	@Override
	public void addEditItems(MenuBuilder builder) {
		super.addEditItems(builder);
		
		builder.addAction(pasteAction, MenuBuilder.GROUP_EDIT);
		builder.addItem(new ToggleActionMenuItem(rectangularSelectionAction), MenuBuilder.GROUP_EDIT);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
		addEditMenu(builder);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
		
		builder.addAction(deleteCharAction, MenuBuilder.GROUP_DEFAULT);		
		builder.addAction(deleteWordAction, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(deleteLineAction, MenuBuilder.GROUP_DEFAULT);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);		
		builder.addAction(joinLinesAction, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(duplicateAction, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(indentAction, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(unindentAction, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(toggleCaseAction, MenuBuilder.GROUP_DEFAULT);
	}

	/**
	 * Hook that runs between the two separators in addEditItems, so an override replaces only the
	 * select items.
	 */
	protected void addEditMenu(MenuBuilder builder) {
		builder.addAction(selectAllAction, MenuBuilder.GROUP_DEFAULT);
		if(isSecondaryEnabled()){
			builder.addAction(selectWordAction, MenuBuilder.GROUP_DEFAULT);
		}
	}
	
	/**
	 * SearchPanelBase fills its Search menu with this. Quick search and go-to-line are each set
	 * off by a separator.
	 */
	public void addSearchMenu(MenuBuilder builder) {
		builder.addAction(findAction, MenuBuilder.GROUP_EDIT);
		builder.addAction(replaceAction, MenuBuilder.GROUP_EDIT);
		builder.addAction(findNextAction, MenuBuilder.GROUP_EDIT);
		builder.addAction(findPreviousAction, MenuBuilder.GROUP_EDIT);
		builder.addSeparator(MenuBuilder.GROUP_EDIT);
		builder.addAction(quickSearchAction, MenuBuilder.GROUP_EDIT);
		builder.addSeparator(MenuBuilder.GROUP_EDIT);
		builder.addAction(gotoLineAction, MenuBuilder.GROUP_EDIT);
	}
}
