/*
 * Context menu for probe event tables that adds the owner's content-view action at high priority.
 * The public constructor always creates the default columns, while subclasses can pass false to
 * skip them.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.ui.framework.table.base.TableContextMenu;
import com.zendeno.frontend.views.base.actions.ViewAction;

public class ProbeListBase extends TableContextMenu<ProbeEvent> {

    private ProbeEventsView<?, ? extends ProbeFilter> owner;

    public ProbeListBase(ProbeEventsView<?, ? extends ProbeFilter> owner) {
        this(owner, true);
    }

    protected ProbeListBase(
        ProbeEventsView<?, ? extends ProbeFilter> owner,
        boolean createDefaultColumns)
    {
        super(owner);
        this.owner = owner;

        // Passing false leaves column setup to the subclass.
        if (createDefaultColumns) {
            createDefaultColumns();
        }
    }

    @Override
    protected void configureRenderer(MenuBuilder builder) {
        super.configureRenderer(builder);
        ViewAction action = owner.getContentView();
        // With no content-view action the menu keeps only the base entries.
        if (action != null) {
            builder.addAction(action, MenuBuilder.PRIORITY_HIGH);
        }
    }
}
