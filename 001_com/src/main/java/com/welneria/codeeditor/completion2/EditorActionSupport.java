/*
 * Holds one instance of each editor action for a single code editor and wires those instances into
 * key bindings and menus. A static block runs once at class load and registers a keymap key with
 * InputHandler for each supported command. Each binding looks up its Action lazily, through
 * getActions() on whichever editor it is invoked on. The constructor creates all seventeen action
 * objects against the same editor. The overridden menu hooks append subsets of them after the
 * entries from EditorPanelBase, while contributeCodeActions fills a given builder without calling
 * any superclass version.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.e.actions.AnalysisProblemAction;
import com.welneria.codeeditor.e.actions.BlockCommentAction;
import com.welneria.codeeditor.e.actions.CompileTestAction;
import com.welneria.codeeditor.e.actions.FormatCodeAction;
import com.welneria.codeeditor.e.actions.GoToLineAction;
import com.welneria.codeeditor.e.actions.IndentToggleAction;
import com.welneria.codeeditor.e.actions.LineCommentAction;
import com.welneria.codeeditor.e.actions.RenameAction;
import com.welneria.codeeditor.e.actions.SelectWordAction;
import com.welneria.codeeditor.e.actions.ShowCompletionAction;
import com.welneria.codeeditor.e.actions.ShowFindAction;
import com.welneria.codeeditor.e.actions.ShowHierarchyAction;
import com.welneria.codeeditor.e.actions.ShowOutlineAction;
import com.welneria.codeeditor.e.actions.ShowParameterHintAction;
import com.welneria.codeeditor.e.actions.ShowReplaceAction;
import com.welneria.codeeditor.e.actions.ShowStructureAction;
import com.welneria.codeeditor.e.actions.UndoAction;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.EditorPanelBase;
import com.welneria.codeeditor.action.ActionBinding;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

public abstract class EditorActionSupport extends EditorPanelBase {
	/**
	 * Each field is assigned once in the constructor and holds the single action instance this
	 * editor uses for every key binding and menu entry that refers to it.
	 */
	private ShowReplaceAction navigationActions2;
    private IndentToggleAction editActions2;
	private RenameAction searchActions2;
	private AnalysisProblemAction formatActions2;
	private UndoAction commentActions;
	private GoToLineAction caretActions;
	private ShowCompletionAction selectionActions2;
	private ShowParameterHintAction lineActions2;
    private SelectWordAction clipboardActions;
	private FormatCodeAction undoActions;
	private ShowFindAction completionActions;
    private ShowStructureAction templateActions;
    private LineCommentAction refactorActions;
    private BlockCommentAction diagnosticActions;
    private CompileTestAction miscActions;
	private ShowOutlineAction helperActions;
	private ShowHierarchyAction extraActions;
	
	static {		
		// Each registration pairs a keymap key with a getter. The getter runs only when the
		// binding creates its action, so no editor needs to exist when this block executes.
		registerAction(KeymapManager.testCompile, EditorActionSupport::getMiscActions);
		registerAction(KeymapManager.completeCode, EditorActionSupport::getEditActions);
		registerAction(KeymapManager.parameterInfo, EditorActionSupport::getSearchActions2);
		registerAction(KeymapManager.rename, EditorActionSupport::getFormatActions);
		registerAction(KeymapManager.reformatCode, EditorActionSupport::getCommentActions);
		registerAction(KeymapManager.optimizeImports, EditorActionSupport::getCaretActions);
		registerAction(KeymapManager.quickFix, EditorActionSupport::getSelectionActions);
		registerAction(KeymapManager.refactor, EditorActionSupport::getLineActions);
		registerAction(KeymapManager.previousProblem, EditorActionSupport::getClipboardActions);
		registerAction(KeymapManager.nextProblem, EditorActionSupport::getUndoActions);
		registerAction(KeymapManager.extendSelection, EditorActionSupport::getCompletionActions);
		registerAction(KeymapManager.shrinkSelection, EditorActionSupport::getTemplateActions);
		registerAction(KeymapManager.showJavadoc, EditorActionSupport::getHelperActions);
		// showJavadoc and javadocOverview both resolve to the same ShowOutlineAction instance, so
		// the two keys trigger one action.
		registerAction(KeymapManager.javadocOverview, EditorActionSupport::getHelperActions);
		registerAction(KeymapManager.javaEditorSettings, EditorActionSupport::getNavigationActions);
	}
	
	/**
	 * Wraps the getter in an ActionBinding typed to BaseCodeEditor. createAction receives the
	 * target editor and returns the instance already stored in that editor's getActions() object,
	 * rather than constructing a new Action.
	 */
	protected static void registerAction(String actionKey, EditorPanelBase.ActionSupplier<EditorActionSupport> actionFunc) {
		InputHandler.addAction(actionKey, new ActionBinding<BaseCodeEditor>(BaseCodeEditor.class) {
			@Override
			protected Action createAction(BaseCodeEditor editor) {
				return actionFunc.supply(editor.getActions());
			}
		});
	}
	
	/**
	 * All actions receive the same editor, and every field is set here, so once construction
	 * finishes no getter returns an unset field.
	 */
	protected EditorActionSupport(BaseCodeEditor editor) {
		super(editor);
		navigationActions2 = new ShowReplaceAction(editor);
		miscActions = new CompileTestAction(editor);
		editActions2 = new IndentToggleAction(editor);
		searchActions2 = new RenameAction(editor);
		formatActions2 = new AnalysisProblemAction(editor);
		commentActions = new UndoAction(editor);
		caretActions = new GoToLineAction(editor);
		selectionActions2 = new ShowCompletionAction(editor);
		lineActions2 = new ShowParameterHintAction(editor);
		undoActions = new FormatCodeAction(editor);
		clipboardActions = new SelectWordAction(editor);
		completionActions = new ShowFindAction(editor);
        templateActions = new ShowStructureAction(editor);
        refactorActions = new LineCommentAction(editor);
        diagnosticActions = new BlockCommentAction(editor);
        helperActions = new ShowOutlineAction(editor);
        extraActions = new ShowHierarchyAction(editor);
	}	

	public ShowReplaceAction getNavigationActions() {
		return navigationActions2;
	}

	public IndentToggleAction getEditActions() {
		return editActions2;
	}

	public RenameAction getSearchActions2() {
		return searchActions2;
	}

	public AnalysisProblemAction getFormatActions() {
		return formatActions2;
	}

	public UndoAction getCommentActions() {
		return commentActions;
	}

	public GoToLineAction getCaretActions() {
		return caretActions;
	}

	public ShowCompletionAction getSelectionActions() {
		return selectionActions2;
	}

	public ShowParameterHintAction getLineActions() {
		return lineActions2;
	}

	public SelectWordAction getClipboardActions() {
		return clipboardActions;
	}

	public FormatCodeAction getUndoActions() {
		return undoActions;
	}

	public ShowFindAction getCompletionActions() {
		return completionActions;
	}	

	public ShowStructureAction getTemplateActions() {
		return templateActions;
	}

	public CompileTestAction getMiscActions() {
		return miscActions;
	}

	public ShowOutlineAction getHelperActions() {
		return helperActions;
	}

	/**
	 * Appends the ShowReplaceAction to the edit group, after whatever the base toolbar adds.
	 */
	@Override
	public void addToolbar(MenuBuilder builder) {
		super.addToolbar(builder);
		builder.addAction(navigationActions2, MenuBuilder.GROUP_EDIT);
	}

	@Override
	protected void addEditMenu(MenuBuilder builder) {
		super.addEditMenu(builder);
		builder.addAction(completionActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(templateActions, MenuBuilder.GROUP_DEFAULT);
	}

	/**
	 * CompileTestAction alone goes in the edit group, followed by a separator; the remaining
	 * actions fall in the default group in separated blocks. ShowReplaceAction, ShowOutlineAction
	 * and ShowHierarchyAction are not added here.
	 */
	public void contributeCodeActions(MenuBuilder builder) {
		builder.addAction(this.miscActions, MenuBuilder.GROUP_EDIT);
		builder.addSeparator(MenuBuilder.GROUP_EDIT);
		builder.addAction(formatActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(commentActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(caretActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(selectionActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(lineActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(editActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(searchActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
		builder.addAction(clipboardActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(undoActions, MenuBuilder.GROUP_DEFAULT);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
		builder.addAction(refactorActions, MenuBuilder.GROUP_DEFAULT);
        builder.addAction(diagnosticActions, MenuBuilder.GROUP_DEFAULT);
	}

	@Override
	public void addHelpItems(MenuBuilder builder) {
		super.addHelpItems(builder);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
        builder.addAction(helperActions, MenuBuilder.GROUP_DEFAULT);
        builder.addAction(extraActions, MenuBuilder.GROUP_DEFAULT);
	}

	@Override
	public void addClipboardItems(MenuBuilder builder) {
		super.addClipboardItems(builder);
		builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
        builder.addAction(helperActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(formatActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(commentActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(caretActions, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(selectionActions2, MenuBuilder.GROUP_DEFAULT);
		builder.addAction(lineActions2, MenuBuilder.GROUP_DEFAULT);
	}

	@Override
	protected boolean isSecondaryEnabled() {
		return false;
	}
}
