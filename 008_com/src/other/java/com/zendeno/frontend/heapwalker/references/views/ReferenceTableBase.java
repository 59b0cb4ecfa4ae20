/*
 * Table view tied to its owning reference view. Its toolbar layout adds the owner's left and right
 * components, followed by a separator.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.common.table.TableViewBase;

public class ReferenceTableBase<V extends ReferenceViewBase> extends TableViewBase
{
    private V owner;

    public ReferenceTableBase(V owner)
    {
        super(owner);
        this.owner = owner;
        // init runs only after owner is assigned, because buildLayout reads owner.
        init();
    }

    protected V getOwner()
    {
        return owner;
    }

    @Override
    protected void buildLayout(MenuBuilder builder)
    {
        super.buildLayout(builder);
        builder.add(owner.getLeftComponent(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(owner.getRightComponent(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
