/*
 * Adds the events view's show-in-view action to each row's menu at top priority, followed by a
 * separator, after the entries the base decorator adds. The constructor sets the view field and
 * only then calls install().
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.components.table.TableDecorator;
import com.zendeno.frontend.probes.events.EventsView;
import com.zendeno.frontend.actions2.ShowInViewAction;

/**
 * Row decoration for the probe event table that adds the show-in-view action.
 */
public class EventListPainter extends TableDecorator {
    private EventsView view;

    public EventListPainter(EventsView view) {
        super(view);
        this.view = view;

        install();
    }

    @Override
    protected void decorateRow(MenuBuilder builder) {
        super.decorateRow(builder);

        // The view may return no action. In that case the row keeps only the inherited entries and
        // no separator is added.
        ShowInViewAction showInViewAction = view.getShowInViewAction();
        if (showInViewAction != null) {
            builder.addAction(showInViewAction, MenuBuilder.PRIORITY_TOP);
            builder.addSeparator(MenuBuilder.PRIORITY_TOP);
        }
    }
}
