/*
 * Hot spots panel that asks the running session for filtered call tree data and loads the matching
 * reply. refreshData builds a FilteredCallTreeCommand from the CPU view's recording control, its
 * thread selection and the filtered-classes box, sends it and keeps the request id. The
 * constructor registers the view for CpuHotspotsData, so onResponse receives those replies and
 * queues a CallTreeRefreshTask. refreshCallTree then loads the tree only when the reply's event id
 * matches the latest request. A change in the box triggers a refresh of the CPU views.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.QueryHolder;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.core.comm.command.FilteredCallTreeCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.viewsettings.AbstractNodeSettings;
import com.zendeno.frontend.viewsettings.HotSpotSettings2;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.tree.FilteredClassesComboBox;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.calltree2.NodeComparator;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.hotspot.HotSpotTree;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.session.view.Metric;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HotSpotsView extends HotSpotTree implements QueryHolder, ChangeListener2 {
    private static final String VIEW_ID = "zendeno.views.cpu.hotspots";

    /**
     * Created in createCards, so any member that uses it depends on that step having run.
     */
    private FilteredClassesComboBox filterField;

    /**
     * Id of the latest request, reset to -1 on clear. A reply with any other event id is dropped.
     */
    private int requestId = -1;
    /**
     * Expand flag of the latest request, passed on when its reply is loaded.
     */
    private boolean expanded = false;

    public HotSpotsView(CpuView treeView) {
        super(treeView);
        setPanelName("Hot Spots");
        ((FrontendFrame) getSession()).getSessionControl().addMessageHandler(CpuHotspotsData.class, this);
    }

    @Override
    public String getPanelTitle() {
        return VIEW_ID;
    }

    @Override
    public boolean isViewEnabled(String id) {
        return super.isViewEnabled(id) && ((FrontendFrame) getSession()).getSessionControl().isRunning();
    }

    @Override
    protected boolean isThreadsView(String id) {
        return super.isThreadsView(id) || id.equals("cpu");
    }

    @Override
    protected RecordingControl getTreeSource() {
        return getTreeView().getRecordingControl();
    }

    /**
     * Selects the box entry named by the filteredclasses property and returns the result of
     * selectByName. A missing property passes null.
     */
    @Override
    protected boolean checkProperties(Properties properties) {
        String filteredClasses = properties.getProperty("filteredclasses", null);
        return filterField.selectByName(filteredClasses);
    }

    @Override
    public Metric scrollToSelection() {
        return ((FrontendFrame) getSession()).getSession2().getHotspotsView();
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return getTreeView().getSessionState();
    }

    @Override
    protected void reloadData(boolean restoreState, boolean forDisplay) {
        // Ignores both flags and has the CPU view refresh its views with both flags false.
        getTreeView().refreshViews(false, false);
    }

    @Override
    protected AbstractRecordAction getRecordAction() {
        return getTreeView().getToolbar();
    }

    @Override
    public void onClear() {
        super.onClear();
        // Forgets the pending request, so a reply to it is dropped.
        requestId = -1;
    }

    @Override
    public void onSessionStop() {
        super.onSessionStop();
        filterField.setEnabled(false);
    }

    @Override
    public void onSessionStart() {
        super.onSessionStart();
        filterField.setEnabled(true);
    }

    @Override
    public void onSnapshotUnload() {
        super.onSnapshotUnload();
        filterField.setEnabled(false);
    }

    @Override
    public synchronized void onResponse(ResponseEvent e) {
        ProfilingData response = e.getResponse();
        if (!((FrontendFrame) getSession()).getSessionControl().isRunning()) return;
        if (response instanceof CpuHotspotsData) FrontendUtil.invokeSafely(new CallTreeRefreshTask(this, response));
        else super.onResponse(e);
    }

    @Override
    public synchronized void refreshData(boolean expand) {
        if (isSearchRunning() || !((FrontendFrame) getSession()).getSessionControl().isRunning()) return;

        CpuView cpuView = getTreeView();

        RecordingControl recordingControl = cpuView.getRecordingControl();
        ThreadSelection threadSelection = cpuView.getSessionState();
        CallingClassFilterMode callingClassFilterMode = filterField.getHandling();

        FilteredCallTreeCommand command = new FilteredCallTreeCommand(true, recordingControl.getGroupingType(), threadSelection.getThreadIds(),
                expand ? null : getSelectedData(), recordingControl.getThreadState(), callingClassFilterMode, true, false);

        requestId = ((FrontendFrame) getSession()).getSessionControl().sendCommand(command);
        this.expanded = expand;
    }

    void refreshCallTree(CpuHotspotsData response) {
        // Discards a reply that a newer request has overtaken. The thread selection is applied
        // before the tree loads with the saved expand flag, and the sort state is updated after.
        if (response.getEventId() != this.requestId) return;

        applyThreadSelection(getTreeView().getSessionState());
        loadSnapshot(response.getRootNode(), response.getTotalTime(), expanded);

        updateSortState();
    }

    @Override
    public void populateToolbar(JComponent component) {
        component.add(new JLabel("Filtered classes: "));
        component.add(filterField);
    }

    @Override
    protected AbstractNodeSettings createTimeView() {
        return new HotSpotSettings2(((FrontendFrame) getSession()));
    }

    @Override
    protected QueryHolder createFilterSetting() {
        return this;
    }

    @Override
    protected void createCards() {
        // The field must exist before super.createComponents builds the toolbar that adds it.
        filterField = (FilteredClassesComboBox)SwingUtils.setMacPopDown(new FilteredClassesComboBox());
        super.createCards();
    }

    @Override
    protected void onInit() {
        super.onInit();
        updateSortState();
    }

    @Override
    protected void addFormatOption(List toolBarItems) {
        super.addFormatOption(toolBarItems);
        toolBarItems.add(FilteredClassesComboBox.FILTER_OPTION);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // After this point each action of the box runs RefreshActionListener.
        filterField.addActionListener(new RefreshActionListener(this));
    }

    @Override
    protected NodeComparator createNodeComparator() {
        return new NodeComparator(this);
    }

    @Override
    public String getTitle() {
        return "Hot Spots";
    }

    @Override
    public String getDefaultFileName() {
        return "HotSpots";
    }

    @Override
    protected void addHtmlItems(List list) {
        super.addHtmlItems(list);
        // Records the box's current entry in the HTML export, so the box must have a selected
        // item.
        list.add(new SelectableItem("Filtered classes", filterField.getSelectedItem().toString()));
    }

    final CpuView getTreeView() {
        // The parent container must be a CpuView, and several members reach the recording control,
        // thread selection and toolbar through it.
        return (CpuView)getParentContainer();
    }

    @Override
    protected void populateMenu(MenuBuilder menuBuilder) {
        super.populateMenu(menuBuilder);
        // The CPU view's toolbar object is also the record action: it is a toggle here, a button
        // in configureToolbar, and the value getRecordAction returns.
        menuBuilder.addToggleAction(getTreeView().getToolbar(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder buttonBarBuilder) {
        super.configureToolbar(buttonBarBuilder);
        buttonBarBuilder.addAction(getTreeView().getToolbar(), ButtonBarBuilder.PRIORITY_HIGH);
        buttonBarBuilder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    public Metric getSnapshotStore() {
        return scrollToSelection();
    }
}
