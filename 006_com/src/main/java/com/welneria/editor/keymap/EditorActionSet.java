/*
 * Builds one instance of every editor action against a single KeyMapEditor and arranges them into
 * context, settings, edit, search and help menus through MenuBuilder. The same action objects back
 * the menus, the dialog toolbar, and the "Key Map" and "Help" entries that the static block
 * registers with InputHandler, so enabling or disabling one shows everywhere it appears.
 * Subclasses only supply getKeyMapName, which KeyMapEditor.showKeyMapDialog passes to KeyMapDialog
 * as the schema name. KeyMapEditor.setupEditor obtains the set through createActionSet.
 */
package com.welneria.editor.keymap;

import com.welneria.editor.action.CopyAction;
import com.welneria.editor.action.CutAction;
import com.welneria.editor.action.DeleteAction;
import com.welneria.editor.action.DeleteLineAction;
import com.welneria.editor.action.DeleteWordEndAction;
import com.welneria.editor.action.DuplicateSelectionAction;
import com.welneria.editor.action.FindAction;
import com.welneria.editor.action.FindNextAction;
import com.welneria.editor.action.FindPreviousAction;
import com.welneria.editor.action.GoToLineAction;
import com.welneria.editor.action.HelpAction;
import com.welneria.editor.action.IndentSelectionAction;
import com.welneria.editor.action.JoinLinesAction;
import com.welneria.editor.action.KeyMapAction;
import com.welneria.editor.action.PasteAction;
import com.welneria.editor.action.PasteWithDialogAction;
import com.welneria.editor.action.QuickSearchAction;
import com.welneria.editor.action.RedoAction;
import com.welneria.editor.action.ReplaceAction;
import com.welneria.editor.action.SelectAllAction;
import com.welneria.editor.action.SelectWordAction;
import com.welneria.editor.action.ToggleCaseAction;
import com.welneria.editor.action.ToggleRectangularSelectionAction;
import com.welneria.editor.action.UndoAction;
import com.welneria.editor.action.UnindentSelectionAction;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarSizeMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * Abstract only because the key map name is left to subclasses; every action and menu layout is
 * fixed here.
 */
public abstract class EditorActionSet {
    static {
        // Register additional actions
        InputHandler.addAction("Key Map",   new EditAction(KeyMapEditor.class));
        // The static block runs once, when the class is first initialized and before any instance
        // exists; both registered delegates resolve their target through a KeyMapEditor's action
        // set instead of holding an action themselves.
        InputHandler.addAction("Help",      new HelpDelegateAction(KeyMapEditor.class));
    }
    
    // Miscellaneous edit actions
    private UndoAction undoAction;
    /**
     * Undo and redo start in whatever enabled state their constructors give;
     * KeyMapEditor.updateUndoState sets them from the undo manager after each setText.
     */
    private RedoAction redoAction;
    private CopyAction  copyAction;
    private CutAction   cutAction;
    private PasteAction pasteAction;
    private PasteWithDialogAction pasteWithDialogAction;
    /**
     * Shown as a check box item in both the context and edit menus; each menu gets its own
     * JCheckBoxMenuItem bound to this one action.
     */
    private ToggleRectangularSelectionAction toggleRectangularSelectionAction;
    private SelectAllAction selectAllAction;
    private SelectWordAction selectWordAction;
    private DeleteAction deleteAction;
    private DeleteWordEndAction deleteWordEndAction;
    private DeleteLineAction deleteLineAction;
    private JoinLinesAction joinLinesAction;
    private DuplicateSelectionAction duplicateSelectionAction;
    private IndentSelectionAction indentSelectionAction;
    private UnindentSelectionAction unindentSelectionAction;
    private ToggleCaseAction toggleCaseAction;

    // Find and replace actions
    private FindAction findAction;
    private ReplaceAction replaceAction;
    private FindNextAction findNextAction;
    private FindPreviousAction findPreviousAction;
    private QuickSearchAction  quickSearchAction;
    private GoToLineAction goToLineAction;
    
    // Key map and help actions
    private KeyMapAction keyMapAction;
    /**
     * The help and key-map actions are also the targets of the HelpDelegateAction and EditAction
     * delegates registered in the static block.
     */
    private HelpAction helpAction;
    
    // Size changer for toolbar
    private ToolbarSizeMenu sizeMenu;

    /**
     * Every action is handed the same editor, so they all act on one text component; the editor's
     * key map must already be available from getKeyMap, since the size menu is built from it last.
     * KeyMapEditor.setupEditor obtains the set before configureEditor runs, so the editor's undo
     * manager and mouse listeners do not exist yet while these constructors run.
     */
    protected EditorActionSet(KeyMapEditor editor) {
        // Build edit actions
        undoAction      = new UndoAction(editor);
        redoAction      = new RedoAction(editor);
        copyAction      = new CopyAction(editor);
        cutAction       = new CutAction(editor);
        pasteAction     = new PasteAction(editor);
        pasteWithDialogAction = new PasteWithDialogAction(editor);
        toggleRectangularSelectionAction = new ToggleRectangularSelectionAction(editor);
        selectAllAction = new SelectAllAction(editor);
        selectWordAction = new SelectWordAction(editor);
        deleteAction    = new DeleteAction(editor);
        deleteWordEndAction = new DeleteWordEndAction(editor);
        deleteLineAction = new DeleteLineAction(editor);
        joinLinesAction = new JoinLinesAction(editor);
        duplicateSelectionAction = new DuplicateSelectionAction(editor);
        indentSelectionAction = new IndentSelectionAction(editor);
        unindentSelectionAction = new UnindentSelectionAction(editor);
        toggleCaseAction = new ToggleCaseAction(editor);

        // Build find actions
        findAction              = new FindAction(editor);
        replaceAction           = new ReplaceAction(editor);
        findNextAction          = new FindNextAction(editor);
        findPreviousAction      = new FindPreviousAction(editor);
        quickSearchAction       = new QuickSearchAction(editor);
        goToLineAction          = new GoToLineAction(editor);
        
        // Build key map and help actions
        keyMapAction            = new KeyMapAction(editor);
        // The size menu that follows wraps the editor's key map in an EditorKeyMapPanel, so the
        // Tool Bar Icons choice reads and writes that key map's settings.
        helpAction              = new HelpAction(editor);

        // Build size menu
        sizeMenu = new EditorKeyMapPanel(editor.getKeyMap());
    }
    
    /**
     * Used as the shortcut schema name when KeyMapEditor opens KeyMapDialog, which also reports it
     * as its help key.
     */
    protected abstract String getKeyMapName();
    
    /**
     * Getters return the instances built in the constructor, never new ones, so callers share
     * state such as enabled flags with every menu item and button bound to the same action.
     */
    public UndoAction getUndoAction() {
        return undoAction;
    }

    public RedoAction getRedoAction() {
        return redoAction;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public CutAction getCutAction() {
        return cutAction;
    }

    public PasteAction getPasteAction() {
        return pasteAction;
    }

    public PasteWithDialogAction getPasteWithDialogAction() {
        return pasteWithDialogAction;
    }

    public ToggleRectangularSelectionAction getToggleRectangularSelectionAction() {
        return toggleRectangularSelectionAction;
    }

    public SelectAllAction getSelectAllAction() {
        return selectAllAction;
    }

    public SelectWordAction getSelectWordAction() {
        return selectWordAction;
    }

    public DeleteAction getDeleteAction() {
        return deleteAction;
    }

    public DeleteWordEndAction getDeleteWordEndAction() {
        return deleteWordEndAction;
    }

    public DeleteLineAction getDeleteLineAction() {
        return deleteLineAction;
    }

    public JoinLinesAction getJoinLinesAction() {
        return joinLinesAction;
    }

    public DuplicateSelectionAction getDuplicateSelectionAction() {
        return duplicateSelectionAction;
    }

    public IndentSelectionAction getIndentSelectionAction() {
        return indentSelectionAction;
    }

    public UnindentSelectionAction getUnindentSelectionAction() {
        return unindentSelectionAction;
    }

    public ToggleCaseAction getToggleCaseAction() {
        return toggleCaseAction;
    }

    public FindAction getFindAction() {
        return findAction;
    }

    public ReplaceAction getReplaceAction() {
        return replaceAction;
    }

    public FindNextAction getFindNextAction() {
        return findNextAction;
    }

    public FindPreviousAction getFindPreviousAction() {
        return findPreviousAction;
    }

    public QuickSearchAction getQuickSearchAction() {
        return quickSearchAction;
    }

    public GoToLineAction getGoToLineAction() {
        return goToLineAction;
    }

    public KeyMapAction getKeyMapAction() {
        return keyMapAction;
    }

    public HelpAction getHelpAction() {
        return helpAction;
    }
    
    /**
     * Populate context menu
     * @param menuBuilder - menu builder
     */
    public void populateContextMenu(MenuBuilder menuBuilder) {
        // The context menu carries only the clipboard actions and the rectangular-selection
        // toggle, all at normal priority.
        menuBuilder.addAction(copyAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(cutAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(pasteAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(pasteWithDialogAction, MenuBuilder.PRIORITY_NORMAL);
        // A new check box item is created on every call, so each menu built from this set gets its
        // own; PopupMenuRefresher updates its checked state from the action when the popup opens.
        menuBuilder.addItem(new JCheckBoxMenuItem(toggleRectangularSelectionAction), MenuBuilder.PRIORITY_NORMAL);
    }
    
    /**
     * Populate settings menu
     * @param menuBuilder - menu builder
     */
    public void populateSettingsMenu(MenuBuilder menuBuilder) {
        menuBuilder.addAction(keyMapAction, MenuBuilder.PRIORITY_NORMAL);
        JMenu menu = new JMenu("Tool Bar Icons");
        menu.setIcon(SwingUtils.BLANK_ICON);
        // attachToMenu hands the submenu to the size menu built in the constructor, whose
        // getSizeMode and setSize go to the editor key map's settings.
        sizeMenu.attachToMenu(menu);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addItem(menu, MenuBuilder.PRIORITY_LOW);
    }
    
    /**
     * Populate edit menu
     * @param menuBuilder - menu builder
     */
    public void populateEditMenu(MenuBuilder menuBuilder) {
        // Separators split the menu into undo/redo, the clipboard block, then selection, deletion
        // and line-editing groups; the first two groups use normal priority and everything after
        // the clipboard block uses low priority.
        menuBuilder.addAction(undoAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(redoAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        menuBuilder.addAction(copyAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(cutAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(pasteAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(pasteWithDialogAction, MenuBuilder.PRIORITY_NORMAL);
        // Same check box pattern as the context menu; this item is separate from the context
        // menu's but tracks the same action.
        menuBuilder.addItem(new JCheckBoxMenuItem(toggleRectangularSelectionAction), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        
        menuBuilder.addAction(selectAllAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(selectWordAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        
        menuBuilder.addAction(deleteAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(deleteWordEndAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(deleteLineAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        
        menuBuilder.addAction(joinLinesAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(duplicateSelectionAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(indentSelectionAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(unindentSelectionAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(toggleCaseAction, MenuBuilder.PRIORITY_LOW);
    }
    
    /**
     * Populate search menu
     * @param menuBuilder - menu builder
     */
    public void populateSearchMenu(MenuBuilder menuBuilder) {
        // Find, replace and the next/previous steps form one group, followed by quick search and
        // go-to-line each in a group of its own, all at normal priority.
        menuBuilder.addAction(findAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(replaceAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(findNextAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(findPreviousAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(quickSearchAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(goToLineAction, MenuBuilder.PRIORITY_NORMAL);
    }
    
    /**
     * Populate help menu
     * @param menuBuilder - menu builder
     */
    public void populateHelpMenu(MenuBuilder menuBuilder) {
        // The help menu holds just the help action, added at first priority.
        menuBuilder.addAction(helpAction, MenuBuilder.PRIORITY_FIRST);
    }
}
