package com.welneria.editor;

import com.welneria.editor.action.DelegatingEditorAction;
import com.welneria.editor.actions.BlockCommentAction;
import com.welneria.editor.actions.CompleteCodeAction;
import com.welneria.editor.actions.JavaEditorSettingsAction;
import com.welneria.editor.actions.JavadocAction;
import com.welneria.editor.actions.JavadocOverviewAction;
import com.welneria.editor.actions.LineCommentAction;
import com.welneria.editor.actions.RescanClassFilesAction;
import com.welneria.editor.actions.TestCompileAction;
import com.welneria.editor.keymap.EditorActionSet;
import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.keymap.ShortcutManager;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;

import javax.swing.Action;

/**
 * The action set of a Java editor: the editor actions plus code completion, test compile,
 * comments, Javadoc and the Java editor settings, each built once per editor.
 */
public abstract class AbstractJavaEditor extends EditorActionSet {
    static {
        // The input handler resolves each shortcut to the action of the editor that received it.
        InputHandler.addAction(ShortcutManager.ACTION_TEST_COMPILE, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getTestCompileAction();
            }
        });
        InputHandler.addAction(ShortcutManager.ACTION_COMPLETE_CODE, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getCompleteCodeAction();
            }
        });
        InputHandler.addAction(ShortcutManager.ACTION_SHOW_JAVADOC, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getJavadocAction();
            }
        });
        InputHandler.addAction(ShortcutManager.ACTION_SHOW_JAVADOC_OVERVIEW, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getJavadocOverviewAction();
            }
        });
        InputHandler.addAction(ShortcutManager.ACTION_JAVA_EDITOR_SETTINGS, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getJavaEditorSettingsAction();
            }
        });
        InputHandler.addAction(ShortcutManager.ACTION_RESCAN_CUSTOM_CODE, new DelegatingEditorAction(JavadocEditor.class) {
            @Override
            protected Action createAction(KeyMapEditor editor) {
                return ((JavadocEditor) editor).getHostEditor().getRescanClassFilesAction();
            }
        });
    }

    private JavaEditorSettingsAction javaEditorSettingsAction;
    private TestCompileAction testCompileAction;
    private CompleteCodeAction completeCodeAction;
    private RescanClassFilesAction rescanClassFilesAction;
    private LineCommentAction lineCommentAction;
    private BlockCommentAction blockCommentAction;
    private JavadocAction javadocAction;
    private JavadocOverviewAction javadocOverviewAction;

    protected AbstractJavaEditor(JavadocEditor editor) {
        super(editor);
        javaEditorSettingsAction = new JavaEditorSettingsAction(editor);
        testCompileAction = new TestCompileAction(editor);
        completeCodeAction = new CompleteCodeAction(editor);
        rescanClassFilesAction = new RescanClassFilesAction(editor);
        lineCommentAction = new LineCommentAction(editor);
        blockCommentAction = new BlockCommentAction(editor);
        javadocAction = new JavadocAction(editor);
        javadocOverviewAction = new JavadocOverviewAction(editor);
    }

    public JavaEditorSettingsAction getJavaEditorSettingsAction() {
        return javaEditorSettingsAction;
    }

    public TestCompileAction getTestCompileAction() {
        return testCompileAction;
    }

    public CompleteCodeAction getCompleteCodeAction() {
        return completeCodeAction;
    }

    public RescanClassFilesAction getRescanClassFilesAction() {
        return rescanClassFilesAction;
    }

    public JavadocAction getJavadocAction() {
        return javadocAction;
    }

    public JavadocOverviewAction getJavadocOverviewAction() {
        return javadocOverviewAction;
    }

    /**
     * Populate the code menu: test compile, code completion and the comment actions
     * @param menuBuilder - menu builder
     */
    public void addPopupMenuItems(MenuBuilder menuBuilder) {
        menuBuilder.addAction(testCompileAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(completeCodeAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(lineCommentAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(blockCommentAction, MenuBuilder.PRIORITY_LOW);
    }

    @Override
    public void populateSettingsMenu(MenuBuilder menuBuilder) {
        super.populateSettingsMenu(menuBuilder);
        // The Java editor settings come first, before the key map.
        menuBuilder.addAction(javaEditorSettingsAction, MenuBuilder.PRIORITY_FIRST);
    }

    @Override
    public void populateEditMenu(MenuBuilder menuBuilder) {
        super.populateEditMenu(menuBuilder);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LAST);
        menuBuilder.addAction(javadocAction, MenuBuilder.PRIORITY_LAST);
    }

    @Override
    public void populateHelpMenu(MenuBuilder menuBuilder) {
        super.populateHelpMenu(menuBuilder);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(javadocAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(javadocOverviewAction, MenuBuilder.PRIORITY_NORMAL);
    }
}
