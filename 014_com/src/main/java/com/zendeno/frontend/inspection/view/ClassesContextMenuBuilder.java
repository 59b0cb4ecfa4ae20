/*
 * Builds the context menu of the classes panel. It keeps the base menu items and adds two groups.
 * The first holds three object-set actions taken from the owning ClassesView. The second holds the
 * show-source and show-bytecode actions taken from the panel. Each group ends with its own
 * separator.
 */
package com.zendeno.frontend.inspection.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;

public class ClassesContextMenuBuilder extends ContextMenuBuilder {
    private ClassesView.ClassesPanel owner;

    public ClassesContextMenuBuilder(ClassesView.ClassesPanel owner) {
        super(owner);
        this.owner = owner;
        initMenu();
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);

        ClassesView view = owner.getView();
        // All three object-set actions and their separator share priority PRIORITY_NORMAL + 50,
        // which keeps the separator with this group.
        menu.add(view.getNewObjectSetAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(view.getUseRetainedObjectsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(view.getUseSelectedClassesAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);

        ShowSourceAction sourceAction = owner.getShowSourceAction();
        ShowBytecodeAction bytecodeAction = owner.getShowBytecodeAction();

        // The source and bytecode actions and their separator use PRIORITY_HIGH + 60, a different
        // priority from the object-set group above.
        menu.add(sourceAction, MenuBuilder.PRIORITY_HIGH + 60);
        menu.add(bytecodeAction, MenuBuilder.PRIORITY_HIGH + 60);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH + 60);
    }
}
