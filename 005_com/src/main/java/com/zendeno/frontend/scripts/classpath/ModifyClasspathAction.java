/*
 * Toolbar and menu action for a script editor tab that passes the classpath edit to the tab's
 * script panel. Its text, tooltip and toolbar label come from the frontend message bundle.
 */
package com.zendeno.frontend.scripts.classpath;

import com.welneria.editor.action2.EditorAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.ScriptEditorPane;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ModifyClasspathAction extends EditorAction<ScriptEditorPane> {
    /**
     * Both icons are loaded once per class and shared by every instance. The large one is stored
     * under the plain "largeIcon" key, not a standard Action key.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("classpath_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("classpath_24.png");

    public ModifyClasspathAction(ScriptEditorPane tabPanel) {
        super(tabPanel);

        setActionText(FrontendMessages.getMessage("modify.classpath.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("modify.classpath.description"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("modify.classpath.toolbar"));
    }

    @Override
    protected String getActionName() {
        return "Modify Classpath";
    }

    public void actionPerformed(ActionEvent e) {
        getTabPanel().getScriptPanel().modifyClasspath();
    }
}
