/*
 * A toolbar action labelled Find text that calls find on the owning text panel's text component;
 * the static icon is loaded once and shared by all instances.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.text.TextPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FindAction extends ToolbarAction {

    private static final Icon icon = IconLoader.getIcon("find_16.png");
    private TextPanel owner;

    public FindAction(TextPanel owner) {
        this.owner = owner;
        this.putValue(Action.NAME, "Find text");
        this.putValue(Action.SHORT_DESCRIPTION, "Find text");
        this.putValue(Action.SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent event) {
        owner.getTextComponent().find();
    }

}
