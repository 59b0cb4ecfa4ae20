/*
 * Holds the Java editor's actions for one JavaCodeEditor and places them in its menus. A static
 * block runs once when the class is initialized and registers InputHandler actions under the
 * ShortcutManager names. Each registered entry is given an editor and returns that editor's own
 * action through getActions. The constructor creates seven action objects, and the add methods put
 * them into the toolbar, custom, help and clipboard menus by priority.
 */
package com.welneria.javaeditor;

import com.welneria.a.b.actions.BlockCommentAction;
import com.welneria.a.b.actions.CompleteCodeAction;
import com.welneria.a.b.actions.JavaEditorSettingsAction;
import com.welneria.a.b.actions.LineCommentAction;
import com.welneria.a.b.actions.ShowJavadocAction;
import com.welneria.a.b.actions.ShowJavadocOverviewAction;
import com.welneria.a.b.actions.TestCompileAction;
import com.welneria.editor.shortcuts.ShortcutManager;
import com.welneria.editor.EditorActions;
import com.welneria.editor.action.CodeEditorAction;
import com.jidesoft.editor.action.InputHandler;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import javax.swing.Action;

public abstract class JavaEditorActions extends EditorActions {
    /**
     * Getters pair with fields by name, not by action type: getJavadocAction returns the
     * LineCommentAction and getSettingsAction returns the BlockCommentAction.
     */
    private JavaEditorSettingsAction completionAction;
    private CompleteCodeAction keywordAction;
    private ShowJavadocAction overviewAction;
    private ShowJavadocOverviewAction editorActions;
    private TestCompileAction testAction;
    private LineCommentAction javadocAction;
    private BlockCommentAction settingsAction;
    
    static {
        // The registration is global; because createAction receives the editor, one entry serves
        // every JavaCodeEditor.
        InputHandler.addAction(ShortcutManager.TEST_COMPILE_ACTION, new CodeEditorAction<JavaCodeEditor>(JavaCodeEditor.class) {
            protected Action createAction(JavaCodeEditor editor) {
                return editor.getActions().getTestAction();
            }
        });
        InputHandler.addAction(ShortcutManager.COMPLETE_CODE_ACTION, new CodeEditorAction<JavaCodeEditor>(JavaCodeEditor.class) {
            protected Action createAction(JavaCodeEditor editor) {
                return editor.getActions().getKeywordAction();
            }
        });
        InputHandler.addAction(ShortcutManager.SHOW_JAVADOC_ACTION, new CodeEditorAction<JavaCodeEditor>(JavaCodeEditor.class) {
            protected Action createAction(JavaCodeEditor editor) {
                return editor.getActions().getOverviewAction();
            }
        });
        InputHandler.addAction(ShortcutManager.SHOW_JAVADOC_OVERVIEW_ACTION, new CodeEditorAction<JavaCodeEditor>(JavaCodeEditor.class) {
            protected Action createAction(JavaCodeEditor editor) {
                return editor.getActions().getOverviewAction();
            }
        });
        // Java Editor Settings maps to the JavaEditorSettingsAction held in completionAction.
        InputHandler.addAction(ShortcutManager.JAVA_EDITOR_SETTINGS_ACTION, new CodeEditorAction<JavaCodeEditor>(JavaCodeEditor.class) {
            protected Action createAction(JavaCodeEditor editor) {
                return editor.getActions().getCompletionAction();
            }
        });
    }
    
    protected JavaEditorActions(JavaCodeEditor editor) {
        super(editor);
        // Every action is built for the same editor that is passed to super.
        completionAction = new JavaEditorSettingsAction(editor);
        testAction = new TestCompileAction(editor);
        keywordAction = new CompleteCodeAction(editor);
        javadocAction = new LineCommentAction(editor);
        settingsAction = new BlockCommentAction(editor);
        overviewAction = new ShowJavadocAction(editor);
        editorActions = new ShowJavadocOverviewAction(editor);
    }
    
    public JavaEditorSettingsAction getCompletionAction() {
        return completionAction;
    }

    public CompleteCodeAction getKeywordAction() {
        return keywordAction;
    }

    public LineCommentAction getJavadocAction() {
        return javadocAction;
    }

    public BlockCommentAction getSettingsAction() {
        return settingsAction;
    }

    public TestCompileAction getTestAction() {
        return testAction;
    }

    public ShowJavadocAction getOverviewAction() {
        return overviewAction;
    }

    public ShowJavadocOverviewAction getEditorActions() {
        return editorActions;
    }

    @Override
    public void addToolBarIconMenu(MenuBuilder builder) {
        super.addToolBarIconMenu(builder);
        // The settings action is added at top priority after the inherited toolbar entries.
        builder.addAction(completionAction, MenuBuilder.PRIORITY_TOP);
    }
    
    public void addCustomItems(MenuBuilder builder) {
        // Test compile and code completion sit at normal priority with a separator between them;
        // the two comment actions follow a bottom-priority separator.
        builder.addAction(testAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(keywordAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
        builder.addAction(javadocAction, MenuBuilder.PRIORITY_BOTTOM);
        builder.addAction(settingsAction, MenuBuilder.PRIORITY_BOTTOM);
    }

    @Override
    public void addHelpItems(MenuBuilder menu) {
        super.addHelpItems(menu);
        // After the inherited help items come a separator, the ShowJavadocAction and the
        // ShowJavadocOverviewAction.
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(overviewAction, MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(editorActions, MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void addClipboardItems(MenuBuilder menu) {
        super.addClipboardItems(menu);
        // The clipboard menu also gets the ShowJavadocAction, after a bottom-priority separator.
        menu.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
        menu.addAction(overviewAction, MenuBuilder.PRIORITY_BOTTOM);
    }
}
