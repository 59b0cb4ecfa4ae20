/*
 * Editor toolbar action for changing the script's classpath. The constructor sets its tooltip, its
 * small and large icons and its toolbar label from the frontend resources. Triggering it calls
 * modifyClasspath on the owner of its script text pane. The icons are loaded once into static
 * fields and shared by every instance.
 */
package com.zendeno.frontend.script.action;

import com.welneria.codeeditor.action.base.EditorAction;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.script.ScriptKeymap;
import com.zendeno.frontend.script.ScriptTextPane;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * This action allows the user to modify the classpath of the script
 */
public class ModifyClasspathAction extends EditorAction<ScriptTextPane> {
    private static final Icon smallIcon = Resources.getIcon("classpath_16.png");
    private static final Icon largeIcon = Resources.getIcon("classpath_24.png");

    public ModifyClasspathAction(ScriptTextPane textPane) {
        super(textPane);

        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("modify.classpath.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolBarText(FrontendMessages.getMessage("modify.classpath.toolbar"));
    }

    @Override
    protected String getActionId() {
        return ScriptKeymap.MODIFY_CLASSPATH_ACTION;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTextPane().getOwner().modifyClasspath();
    }
}
