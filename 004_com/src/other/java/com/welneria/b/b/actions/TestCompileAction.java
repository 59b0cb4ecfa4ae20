/*
 * Swing action that calls testCompile on the object returned by getGroupSize(). Unlike the other
 * editor actions, it sets a tooltip, a small icon, a large icon stored under the "largeIcon" key,
 * and its own toolbar text, all translated except the icons.
 */
package com.welneria.b.b.actions;

import com.welneria.bundle.IconLoader2;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings("rawtypes")
public class TestCompileAction extends EditorAction<CodeEditor> {
    /**
     * Both icons are loaded once per class and shared by every instance.
     */
    private static final Icon smallIcon = IconLoader2.getIcon("script_test_16.png");
    private static final Icon largeIcon = IconLoader2.getIcon("script_test_24.png");

    public TestCompileAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("test.compile.action"));
        putValue(SHORT_DESCRIPTION, EditorMessages.getString("test.compile.description"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolBarText(EditorMessages.getString("test.compile.toolbar"));
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name, kept apart from the translated label and toolbar text.
        return "Test Compile";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().testCompile();
    }
}
