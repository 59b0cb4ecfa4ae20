/*
 * Toolbar action for the classes view with its name, description and icon; it keeps ViewAction's
 * page choice, so its command is always classes.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.Action;
import javax.swing.Icon;

public class ClassesViewAction extends ViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_classes_16.png");
    
    public ClassesViewAction(ProfileView panel)
    {
        super(panel, "classes");
        setActionName(HeapWalkerMessages.getString("classes.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("classes.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }

}
