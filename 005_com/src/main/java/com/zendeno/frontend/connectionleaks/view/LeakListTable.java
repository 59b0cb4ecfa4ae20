/*
 * Selection filter menu for a connections events view. It adds the view's site filter action to
 * the menu at low priority when that action exists.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

public class LeakListTable extends SelectionFilterMenu<ProbeEvent> {

    private AbstractEventsView<?, ? extends AbstractConnectionsView> parentView;

    public LeakListTable(AbstractEventsView<?, ? extends AbstractConnectionsView> connectionsView) {
        this(connectionsView, true);
    }

    /**
     * A subclass can pass false and call initialize itself once its own fields are set; the public
     * constructor always passes true.
     */
    protected LeakListTable(AbstractEventsView<?, ? extends AbstractConnectionsView> parentView, boolean init) {
        super(parentView);

        this.parentView = parentView;

        if (init) {
            initialize();
        }
    }

    @Override
    protected void customizeRenderer(MenuBuilder menuBuilder) {
        super.customizeRenderer(menuBuilder);

        CommonNamedRecordingAction recordingAction = parentView.getSiteFilter();
        // A null action adds nothing to the menu.
        if (recordingAction != null) {
            menuBuilder.addAction(recordingAction, MenuBuilder.PRIORITY_LOW);
        }
    }

}
