/*
 * Builds and owns the Java-specific editor actions of one CodeEditor2 and places them in its
 * toolbar, help and edit menus. A static block registers global input-handler actions under
 * EditorKeymap names when the class loads. Each of those resolves the target editor and returns
 * that editor's own action instance, so keymap entries reach the same objects the menus use. The
 * constructor creates one instance of each action for the given editor, and the populate methods
 * add them to builders at fixed priorities or groups.
 */
package com.zaldevex.editor;

import com.beldarex.actions.CompleteCodeAction;
import com.app.editor.code.actions.CustomCodeAction;
import com.app.editor.code.actions.HelpAction;
import com.app.editor.code.actions.JavadocAction;
import com.app.editor.code.actions.KeyMapAction;
import com.app.editor.code.actions.SettingsAction;
import com.beldarex.actions.TestCompileAction;
import com.example.editor.keymap.EditorKeymap;
import com.beldarex.ui.EditorActions;
import com.beldarex.ui.actions.EditorTargetAction;
import com.jidesoft.editor.action.InputHandler;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import javax.swing.Action;

public abstract class JavaEditorActions extends EditorActions {

    static {
        // Five names are registered here: test compile, complete code, Javadoc, Javadoc overview
        // and editor settings. Key Map, Help and the rescan name get no input-handler action in
        // this block.
        InputHandler.addAction(EditorKeymap.TEST_COMPILE_ACTION,
                new EditorTargetAction<CodeEditor2>(CodeEditor2.class) {
                    @Override
                    protected Action createAction(CodeEditor2 target) {
                        return target.getActions().getTestCompileAction();
                    }
                }
        );
        InputHandler.addAction(EditorKeymap.COMPLETE_CODE_ACTION,
                new EditorTargetAction<CodeEditor2>(CodeEditor2.class) {
                    @Override
                    protected Action createAction(CodeEditor2 target) {
                        return target.getActions().getCompleteCodeAction();
                    }
                }
        );
        InputHandler.addAction(EditorKeymap.SHOW_JAVADOC_ACTION,
                new EditorTargetAction<CodeEditor2>(CodeEditor2.class) {
                    @Override
                    protected Action createAction(CodeEditor2 target) {
                        return target.getActions().getJavadocAction2();
                    }
                }
        );
        // The overview name resolves to the same JavadocAction that Show Javadoc uses.
        InputHandler.addAction(EditorKeymap.SHOW_JAVADOC_OVERVIEW_ACTION,
                new EditorTargetAction<CodeEditor2>(CodeEditor2.class) {
                    @Override
                    protected Action createAction(CodeEditor2 target) {
                        return target.getActions().getJavadocAction2();
                    }
                }
        );
        InputHandler.addAction(EditorKeymap.JAVA_EDITOR_SETTINGS_ACTION,
                new EditorTargetAction<CodeEditor2>(CodeEditor2.class) {
                    @Override
                    protected Action createAction(CodeEditor2 target) {
                        return target.getActions().getSettingsAction();
                    }
                }
        );


    }

    /**
     * Each field is set once in the constructor and bound to that editor, so the getters always
     * return the same instance for the lookups above.
     */
    private SettingsAction settingsAction;
    private CompleteCodeAction completeCodeAction;
    private KeyMapAction keyMapAction2;
    private HelpAction helpAction2;
    private TestCompileAction testCompileAction;
    private JavadocAction javadocAction2;
    private CustomCodeAction customCodeAction;

    protected JavaEditorActions(CodeEditor2 editor) {
        super(editor);
        this.settingsAction = new SettingsAction(editor);
        this.testCompileAction = new TestCompileAction(editor);
        this.completeCodeAction = new CompleteCodeAction(editor);
        this.keyMapAction2 = new KeyMapAction(editor);
        this.helpAction2 = new HelpAction(editor);
        this.javadocAction2 = new JavadocAction(editor);
        this.customCodeAction = new CustomCodeAction(editor);
    }

    public SettingsAction getSettingsAction() {
        return settingsAction;
    }

    public CompleteCodeAction getCompleteCodeAction() {
        return completeCodeAction;
    }

    public KeyMapAction getKeyMapAction2() {
        return keyMapAction2;
    }

    public HelpAction getHelpAction2() {
        return helpAction2;
    }

    public TestCompileAction getTestCompileAction() {
        return testCompileAction;
    }

    public JavadocAction getJavadocAction2() {
        return javadocAction2;
    }

    public CustomCodeAction getCustomCodeAction() {
        return customCodeAction;
    }

    @Override
    public void populateToolBarMenu(MenuBuilder builder) {
        super.populateToolBarMenu(builder);

        builder.add(settingsAction, MenuBuilder.PRIORITY_HIGH);
    }

    /**
     * Not an override, so it runs only when its caller invokes it. Test compile, a separator and
     * completion share priority PRIORITY_LOW + 40, while key map and help follow a separator in
     * the help group.
     */
    public void registerSecondaryActions(MenuBuilder builder) {

        builder.add(testCompileAction, MenuBuilder.PRIORITY_LOW + 40);
        builder.addSeparator(MenuBuilder.PRIORITY_LOW + 40);
        builder.add(completeCodeAction, MenuBuilder.PRIORITY_LOW + 40);

        builder.addSeparator(MenuBuilder.GROUP_HELP);

        builder.add(keyMapAction2, MenuBuilder.GROUP_HELP);
        builder.add(helpAction2, MenuBuilder.GROUP_HELP);
    }

    /**
     * Adds the Javadoc and custom code actions after the inherited help items, behind a separator.
     */
    @Override
    public void populateHelpMenu(MenuBuilder builder) {
        super.populateHelpMenu(builder);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW + 40);

        builder.add(javadocAction2, MenuBuilder.PRIORITY_LOW + 40);
        builder.add(customCodeAction, MenuBuilder.PRIORITY_LOW + 40);
    }

    /**
     * The same Javadoc action object used in the help menu goes here too, so both menu items share
     * its enabled state and properties.
     */
    @Override
    public void populateEditMenu(MenuBuilder builder) {
        super.populateEditMenu(builder);

        builder.addSeparator(MenuBuilder.GROUP_HELP);

        builder.add(javadocAction2, MenuBuilder.GROUP_HELP);

    }


}
