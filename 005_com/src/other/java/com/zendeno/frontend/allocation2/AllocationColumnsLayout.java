/*
 * Column layout for allocation views. After the base entries, it adds the owner's heap walker,
 * call tree, source, bytecode, expand and collapse actions to the context menu, separated by
 * spacers. The owner must be an AllocationBaseView, because configureMenu casts it to that type.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.common.view.grid.ColumnLayoutBase;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;

public class AllocationColumnsLayout extends ColumnLayoutBase {

    public AllocationColumnsLayout(AllocationBaseView owner) {
        this(owner, true);
    }

    protected AllocationColumnsLayout(AllocationBaseView owner, boolean populate) {
        super(owner);
        // When populate is false, install is not called here and is left to the caller or a
        // subclass.
        if (populate) {
            install();
        }
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);

        AllocationBaseView view = (AllocationBaseView) getOwner();

        ShowSourceAction showSource = view.getShowSourceAction();
        ShowBytecodeAction showBytecode = view.getShowBytecodeAction();
        menuBuilder.addAction(view.getHeapWalkerAction(), MenuBuilder.PRIORITY_LOW);
        // The +10 separates the call tree action from the heap walker action and orders the two
        // within the low priority band.
        menuBuilder.addAction(view.getCallTreeAction(), MenuBuilder.PRIORITY_LOW + 10);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(showSource, MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(showBytecode, MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(view.getExpandAction(), MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(view.getCollapseAction(), MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }
}
