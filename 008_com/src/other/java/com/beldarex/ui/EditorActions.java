/*
 * Builds one instance of each editor action for a single ScriptEditorPane and exposes them through
 * getters and menu-population methods. A static initializer registers "Key Map" and "Help" with
 * the jidesoft InputHandler; each resolves to the action object already held by the target pane's
 * EditorActions, so key bindings and menus share the same instances. ScriptEditorPane creates its
 * EditorActions in initialize() through createActions() and then calls populateEditMenu for its
 * popup, while the other populate methods fill builders handed in by callers. Subclasses supply
 * only getEditorId, which names the key map in the shortcut dialog.
 */
package com.beldarex.ui;

import com.jidesoft.editor.action.InputHandler;
import com.studio.common.widgets.OptionsMenuAdapter;
import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.CopyAction;
import com.beldarex.ui.actions.DeleteCharAction;
import com.beldarex.ui.actions.DeleteLineAction;
import com.beldarex.ui.actions.DeleteWordAction;
import com.beldarex.ui.actions.DuplicateSelectionAction;
import com.studio.scripting.editor.actions.EditorRedoAction;
import com.beldarex.ui.actions.EditorTargetAction;
import com.studio.scripting.editor.actions.EditorUndoAction;
import com.beldarex.ui.actions.FindAction;
import com.beldarex.ui.actions.GotoLineAction;
import com.beldarex.ui.actions.IndentAction;
import com.beldarex.ui.actions.JoinLinesAction;
import com.beldarex.ui.actions.KeyMapAction;
import com.studio.scripting.editor.actions.LineWrapAction;
import com.beldarex.ui.actions.PasteAction;
import com.beldarex.ui.actions.PasteWithDialogAction;
import com.beldarex.ui.actions.QuickSearchAction;
import com.beldarex.ui.actions.RedoAction;
import com.beldarex.ui.actions.ReplaceAction;
import com.studio.scripting.editor.actions.SaveAction;
import com.beldarex.ui.actions.SelectAllAction;
import com.beldarex.ui.actions.SelectWordAction;
import com.studio.scripting.editor.actions.ShapeBase;
import com.beldarex.ui.actions.ToggleCaseAction;
import com.beldarex.ui.actions.UndoAction;
import com.beldarex.ui.actions.UnindentAction;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * Holds the actions of an editor and adds them to its menus.
 */
public abstract class EditorActions {

	// makes the Key Map and Help actions available to the editor input handler
	static {
		
		// Registration is global and runs once when EditorActions is first initialized, not per
		// instance; createAction is given a ScriptEditorPane target, used here as a raw type, so
		// getActions() yields an EditorActions.
		InputHandler.addAction("Key Map", new EditorTargetAction<ScriptEditorPane>(ScriptEditorPane.class) {

			@Override
			protected Action createAction(ScriptEditorPane target) {
				
				// Depends on the target having run initialize(); before that getActions() returns
				// null and this call throws a NullPointerException.
				return target.getActions().getKeyMapAction();
			}
		});

		InputHandler.addAction("Help", new EditorTargetAction<ScriptEditorPane>(ScriptEditorPane.class) {

			@Override
			protected Action createAction(ScriptEditorPane target) {
				
				// Returns the pane's existing ShapeBase instance, the same one populateHelpMenu
				// adds, rather than creating a new action.
				return target.getActions().getHelpAction();
			}
		});
	}
	
	/**
	 * Holds the UndoAction; ScriptEditorPane.updateUndoRedoState enables it from the undo
	 * manager's canUndo().
	 */
	private UndoAction clipboardEditAction;

	/**
	 * Holds the RedoAction, enabled from canRedo() in ScriptEditorPane.updateUndoRedoState.
	 */
	private RedoAction caretAction;

	/**
	 * Holds the CopyAction, the first item of both the edit menu and the edit block of the main
	 * menu.
	 */
	private CopyAction newFileAction;

	private SaveAction saveAction;

	private PasteAction revertAction;

	private PasteWithDialogAction printAction;

	private LineWrapAction lineWrapAction;

	private SelectAllAction commentAction;

	private SelectWordAction blockCommentAction;

	private DeleteCharAction indentAction;

	private DeleteWordAction formatAction;

	private DeleteLineAction selectionAction;

	private JoinLinesAction lineNumberAction;

	private DuplicateSelectionAction toolBarIconAction;

	private IndentAction searchAction;

	private UnindentAction gotoLineAction;

	private ToggleCaseAction foldAction;

	private FindAction zoomAction;

	private ReplaceAction documentAction;

	private EditorUndoAction undoAction;

	private EditorRedoAction redoAction;

	private QuickSearchAction spellAction;

	private GotoLineAction javadocAction;

	private KeyMapAction keyMapAction;

	/**
	 * Holds the ShapeBase action, reached both through the "Help" key binding and through the Help
	 * menu.
	 */
	private ShapeBase helpAction;
	
	/**
	 * Fills the Tool Bar Icons submenu from the pane's EditorSettings under the "editor" category.
	 */
	private OptionsMenuAdapter optionsMenuAdapter;

	/**
	 * Every action is bound to the given pane, so an instance serves only that pane;
	 * pane.getContext() must already be set, which holds when the pane calls this through
	 * createActions() after its own constructor has run.
	 */
	protected EditorActions(ScriptEditorPane pane) {

		clipboardEditAction = new UndoAction(pane);
		caretAction = new RedoAction(pane);
		newFileAction = new CopyAction(pane);
		saveAction = new SaveAction(pane);
		revertAction = new PasteAction(pane);
		printAction = new PasteWithDialogAction(pane);
		lineWrapAction = new LineWrapAction(pane);
		commentAction = new SelectAllAction(pane);
		blockCommentAction = new SelectWordAction(pane);
		indentAction = new DeleteCharAction(pane);
		formatAction = new DeleteWordAction(pane);
		selectionAction = new DeleteLineAction(pane);
		lineNumberAction = new JoinLinesAction(pane);
		toolBarIconAction = new DuplicateSelectionAction(pane);
		searchAction = new IndentAction(pane);
		gotoLineAction = new UnindentAction(pane);
		foldAction = new ToggleCaseAction(pane);
		zoomAction = new FindAction(pane);
		documentAction = new ReplaceAction(pane);
		undoAction = new EditorUndoAction(pane);
		redoAction = new EditorRedoAction(pane);
		spellAction = new QuickSearchAction(pane);
		javadocAction = new GotoLineAction(pane);
		keyMapAction = new KeyMapAction(pane);
		helpAction = new ShapeBase(pane);

		optionsMenuAdapter = new EditorOptionsProvider(pane.getContext());
	}
	
	/**
	 * Used by ScriptEditorPane.showShortcutEditor as the key map name, which ShortcutEditorDialog
	 * shows as its title.
	 */
	protected abstract String getEditorId();

	public UndoAction getClipboardEditAction() {
		return clipboardEditAction;
	}

	public RedoAction getCaretAction() {
		return caretAction;
	}

	public CopyAction getNewFileAction() {
		return newFileAction;
	}

	public SaveAction getSaveAction() {
		return saveAction;
	}

	public PasteAction getRevertAction() {
		return revertAction;
	}

	public PasteWithDialogAction getPrintAction() {
		return printAction;
	}

	public LineWrapAction getLineWrapAction() {
		return lineWrapAction;
	}

	public SelectAllAction getCommentAction() {
		return commentAction;
	}

	public SelectWordAction getBlockCommentAction() {
		return blockCommentAction;
	}

	public DeleteCharAction getIndentAction() {
		return indentAction;
	}

	public DeleteWordAction getFormatAction() {
		return formatAction;
	}

	public DeleteLineAction getSelectionAction() {
		return selectionAction;
	}

	public JoinLinesAction getLineNumberAction() {
		return lineNumberAction;
	}

	public DuplicateSelectionAction getToolBarIconAction() {
		return toolBarIconAction;
	}

	public IndentAction getSearchAction() {
		return searchAction;
	}

	public UnindentAction getGotoLineAction() {
		return gotoLineAction;
	}

	public ToggleCaseAction getFoldAction() {
		return foldAction;
	}

	public FindAction getZoomAction() {
		return zoomAction;
	}

	public ReplaceAction getDocumentAction() {
		return documentAction;
	}

	public EditorUndoAction getUndoAction() {
		return undoAction;
	}

	public EditorRedoAction getRedoAction() {
		return redoAction;
	}

	public QuickSearchAction getSpellAction() {
		return spellAction;
	}

	public GotoLineAction getJavadocAction() {
		return javadocAction;
	}

	public KeyMapAction getKeyMapAction() {
		return keyMapAction;
	}

	public ShapeBase getHelpAction() {
		return helpAction;
	}

	/**
	 * Fills the editor's right-click popup with copy, SaveAction, paste and paste with dialog,
	 * plus line wrap wrapped in a new JCheckBoxMenuItem that PopupMenuStateListener refreshes when
	 * the popup opens if its action is an EditorAction.
	 */
	public void populateEditMenu(MenuBuilder menu) {
		
		menu.addAction(newFileAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(saveAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(revertAction, MenuBuilder.PRIORITY_HIGH);

		menu.addAction(printAction, MenuBuilder.PRIORITY_HIGH);

		menu.addItem(new JCheckBoxMenuItem(lineWrapAction), MenuBuilder.PRIORITY_HIGH);
	}
	
	/**
	 * Key map action first, then a separator and a Tool Bar Icons submenu whose entries come from
	 * the options adapter at the moment this runs.
	 */
	public void populateToolBarMenu(MenuBuilder menu) {
		
		menu.addAction(keyMapAction, MenuBuilder.PRIORITY_HIGH);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);

		JMenu toolBarIconsMenu = new JMenu("Tool Bar Icons");
		toolBarIconsMenu.setIcon(CommonIcons.EMPTY_ICON);
		
		optionsMenuAdapter.populateMenu(toolBarIconsMenu);

		menu.addItem(toolBarIconsMenu, MenuBuilder.PRIORITY_LOW);
	}

	/**
	 * Same items as populateEditMenu, preceded by undo, redo and a separator, and followed by
	 * low-priority groups split by separators: select all and select word, the three delete
	 * actions, then join, duplicate, indent, unindent and toggle case.
	 */
	public void populateMainMenu(MenuBuilder menu) {
		
		menu.addAction(clipboardEditAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(caretAction, MenuBuilder.PRIORITY_HIGH);
		menu.addSeparator(MenuBuilder.PRIORITY_HIGH);

		menu.addAction(newFileAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(saveAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(revertAction, MenuBuilder.PRIORITY_HIGH);

		menu.addAction(printAction, MenuBuilder.PRIORITY_HIGH);

		menu.addItem(new JCheckBoxMenuItem(lineWrapAction), MenuBuilder.PRIORITY_HIGH);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);

		menu.addAction(commentAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(blockCommentAction, MenuBuilder.PRIORITY_LOW);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);

		menu.addAction(indentAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(formatAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(selectionAction, MenuBuilder.PRIORITY_LOW);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);

		menu.addAction(lineNumberAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(toolBarIconAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(searchAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(gotoLineAction, MenuBuilder.PRIORITY_LOW);
		menu.addAction(foldAction, MenuBuilder.PRIORITY_LOW);
	}

	/**
	 * Find, replace and editor undo/redo, then quick search and go-to-line, each of the last two
	 * set apart by a separator, all at high priority.
	 */
	public void populateToolsMenu(MenuBuilder menu) {
		
		menu.addAction(zoomAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(documentAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(undoAction, MenuBuilder.PRIORITY_HIGH);
		menu.addAction(redoAction, MenuBuilder.PRIORITY_HIGH);
		
		menu.addSeparator(MenuBuilder.PRIORITY_HIGH);

		menu.addAction(spellAction, MenuBuilder.PRIORITY_HIGH);

		menu.addSeparator(MenuBuilder.PRIORITY_HIGH);

		menu.addAction(javadocAction, MenuBuilder.PRIORITY_HIGH);
	}

	/**
	 * Adds only the ShapeBase help action, placed with PRIORITY_BOTTOM.
	 */
	public void populateHelpMenu(MenuBuilder menu) {
		menu.addAction(helpAction, MenuBuilder.PRIORITY_BOTTOM);
	}
}
