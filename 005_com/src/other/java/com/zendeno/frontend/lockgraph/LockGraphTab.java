/*
 * Base tab that hosts a lock graph view of type G and feeds it data snapshots from the event bus.
 * The constructor sets the policy from getTabId and registers the tab for getMessageType, so
 * subclasses must answer both before their own fields are set up. buildComponents creates the view
 * before the base setup; refresh, the menu, the toolbar and the layout all read view and rely on
 * that order. Selecting a monitor node drives navigationAction and the result source.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.data.snapshot.DataSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.sections.navigation.NavigationHistoryProvider;
import com.zendeno.frontend.allocation2.NullResultSet;
import com.zendeno.frontend.sections.navigation.ResultSource;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

public abstract class LockGraphTab<G extends BaseLockGraph> extends ViewPanel<FrontendContext>
        implements DataListener, NavigationHistoryProvider {
    protected static final String recordNoticeKey = "recordNotice";
    private G view;
    private ShowInHeapWalkerAction navigationAction = new ShowInHeapWalkerAction(this);
    private LabeledButtonPanel<FrontendContext> recordNoticePanel;

    protected abstract G createView();

    protected abstract ViewType getTabId();

    protected abstract Class<? extends ProfilingData> getMessageType();

    protected abstract ToolbarAction getMessageIcon();

    protected abstract String getNoticeSuffix();

    /**
     * Turns on monitors in the section's availability and returns that same object as the detail
     * column for the super constructor; it is static because it runs before the tab exists.
     */
    private static DetailColumn<FrontendContext> createLayoutConfig(MonitorsSection frame) {
        ViewAvailability availability = (ViewAvailability) frame.getPolicy().getAvailability();
        availability.setMonitorsEnabled(true);
        return availability;
    }

    public LockGraphTab(MonitorsSection section) {
        super(section, createLayoutConfig(section));
        setPolicy(getTabId());
        section.getOwner().getEventBus().addListener(getMessageType(), this);
    }

    public G getView() {
        return view;
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent evt) {
        return view.getNavigationHistory();
    }

    @Override
    public void refresh() {
        super.refresh();
        setDetails(view.getDetailsModel());
    }

    @Override
    public void onShow() {
        super.onShow();
        view.hidePopup();
    }

    @Override
    public void profilingDataAvailable(DataEvent evt) {
        DataSnapshot snapshot = (DataSnapshot) evt.getData();
        view.setDumpContext(snapshot.getDumpContext());
        view.applyData(snapshot);
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        super.populateMenu(builder);
        builder.addAction(navigationAction, MenuBuilder.PRIORITY_HIGH);
        builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getDetailsModel(), MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void populateToolBar(ToolBarBuilder builder) {
        super.populateToolBar(builder);
        builder.addPlainButton(navigationAction, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        getContentPanel().add(view, BorderLayout.CENTER);
        applyBorder();

        addCard(recordNoticePanel, recordNoticeKey);
    }

    /**
     * Clears every cached node and edge of the graph and schedules a fresh layout.
     */
    @Override
    protected void registerView() {
        super.registerView();

        view.resetGraph();
    }

    @Override
    protected void resetCursor() {
        super.resetCursor();

        navigationAction.setEnabled(false);
    }

    public ShowInHeapWalkerAction getNavigationAction() {
        return navigationAction;
    }

    /**
     * The returned source reads the selected monitor on each getStatus call, so it follows later
     * selection changes and yields null when no monitor node has focus.
     */
    @Override
    public ResultSource getResultSource() {
        return new NullResultSet() {
            @Override
            public ProfileEvent getStatus() {
                return view.getSelectedMonitor();
            }
        };
    }

    @Override
    protected void buildComponents() {
        view = createView();
        super.buildComponents();

        recordNoticePanel = new LabeledButtonPanel<>(this, getMessageIcon(), FrontendMessages.getMessage("press.button.prefix"), getNoticeSuffix());
    }

    /**
     * Reads the base class's parent group directly, because getParentGroup here delegates to this
     * method and would otherwise recurse without end.
     */
    public MonitorsSection getHostFrame() {
        return (MonitorsSection) super.getParentGroup();
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        return getHostFrame();
    }
}
