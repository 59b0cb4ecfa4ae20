/*
 * Table configuration for the events view that adds the view's analysis toggle action to the table
 * menu. The protected constructor can skip init so a subclass can finish its own setup first.
 */
package com.zendeno.frontend.events.views;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.common.gui.table.filter.TableConfig;
import com.zendeno.frontend.views.shared.actions.AbstractTraceToggleAction;

public class EventTableConfig extends TableConfig<ProbeEvent> {

    private AbstractEventsView<?, ? extends ConsolidationPanel> view;

    public EventTableConfig(AbstractEventsView<?, ? extends ConsolidationPanel> view) {
        this(view, true);
    }

    protected EventTableConfig(AbstractEventsView<?, ? extends ConsolidationPanel> view, boolean initialize) {
        super(view);
        this.view = view;
        if (initialize) {
            init();
        }
    }

    @Override
    protected void fillMenu(MenuBuilder menuBuilder) {
        super.fillMenu(menuBuilder);
        AbstractTraceToggleAction analysisAction = view.getAnalysisPanel();
        // The action can still be null if the menu is filled before the view's createActions has
        // run.
        if (analysisAction != null) {
            menuBuilder.add(analysisAction, MenuBuilder.PRIORITY_NORMAL + 50);
        }
    }

}
