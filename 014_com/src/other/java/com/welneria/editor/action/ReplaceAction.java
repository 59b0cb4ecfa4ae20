/*
 * Editor action labelled Replace for finding and replacing text, with its own small and large
 * icons and toolbar text, that calls replace on the object from getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.bundles.EditorIcons;
import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

@SuppressWarnings("serial")
public class ReplaceAction extends BaseEditorAction<TextEditor> {
    /**
     * Both icons load once, when the class initialises, and every instance shares them.
     */
    private static final Icon smallIcon = EditorIcons.loadIcon("replace_16.png");
    private static final Icon largeIcon = EditorIcons.loadIcon("replace_24.png");

    public ReplaceAction(TextEditor textEditor) {
        super(textEditor);
        
        putValue(Action.NAME, "Replace");
        putValue(Action.SHORT_DESCRIPTION, "Find and replace text");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", "Replace");
    }

    @Override
    protected String getShortcutName() {
        return "Replace";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getButtonSize().replace();
    }

}
