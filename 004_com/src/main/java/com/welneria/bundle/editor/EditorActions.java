/*
 * Creates one instance of every code editor action for a single CodeEditorPane, returns them
 * through getters, and places them into menus and tool bars. The constructor binds each action to
 * the same editor, so every getter returns the same shared object each time it is called. The
 * add...Items methods append actions to a ContentElement in a fixed order, each with a BUTTON,
 * SEPARATOR or MENU tag. A static block registers two named keyboard actions with InputHandler,
 * and these route each key event back to the firing pane's own instance.
 */
package com.welneria.bundle.editor;

import static com.welneria.framework.gui.content.ContentElement.BUTTON;
import static com.welneria.framework.gui.content.ContentElement.MENU;
import static com.welneria.framework.gui.content.ContentElement.SEPARATOR;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.actions.CopyAction;
import com.welneria.bundle.editor.actions.CutAction;
import com.welneria.bundle.editor.actions.DeleteAction;
import com.welneria.bundle.editor.actions.DeleteLineAction;
import com.welneria.bundle.editor.actions.DeleteToWordEndAction;
import com.welneria.bundle.editor.actions.DuplicateSelectionAction;
import com.welneria.bundle.editor.actions.FindAction;
import com.welneria.bundle.editor.actions.FindNextAction;
import com.welneria.bundle.editor.actions.FindPreviousAction;
import com.welneria.bundle.editor.actions.GotoLineAction;
import com.welneria.bundle.editor.actions.GotoLineItemAction;
import com.welneria.bundle.editor.actions.HelpAction;
import com.welneria.bundle.editor.actions.HelpActionItem;
import com.welneria.bundle.editor.actions.IndentSelectionAction;
import com.welneria.bundle.editor.actions.JoinLinesAction;
import com.welneria.bundle.editor.actions.KeyMapAction;
import com.welneria.bundle.editor.actions.KeyMapActionItem;
import com.welneria.bundle.editor.actions.PasteAction;
import com.welneria.bundle.editor.actions.RedoAction;
import com.welneria.bundle.editor.actions.ReplaceAction;
import com.welneria.bundle.editor.actions.SelectAllAction;
import com.welneria.bundle.editor.actions.ToggleRectangularSelectionAction;
import com.welneria.bundle.editor.actions.ToolBarMenuAction;
import com.welneria.bundle.editor.actions.TypedEditorAction;
import com.welneria.bundle.editor.actions.UndoAction;
import com.welneria.bundle.editor.actions.UnindentSelectionAction;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.IconMenuItem;
import com.welneria.framework.gui.IconSizePopupMenu;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.content.ContentElement;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * One set exists per pane, reached through CodeEditorPane.getEditorActions(), which the static
 * bindings below rely on to find the right actions for an event.
 */
public abstract class EditorActions {

	static {
		// Runs once, when the class is initialized, and binds "Key Map" globally. Each time the
		// binding fires, the wrapper resolves the editor that fired the event and forwards to that
		// pane's KeyMapAction, the one getKeyMapAction returns. The name equals KeyMapAction's
		// tracking name.
		InputHandler.addAction("Key Map", new TypedEditorAction<CodeEditorPane>(CodeEditorPane.class) {
			@Override
			protected Action getTargetAction(CodeEditorPane editor) {
				return editor.getEditorActions().getKeyMapAction();
			}
		});
		
		// Same routing for "Help": it forwards to the HelpAction from getHelpAction, whose
		// tracking name is also "Help".
		InputHandler.addAction("Help", new TypedEditorAction<CodeEditorPane>(CodeEditorPane.class) {
			@Override
			protected Action getTargetAction(CodeEditorPane editor) {
				return editor.getEditorActions().getHelpAction();
			}
		});
	}
	
	private CopyAction copyAction;
	private CutAction cutAction;
	private DeleteAction deleteAction;
	private DeleteToWordEndAction deleteToWordEndAction;
	private DeleteLineAction deleteLineAction;
	private JoinLinesAction joinLinesAction;
	private DuplicateSelectionAction duplicateSelectionAction;
	private IndentSelectionAction indentSelectionAction;
	private UnindentSelectionAction unindentSelectionAction;
	private ToolBarMenuAction toolBarMenu;
	
	private UndoAction undoAction;
	private RedoAction redoAction;
	private PasteAction pasteAction;
	private SelectAllAction selectAllAction;
	private ToggleRectangularSelectionAction toggleRectangularSelectionAction;
	/**
	 * Holds the KeyMapActionItem. The KeyMapAction is held in keyMapActionItem, and the getters
	 * follow the field types rather than the field names.
	 */
	private KeyMapActionItem keyMapAction;
	private HelpActionItem helpAction;
	
	private FindAction findAction;
	private ReplaceAction replaceAction;
	private FindNextAction findNextAction;
	private FindPreviousAction findPreviousAction;
	/**
	 * Holds the GotoLineItemAction, while findHelpAction holds the GotoLineAction. addFindItems
	 * adds the two separately.
	 */
	private GotoLineItemAction gotoLineAction;
	private GotoLineAction findHelpAction;
	
	/**
	 * The KeyMapAction, used by the tool bar and by the global "Key Map" binding.
	 */
	private KeyMapAction keyMapActionItem;
	private HelpAction helpActionItem;
	
	/** Menu for choosing the tool bar icons */
	private IconSizePopupMenu shortcutMenu;
	
	/**
	 * Each action is built exactly once here against the same editor. Any container that adds an
	 * action therefore shares that instance with every other container holding it. The icon-size
	 * menu reads the editor's tool bar icon settings when it is constructed, so the editor must
	 * already return them at this point.
	 */
	protected EditorActions(
			final CodeEditorPane editor) {
		this.undoAction = new UndoAction(editor);
		this.redoAction = new RedoAction(editor);
		this.copyAction = new CopyAction(editor);
		this.cutAction = new CutAction(editor);
		this.pasteAction = new PasteAction(editor);
		this.selectAllAction = new SelectAllAction(editor);
		this.toggleRectangularSelectionAction = new ToggleRectangularSelectionAction(editor);
		this.keyMapAction = new KeyMapActionItem(editor);
		this.helpAction = new HelpActionItem(editor);
		this.deleteAction = new DeleteAction(editor);
		this.deleteToWordEndAction = new DeleteToWordEndAction(editor);
		this.deleteLineAction = new DeleteLineAction(editor);
		this.joinLinesAction = new JoinLinesAction(editor);
		this.duplicateSelectionAction = new DuplicateSelectionAction(editor);
		this.indentSelectionAction = new IndentSelectionAction(editor);
		this.unindentSelectionAction = new UnindentSelectionAction(editor);
		this.toolBarMenu = new ToolBarMenuAction(editor);
		this.findAction = new FindAction(editor);
		this.replaceAction = new ReplaceAction(editor);
		this.findNextAction = new FindNextAction(editor);
		this.findPreviousAction = new FindPreviousAction(editor);
		this.gotoLineAction = new GotoLineItemAction(editor);
		this.findHelpAction = new GotoLineAction(editor);
		this.keyMapActionItem = new KeyMapAction(editor);
		this.helpActionItem = new HelpAction(editor);
		this.shortcutMenu = new EditorIconSizePopupMenu(editor.getToolBarIconSettings());
	}
	
	public UndoAction getUndoAction() {
		return this.undoAction;
	}

	public RedoAction getRedoAction() {
		return this.redoAction;
	}

	public CopyAction getCopyAction() {
		return this.copyAction;
	}
	
	public CutAction getCutAction() {
		return this.cutAction;
	}
	
	public PasteAction getPasteAction() {
		return this.pasteAction;
	}
	
	public SelectAllAction getSelectAllAction() {
		return this.selectAllAction;
	}

	public ToggleRectangularSelectionAction getToggleRectangularSelectionAction() {
		return this.toggleRectangularSelectionAction;
	}

	/**
	 * Returns the KeyMapActionItem placed in the edit menu, not the KeyMapAction used by the tool
	 * bar.
	 */
	public KeyMapActionItem getKeyMapActionItem() {
		return this.keyMapAction;
	}

	public HelpActionItem getHelpActionItem() {
		return this.helpAction;
	}

	public DeleteAction getDeleteAction() {
		return this.deleteAction;
	}

	public DeleteToWordEndAction getDeleteToWordEndAction() {
		return this.deleteToWordEndAction;
	}

	public DeleteLineAction getDeleteLineAction() {
		return this.deleteLineAction;
	}

	public JoinLinesAction getJoinLinesAction() {
		return joinLinesAction;
	}

	public DuplicateSelectionAction getDuplicateSelectionAction() {
		return this.duplicateSelectionAction;
	}

	/**
	 * Returns the IndentSelectionAction instance, the same object that addEditMenuItems adds.
	 */
	public IndentSelectionAction getKeyMapAction2() {
		return this.indentSelectionAction;
	}
	
	public UnindentSelectionAction getUnindentSelectionAction() {
		return this.unindentSelectionAction;
	}

	public ToolBarMenuAction getToolBarMenu() {
		return this.toolBarMenu;
	}
	
	public FindAction getFindAction() {
		return this.findAction;
	}
	
	public ReplaceAction getReplaceAction() {
		return this.replaceAction;
	}
	
	public FindNextAction getFindNextAction() {
		return this.findNextAction;
	}
	
	public FindPreviousAction getFindPreviousAction() {
		return this.findPreviousAction;
	}
	
	public GotoLineItemAction getGotoLineAction() {
		return this.gotoLineAction;
	}
	
	/**
	 * Returns the GotoLineAction instance, which addFindItems places last.
	 */
	public GotoLineAction getFindHelpAction() {
		return this.findHelpAction;
	}

	/**
	 * Returns the KeyMapAction stored in keyMapActionItem; the static "Key Map" binding forwards
	 * to this object.
	 */
	public KeyMapAction getKeyMapAction() {
		return this.keyMapActionItem;
	}
	
	/**
	 * Returns the HelpAction stored in helpActionItem; the static "Help" binding forwards to this
	 * object.
	 */
	public HelpAction getHelpAction() {
		return this.helpActionItem;
	}
	
	/**
	 * Adds the KeyMapAction as a button, then a submenu titled from the "tool.bar.icons.menu"
	 * message. A new PopupMenuItem is built on every call, but shortcutMenu is the single instance
	 * created in the constructor, so each submenu built here is attached to that same popup.
	 */
	public void addToolBarItems(ContentElement element) {
		
		element.add(this.keyMapActionItem, BUTTON);	
		
		JMenu tmp = new PopupMenuItem( EditorMessages.getString("tool.bar.icons.menu"));
		tmp.setIcon(GuiUtils.ICON_PLACEHOLDER);
		this.shortcutMenu.attachToMenu(tmp);
		
		// A tag-only SEPARATOR entry precedes the submenu, and the submenu itself is added under
		// the SEPARATOR tag.
		element.add(SEPARATOR);
		element.add(tmp, SEPARATOR);
		
	}
	
	/**
	 * Adds the copy, cut, paste and select-all actions, plus a component the toggle action builds
	 * itself. These are the same instances addEditMenuItems adds.
	 */
	public void addClipboardItems(ContentElement element) {
		
		element.add(this.copyAction, BUTTON);
		element.add(this.cutAction, BUTTON);
		element.add(this.pasteAction, BUTTON);
		element.add(this.selectAllAction, BUTTON);
		// The toggle goes in through createActionMenuItem here, whereas addEditMenuItems wraps it
		// in an IconMenuItem instead.
		element.add(this.toggleRectangularSelectionAction.createActionMenuItem(), BUTTON);
		
	}
	
	/**
	 * Fills the edit menu in this order: undo and redo, the clipboard and selection group, the two
	 * ...Item entries, the delete variants, then the line-editing actions and the tool bar menu
	 * action. Only the first two groups carry the BUTTON tag; everything from the key map item
	 * onward is added under SEPARATOR.
	 */
	public void addEditMenuItems(ContentElement element) {
		
		element.add(this.undoAction, BUTTON);
		element.add(this.redoAction, BUTTON);

		element.add(BUTTON);

		element.add(this.copyAction, BUTTON);
		element.add(this.cutAction, BUTTON);
		element.add(this.pasteAction, BUTTON);
		element.add(this.selectAllAction, BUTTON);
		element.add(new IconMenuItem(this.toggleRectangularSelectionAction), BUTTON);

		// Tag-only SEPARATOR adds sit between each of the later groups.
		element.add(SEPARATOR);

		element.add(this.keyMapAction, SEPARATOR);		
		element.add(this.helpAction, SEPARATOR);
		
		element.add(SEPARATOR);
		
		element.add(this.deleteAction, SEPARATOR);
		element.add(this.deleteToWordEndAction, SEPARATOR);
		element.add(this.deleteLineAction, SEPARATOR);
		
		element.add(SEPARATOR);
		
		element.add(this.joinLinesAction, SEPARATOR);
		element.add(this.duplicateSelectionAction, SEPARATOR);
		element.add(this.indentSelectionAction, SEPARATOR);
		element.add(this.unindentSelectionAction, SEPARATOR);

		element.add(this.toolBarMenu, SEPARATOR);
	
	}
	
	/**
	 * Adds find, replace, next and previous, then the GotoLineItemAction, and last the
	 * GotoLineAction from findHelpAction. Tag-only BUTTON adds sit between those three groups.
	 */
	public void addFindItems(ContentElement element) {
		element.add(this.findAction, BUTTON);
		element.add(this.replaceAction, BUTTON);
		element.add(this.findNextAction, BUTTON);
		element.add(this.findPreviousAction, BUTTON);
		element.add(BUTTON);
		element.add(this.gotoLineAction, BUTTON);
		element.add(BUTTON);
		element.add(this.findHelpAction, BUTTON);
	}
	
	/**
	 * Adds only the HelpAction, under the MENU tag; the HelpActionItem goes into the edit menu
	 * instead.
	 */
	public void addHelpItems(ContentElement element) {
		element.add(this.helpActionItem, MENU);
	}
	
}
