/*
 * Action for the testCompile key of KeymapManager. It carries a tooltip, a toolbar label, and
 * small and large icons, and when triggered it only calls the editor's resetAnalysis.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CompileTestAction extends EditorAction<BaseCodeEditor> {
    /**
     * Both icons are loaded once per class and shared by every instance.
     */
    private static final Icon compileIcon16 = EditorIcons.loadIcon("script_test_16.png");
    private static final Icon compileIcon24 = EditorIcons.loadIcon("script_test_24.png");

    public CompileTestAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SHORT_DESCRIPTION, EditorMessages.getString("test.compile.description"));
        putValue(SMALL_ICON, compileIcon16);
        // Stored under the plain string key largeIcon, so only code reading that exact key finds
        // it.
        putValue("largeIcon", compileIcon24);
        setLabel(EditorMessages.getString("test.compile.toolbar"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.testCompile;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BaseCodeEditor editor = getEditor();
        editor.resetAnalysis();
    }
}
