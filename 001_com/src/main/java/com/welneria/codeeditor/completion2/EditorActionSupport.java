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
import com.welneria.framework.gui.menu.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

/**
 * Holds one instance of each editor action per editor and exposes them to menus, the toolbar and
 * key bindings.
 */
public abstract class EditorActionSupport extends EditorPanelBase {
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
		registerAction(KeymapManager.javadocOverview, EditorActionSupport::getHelperActions);
		// The settings key resolves to the replace action, which is also the only item added to
		// the toolbar.
		registerAction(KeymapManager.javaEditorSettings, EditorActionSupport::getNavigationActions);
	}
	
	/**
	 * The binding creates its action from the editor's own EditorActionSupport, so
	 * editor.getActions() must already return a fully built instance.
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
	 * All actions are created eagerly here; getters never return null once construction finishes.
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
        // extraActions has no getter and no key binding; it is reached only through the help menu.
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

	@Override
	public void contributeToolBar(MenuBuilder builder) {
		super.contributeToolBar(builder);
		builder.add(navigationActions2, MenuBuilder.TOOLBAR);
	}

	@Override
	protected void contributeEditActions(MenuBuilder builder) {
		super.contributeEditActions(builder);
		builder.add(completionActions, MenuBuilder.POPUP_MENU);
		builder.add(templateActions, MenuBuilder.POPUP_MENU);
	}

	/**
	 * Not an override, so nothing from the superclass is added; a subclass must call it itself.
	 */
	public void contributeCodeActions(MenuBuilder builder) {
		builder.add(this.miscActions, MenuBuilder.TOOLBAR);
		builder.addSeparator(MenuBuilder.TOOLBAR);
		builder.add(formatActions2, MenuBuilder.MENU);
		builder.add(commentActions, MenuBuilder.MENU);
		builder.add(caretActions, MenuBuilder.MENU);
		builder.add(selectionActions2, MenuBuilder.MENU);
		builder.add(lineActions2, MenuBuilder.MENU);
		builder.add(editActions2, MenuBuilder.MENU);
		builder.add(searchActions2, MenuBuilder.MENU);
		builder.addSeparator(MenuBuilder.MENU);
		builder.add(clipboardActions, MenuBuilder.MENU);
		builder.add(undoActions, MenuBuilder.MENU);
		builder.addSeparator(MenuBuilder.MENU);
		// A separator is also added to the popup menu so the two comment actions appear as their
		// own group.
		builder.addSeparator(MenuBuilder.POPUP_MENU);
		builder.add(refactorActions, MenuBuilder.POPUP_MENU);
        builder.add(diagnosticActions, MenuBuilder.POPUP_MENU);
	}

	@Override
	public void contributeHelpActions(MenuBuilder builder) {
		super.contributeHelpActions(builder);
		builder.addSeparator(MenuBuilder.MENU);
        builder.add(helperActions, MenuBuilder.MENU);
        builder.add(extraActions, MenuBuilder.MENU);
	}

	@Override
	public void contributePopupActions(MenuBuilder builder) {
		// helperActions appears in both the help menu and this popup, so these are two entries for
		// one action.
		super.contributePopupActions(builder);
		builder.addSeparator(MenuBuilder.POPUP_MENU);
        builder.add(helperActions, MenuBuilder.POPUP_MENU);
		builder.add(formatActions2, MenuBuilder.POPUP_MENU);
		builder.add(commentActions, MenuBuilder.POPUP_MENU);
		builder.add(caretActions, MenuBuilder.POPUP_MENU);
		builder.add(selectionActions2, MenuBuilder.POPUP_MENU);
		builder.add(lineActions2, MenuBuilder.POPUP_MENU);
	}

	@Override
	protected boolean isPlainTextMode() {
		return false;
	}
}
