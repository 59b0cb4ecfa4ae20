/*
 * A toolbar action labelled Copy that asks the owning text panel's text component to copy to the
 * clipboard; its name, tooltip and a shared static icon are set once in the constructor.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.text.TextPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class CopyAction extends ToolbarAction {

    private static final Icon icon = IconLoader.getIcon("copy_16.png");
    private TextPanel owner;

    public CopyAction(TextPanel owner) {
        this.owner = owner;
        this.putValue(Action.NAME, "Copy");
        this.putValue(Action.SHORT_DESCRIPTION, "Copy selected text");
        this.putValue(Action.SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent event) {
        owner.getTextComponent().clipboardCopy();
    }

}
