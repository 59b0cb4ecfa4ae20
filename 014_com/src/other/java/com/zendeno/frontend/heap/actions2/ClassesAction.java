/*
 * Toolbar action that switches to the classes view. It keeps all inherited behaviour, so a click
 * shows the view keyed "classes".
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import javax.swing.Action;
import javax.swing.Icon;

public class ClassesAction extends ViewAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_classes_16.png");

    public ClassesAction(ViewSwitcher view) {
        super(view, "classes");
        putValue(Action.NAME, "Classes");
        putValue(Action.SHORT_DESCRIPTION, "Show all classes comprising the current object set with the number of allocated objects.");
        putValue(Action.SMALL_ICON, ICON);
    }

}
