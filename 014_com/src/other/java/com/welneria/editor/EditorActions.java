/*
 * Builds one set of editor actions tied to a single TextEditor and hands them to the code that
 * assembles menus and toolbars. The constructor creates every action for the same editor, and the
 * getters always return those same instances. The add...Items methods place the actions into a
 * MenuBuilder in fixed groups, with separators between related commands. A static block also
 * registers input handler entries named "Key Map" and "Help". At dispatch time these find the
 * editor behind the event and run actions taken from that editor's model. Subclasses supply only
 * the editor title.
 */
package com.welneria.editor;

import com.welneria.editor.action.CodeEditorAction;
import com.welneria.editor.action.CopyAction;
import com.welneria.editor.action.CutAction;
import com.welneria.editor.action.DeleteAction;
import com.welneria.editor.action.DeleteLineAction;
import com.welneria.editor.action.DeleteWordAction;
import com.welneria.editor.action.DuplicateAction;
import com.welneria.editor.action.FindAction;
import com.welneria.editor.action.FindNextAction;
import com.welneria.editor.action.FindPreviousAction;
import com.welneria.editor.action.GotoLineAction;
import com.welneria.editor.action.HelpAction;
import com.welneria.editor.action.IndentAction;
import com.welneria.editor.action.JoinLinesAction;
import com.welneria.editor.action.KeyMapAction;
import com.welneria.editor.action.PasteAction;
import com.welneria.editor.action.PasteWithDialogAction;
import com.welneria.editor.action.QuickSearchAction;
import com.welneria.editor.action.RectangularSelectionAction;
import com.welneria.editor.action.RedoAction;
import com.welneria.editor.action.ReplaceAction;
import com.welneria.editor.action.SelectAllAction;
import com.welneria.editor.action.SelectWordAction;
import com.welneria.editor.action.ToggleCaseAction;
import com.welneria.editor.action.UndoAction;
import com.welneria.editor.action.UnindentAction;
import com.welneria.framework.gui.IconMenuHelper;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.editor.action.InputHandler;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * The action fields are private, and no shown code reassigns them after construction, so every
 * menu built from one instance shares the same action objects, with their enabled and accelerator
 * state.
 */
public abstract class EditorActions
{
    private UndoAction undoAction;
    private RedoAction redoAction;
    
    private CopyAction copyAction;
    private CutAction cutAction;
    private PasteAction pasteAction;
    private PasteWithDialogAction pasteWithDialogAction;
    private RectangularSelectionAction rectangularSelectionAction;
    private SelectAllAction selectAllAction;
    private SelectWordAction selectWordAction;
    
    private DeleteAction deleteAction;
    private DeleteWordAction deleteWordAction;
    private DeleteLineAction deleteLineAction;
    private JoinLinesAction joinLinesAction;
    private DuplicateAction duplicateAction;
    
    private IndentAction  indentAction;
    private UnindentAction  unindentAction;
    private ToggleCaseAction  toggleCaseAction;
    
    private FindAction findAction;
    private ReplaceAction replaceAction;
    private FindNextAction findNextAction;
    private FindPreviousAction findPreviousAction;
    private QuickSearchAction quickSearchAction;
    private GotoLineAction gotoLineAction;

    private KeyMapAction keyMapAction;
    private HelpAction helpAction;
    private IconMenuHelper iconMenuHelper;
    
    /**
     * Runs once, when the class is first initialized and before any instance exists. It registers
     * with InputHandler globally, not per editor. The anonymous actions resolve the target editor
     * from each event, so they serve whichever TextEditor raised it, and CodeEditorAction skips
     * editors of any other class.
     */
    static
    {
        // Input handler actions that forward to the Key Map and Help actions of the current editor.
        InputHandler.addAction("Key Map", new CodeEditorAction<TextEditor>(TextEditor.class)
        {
            @Override
            protected Action createAction(TextEditor editor)
            {
                // Looked up again on every dispatch rather than cached, so it always uses the
                // action the editor's model holds at that moment.
                return editor.getModel().getKeyMapAction();
            }
        });
        InputHandler.addAction("Help", new CodeEditorAction<TextEditor>(TextEditor.class)
        {
            @Override
            protected Action createAction(TextEditor editor)
            {
                return editor.getModel().getHelpAction();
            }
        });
    }
    
    /**
     * Builds every action for the given editor. Each action that extends BaseEditorAction also
     * drains stale shortcut listeners and registers a new one with the shortcut schema manager. It
     * gets that manager by casting the editor's input handler to DefaultInputHandler, so the
     * handler must already be set and be of that type when this runs.
     */
    protected EditorActions(TextEditor editor)
    {
        undoAction = new UndoAction(editor);
        redoAction = new RedoAction(editor);
        
        copyAction = new CopyAction(editor);
        cutAction = new CutAction(editor);
        pasteAction = new PasteAction(editor);
        pasteWithDialogAction = new PasteWithDialogAction(editor);
        rectangularSelectionAction = new RectangularSelectionAction(editor);
        selectAllAction = new SelectAllAction(editor);
        selectWordAction = new SelectWordAction(editor);
        
        deleteAction = new DeleteAction(editor);
        deleteWordAction = new DeleteWordAction(editor);
        deleteLineAction = new DeleteLineAction(editor);
        joinLinesAction = new JoinLinesAction(editor);
        duplicateAction = new DuplicateAction(editor);
        
        indentAction = new IndentAction(editor);
        unindentAction = new UnindentAction(editor);
        toggleCaseAction = new ToggleCaseAction(editor);
        
        findAction = new FindAction(editor);
        replaceAction = new ReplaceAction(editor);
        findNextAction = new FindNextAction(editor);
        findPreviousAction = new FindPreviousAction(editor);
        quickSearchAction = new QuickSearchAction(editor);
        gotoLineAction = new GotoLineAction(editor);
        
        keyMapAction = new KeyMapAction(editor);
        helpAction = new HelpAction(editor);
        // Supplies the contents of the Tool Bar Icons submenu built in addToolBarIconMenu, working
        // from the editor's settings.
        iconMenuHelper = new EditorIconMenuHelper(editor.getSettings());
    }
    
    protected abstract String getEditorTitle();
    
    public UndoAction getUndoAction()
    {
        return undoAction;
    }
    public RedoAction getRedoAction()
    {
        return redoAction;
    }
    
    public CopyAction getCopyAction()
    {
        return copyAction;
    }
    public CutAction getCutAction()
    {
        return cutAction;
    }
    public PasteAction getPasteAction()
    {
        return pasteAction;
    }
    public PasteWithDialogAction getPasteWithDialogAction()
    {
        return pasteWithDialogAction;
    }
    public RectangularSelectionAction getRectangularSelectionAction()
    {
        return rectangularSelectionAction;
    }
    public SelectAllAction getSelectAllAction()
    {
        return selectAllAction;
    }
    public SelectWordAction getSelectWordAction()
    {
        return selectWordAction;
    }

    public DeleteAction getDeleteAction()
    {
        return deleteAction;
    }
    public DeleteWordAction getDeleteWordAction()
    {
        return deleteWordAction;
    }
    public DeleteLineAction getDeleteLineAction()
    {
        return deleteLineAction;
    }
    public JoinLinesAction getJoinLinesAction()
    {
        return joinLinesAction;
    }
    public DuplicateAction getDuplicateAction()
    {
        return duplicateAction;
    }
    
    public IndentAction getIndentAction()
    {
        return indentAction;
    }
    public UnindentAction getUnindentAction()
    {
        return unindentAction;
    }
    public ToggleCaseAction getToggleCaseAction()
    {
        return toggleCaseAction;
    }
    
    public FindAction getFindAction()
    {
        return findAction;
    }
    public ReplaceAction getReplaceAction()
    {
        return replaceAction;
    }
    public FindNextAction getFindNextAction()
    {
        return findNextAction;
    }
    public FindPreviousAction getFindPreviousAction()
    {
        return findPreviousAction;
    }
    public QuickSearchAction getQuickSearchAction()
    {
        return quickSearchAction;
    }
    public GotoLineAction getGotoLineAction()
    {
        return gotoLineAction;
    }
        
    public KeyMapAction getKeyMapAction()
    {
        return keyMapAction;
    }
    public HelpAction getHelpAction()
    {
        return helpAction;
    }
    
    /**
     * Adds only the clipboard commands, all in DEFAULT_GROUP. The rectangular selection toggle is
     * added as a check box item that the action creates itself, not as a plain action entry.
     */
    public void addClipboardItems(MenuBuilder menuBuilder)
    {
        menuBuilder.addAction(copyAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(cutAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(pasteAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(pasteWithDialogAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addItem(rectangularSelectionAction.createCheckBoxMenuItem(), MenuBuilder.DEFAULT_GROUP);
    }
    
    /**
     * Puts Key Map in DEFAULT_GROUP and a Tool Bar Icons submenu after a separator in
     * PRIORITY_LOW. Each call builds a new JMenu, so two menus built from this instance each get
     * their own submenu.
     */
    public void addToolBarIconMenu(MenuBuilder menuBuilder)
    {
        menuBuilder.addAction(keyMapAction, MenuBuilder.DEFAULT_GROUP);

        JMenu menu = new JMenu("Tool Bar Icons");
        // Uses the same empty icon that the iconless editor actions set.
        menu.setIcon(SwingLafUtils.emptyIcon);
        // Fills the submenu before it is handed to the builder.
        iconMenuHelper.populateMenu(menu);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addItem(menu, MenuBuilder.PRIORITY_LOW);
    }

    /**
     * Builds the full edit menu. Undo, redo and the clipboard commands go in DEFAULT_GROUP.
     * Selection, deletion and line editing commands go in PRIORITY_LOW, each block after its own
     * separator.
     */
    public void addEditItems(MenuBuilder menuBuilder)
    {
        menuBuilder.addAction(undoAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(redoAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(copyAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(cutAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(pasteAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(pasteWithDialogAction, MenuBuilder.DEFAULT_GROUP);
        // Unlike addClipboardItems, this wraps the action in a plain JCheckBoxMenuItem. Swing then
        // takes the name, icon and accelerator from the action, and takes the checked state from
        // its SELECTED_KEY value if one is set. RectangularSelectionAction.updateMenuItem can
        // bring the checked state in line with the editor.
        menuBuilder.addItem(new JCheckBoxMenuItem(rectangularSelectionAction), MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(selectAllAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(selectWordAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(deleteAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(deleteWordAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(deleteLineAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(joinLinesAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(duplicateAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(indentAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(unindentAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(toggleCaseAction, MenuBuilder.PRIORITY_LOW);
    }
    
    /**
     * Find, replace, next and previous, then quick search, then Go To Line, with separators
     * between them and all in DEFAULT_GROUP.
     */
    public void addSearchItems(MenuBuilder menuBuilder)
    {
        menuBuilder.addAction(findAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(replaceAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(findNextAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(findPreviousAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(quickSearchAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addAction(gotoLineAction, MenuBuilder.DEFAULT_GROUP);
    }

    public void addHelpItems(MenuBuilder menuBuilder)
    {
        // Help is the only item this class places in PRIORITY_BOTTOM.
        menuBuilder.addAction(helpAction, MenuBuilder.PRIORITY_BOTTOM);
    }
}
