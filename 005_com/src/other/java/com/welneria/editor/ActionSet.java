/*
 * Builds one instance of each listed editor action for a single BaseTextEditor, keeps them in
 * fields, and hands them out through getters and menu-building hooks. The constructor creates
 * every action against the same editor. The populate overrides then extend the inherited file,
 * toolbar and edit menus, and addLookupItems fills a separate search menu when a caller asks for
 * it. A static block registers the "Key Map" and "Help" names with InputHandler once, when the
 * class is loaded, so those names resolve through whichever editor's ActionSet is supplied.
 */
package com.welneria.editor;

import com.welneria.editor.action2.DeleteAction;
import com.welneria.editor.action2.DeleteLineAction;
import com.welneria.editor.action2.DeleteWordEndAction;
import com.welneria.editor.action2.DuplicateSelectionAction;
import com.welneria.editor.action2.FindAction;
import com.welneria.editor.action2.FindNextAction;
import com.welneria.editor.action2.FindPreviousAction;
import com.welneria.editor.action2.GotoLineAction;
import com.welneria.editor.action2.IndentSelectionAction;
import com.welneria.editor.action2.JoinLinesAction;
import com.welneria.editor.action2.KeyMapAction;
import com.welneria.editor.action2.PasteWithDialogAction;
import com.welneria.editor.action2.QuickSearchAction;
import com.welneria.editor.action2.ReplaceAction;
import com.welneria.editor.action2.SelectAllAction;
import com.welneria.editor.action2.SelectWordAction;
import com.welneria.editor.action2.TargetedAction;
import com.welneria.editor.action2.ToggleCaseAction;
import com.welneria.editor.action2.ToggleRectangularSelectionAction;
import com.welneria.editor.action2.UnindentSelectionAction;
import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

/**
 * Abstract, so a concrete subclass supplies the rest. Each field below is assigned once in the
 * constructor and never reassigned in this class, so a getter returns the same object on every
 * call.
 */
public abstract class ActionSet extends EditorMenuBuilder {
    private PasteWithDialogAction settingsActions;
    private ToggleRectangularSelectionAction fileActions2;

    private SelectAllAction editActions;
    private SelectWordAction viewActions2;

    private DeleteAction formatActions2;
    private DeleteWordEndAction navigationActions;
    private DeleteLineAction debugActions;
    private JoinLinesAction windowActions;
    private DuplicateSelectionAction codeActions;
    private IndentSelectionAction toolActions;
    private UnindentSelectionAction languageActions;
    private ToggleCaseAction searchActions2;

    private FindAction macroActions;
    private ReplaceAction projectActions;
    private FindNextAction scriptActions;
    private FindPreviousAction breakpointActions;
    private QuickSearchAction lookupActions;
    private GotoLineAction printActions;

    // -- Toolbar actions
    private KeyMapAction keyMapActions;

    /**
     * super(editor) runs first, then each action is constructed with that same editor, so every
     * action in this set operates on the one editor instance passed in.
     */
    protected ActionSet(BaseTextEditor editor) {
        super(editor);

        settingsActions = new PasteWithDialogAction(editor);
        fileActions2 = new ToggleRectangularSelectionAction(editor);

        editActions = new SelectAllAction(editor);
        viewActions2 = new SelectWordAction(editor);

        formatActions2 = new DeleteAction(editor);
        navigationActions = new DeleteWordEndAction(editor);
        debugActions = new DeleteLineAction(editor);
        windowActions = new JoinLinesAction(editor);
        codeActions = new DuplicateSelectionAction(editor);
        toolActions = new IndentSelectionAction(editor);
        languageActions = new UnindentSelectionAction(editor);
        searchActions2 = new ToggleCaseAction(editor);

        macroActions = new FindAction(editor);
        projectActions = new ReplaceAction(editor);
        scriptActions = new FindNextAction(editor);
        breakpointActions = new FindPreviousAction(editor);
        lookupActions = new QuickSearchAction(editor);
        printActions = new GotoLineAction(editor);

        keyMapActions = new KeyMapAction(editor);
    }

    static {
        // createAction receives a BaseTextEditor and returns the KeyMapAction already held by that
        // editor's ActionSet, so the shared registration creates no new action per editor.
        InputHandler.addAction("Key Map", new TargetedAction<BaseTextEditor>(BaseTextEditor.class) {
            @Override
            protected Action createAction(BaseTextEditor editor) {
                return editor.getActions().getKeyMapActions();
            }
        });
        // Same pattern for "Help": the returned action is whatever getHelpActions gives for the
        // supplied editor's ActionSet.
        InputHandler.addAction("Help", new TargetedAction<BaseTextEditor>(BaseTextEditor.class) {
            @Override
            protected Action createAction(BaseTextEditor editor) {
                return editor.getActions().getHelpActions();
            }
        });
    }

    public PasteWithDialogAction getSettingsActions() {
        return settingsActions;
    }

    public ToggleRectangularSelectionAction getFileActions2() {
        return fileActions2;
    }

    public SelectAllAction getEditActions() {
        return editActions;
    }

    public SelectWordAction getViewActions2() {
        return viewActions2;
    }

    public DeleteAction getFormatActions2() {
        return formatActions2;
    }

    public DeleteWordEndAction getNavigationActions() {
        return navigationActions;
    }

    public DeleteLineAction getDebugActions() {
        return debugActions;
    }

    public JoinLinesAction getWindowActions() {
        return windowActions;
    }

    public DuplicateSelectionAction getCodeActions() {
        return codeActions;
    }

    public IndentSelectionAction getToolActions() {
        return toolActions;
    }

    public UnindentSelectionAction getLanguageActions() {
        return languageActions;
    }

    public ToggleCaseAction getSearchActions2() {
        return searchActions2;
    }

    public FindAction getMacroActions() {
        return macroActions;
    }

    public ReplaceAction getProjectActions() {
        return projectActions;
    }

    public FindNextAction getScriptActions() {
        return scriptActions;
    }

    public FindPreviousAction getBreakpointActions() {
        return breakpointActions;
    }

    public QuickSearchAction getLookupActions() {
        return lookupActions;
    }

    public GotoLineAction getPrintActions() {
        return printActions;
    }

    public KeyMapAction getKeyMapActions() {
        return keyMapActions;
    }

    @Override
    public void populateFileMenu(MenuBuilder menu2) {
        // Inherited file-menu entries come first; the paste-with-dialog action and the
        // rectangular-selection toggle's menu form from getMenuAction are appended after them at
        // medium priority.
        super.populateFileMenu(menu2);
        menu2.addAction(settingsActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(fileActions2.getMenuAction(), MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public void populateToolBarMenu(MenuBuilder menu2) {
        // The key map action is added before calling super, so it precedes the inherited toolbar
        // entries, whereas the file and edit menus append their entries after super.
        menu2.addAction(keyMapActions, MenuBuilder.PRIORITY_MEDIUM);
        super.populateToolBarMenu(menu2);
    }

    @Override
    public void populateEditMenu(MenuBuilder menu2) {
        super.populateEditMenu(menu2);
        menu2.addAction(settingsActions, MenuBuilder.PRIORITY_MEDIUM);
        // Here the rectangular-selection toggle is wrapped in an IconCheckBoxMenuItem instead of
        // being added as a plain action, so in the edit menu it appears as a check box item, while
        // the file menu uses its getMenuAction form.
        menu2.addItem(new IconCheckBoxMenuItem(fileActions2), MenuBuilder.PRIORITY_MEDIUM);

        // Each addSpacer opens a high-priority group: select all and select word, then the three
        // delete actions, then join, duplicate, indent, unindent and toggle case.
        menu2.addSpacer(MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(editActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(viewActions2, MenuBuilder.PRIORITY_HIGH);

        menu2.addSpacer(MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(formatActions2, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(navigationActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(debugActions, MenuBuilder.PRIORITY_HIGH);

        menu2.addSpacer(MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(windowActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(codeActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(toolActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(languageActions, MenuBuilder.PRIORITY_HIGH);
        menu2.addAction(searchActions2, MenuBuilder.PRIORITY_HIGH);
    }

    /**
     * Not an override: FindDialog calls this with a fresh MenuBuilder to fill its search submenu.
     * The order is find, replace, find next and find previous, then quick search and goto line,
     * each set apart by a spacer, all at medium priority.
     */
    public void addLookupItems(MenuBuilder menu2) {
        menu2.addAction(macroActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(projectActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(scriptActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(breakpointActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(lookupActions, MenuBuilder.PRIORITY_MEDIUM);
        menu2.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menu2.addAction(printActions, MenuBuilder.PRIORITY_MEDIUM);
    }
}
