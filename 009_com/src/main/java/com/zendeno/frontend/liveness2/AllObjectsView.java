/*
 * Shows the all-objects view as a set of cards: a start card with the take-dump action, a wait
 * card with a progress notice, and an "enabled" content card. The content card holds the dump list
 * on the left and the class list on the right. Picking dumps in the list calls onSelectionChanged,
 * which loads the newest picked dump into the class list and compares it with the oldest one.
 * Snapshot sessions read their dumps from the SessionState given to setDumpSource, and requestDump
 * writes the current list back into a SessionState. The take-dump action is enabled only for live,
 * non-snapshot sessions.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.allocation2.Messages2;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.menu.MenuDefinition;
import com.welneria.framework.gui.menu.StatusBarDefinition;
import com.welneria.framework.gui.model.ModelHolder;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.session.SessionState;
import com.zendeno.core.source.commands.AllObjectsCommand;
import com.zendeno.core.source.commands.CallTreeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.statistics.ProbeNoticePanel;
import com.zendeno.frontend.ui.settings.AbstractSettingsView;
import com.zendeno.frontend.sections.AllocationView;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.toplevel.common.DumpListPanel;
import com.zendeno.frontend.actions2.TakeAllObjectsDumpAction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllObjectsView extends ViewPanel<FrontendFrame> implements ExportableView.ViewHolder<FrontendFrame>, DumpListPanel.DumpListHost<AllObjectsCommand.Dump>, ViewListener
{
    /**
     * Card key for the panel that offers the take-dump action; findRootView and reload both check
     * or show it.
     */
    private static final String DUMP_START = "dumpStart";
    /**
     * Card key for the progress panel shown while the first dump is being taken.
     */
    private static final String WAIT = "wait";

    private TakeAllObjectsDumpAction allObjectsAction;
    private AllObjectsHistogramView histogramPanel;
    private ClassListView objectsView;
    /**
     * Only onShow reads this, and only in snapshot sessions; while it is null the list is not
     * reloaded there.
     */
    private SessionState dumpSource;
    private ProbeNoticePanel<FrontendFrame> dumpProgressPanel;

    public AllObjectsView(AllocationView v, boolean stopLiveness)
    {
        super(v);
        initialize("", stopLiveness);
    }

    /**
     * Returns the container cast to AllocationView, so the view must sit inside an AllocationView
     * or the cast fails.
     */
    public AllocationView createColorFilter()
    {
        return (AllocationView) super.getContainer();
    }

    @Override
    public ExportableView<FrontendFrame> getExportableView()
    {
        return objectsView;
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        allObjectsAction = new TakeAllObjectsDumpAction(this);
    }

    @Override
    protected void createViews()
    {
        histogramPanel = new AllObjectsHistogramView(this);
        // JFR snapshots get the JFR variant of the class list; all other sessions use the plain
        // ClassListView.
        objectsView = createColorFilter().isJfrSnapshot() ? new JfrLiveObjectsView(this) : new ClassListView(this);
        dumpProgressPanel = new ProbeNoticePanel<>(this, Messages2.getMessage("creating.all.objects.dump"));
        super.createViews();
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();
        // The "*" is passed as the message argument of the start card's text.
        addCard(new CalculatePanel(this, allObjectsAction, Messages2.getMessage("press.record.all.objects.label", "*")), DUMP_START);
        addCard(dumpProgressPanel, WAIT);
        JPanel topPanel = getContentPanel();
        // Two columns, where only the second grows, and two rows, where only the second grows. The
        // toolbar sits top-left and the dump list below it.
        topPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[][grow]"));
        topPanel.add(histogramPanel.createToolbar());
        // The class list spans both rows, so it fills the whole right column next to the toolbar
        // and the list.
        topPanel.add(objectsView, "spany 2, grow");
        topPanel.add(histogramPanel, "newline, grow");
        applyBorder();
    }

    public void setDumpSource(SessionState source)
    {
        dumpSource = source;
    }

    @Override
    public void attachListener()
    {
        super.attachListener();
        // Starts each attachment with an empty dump list.
        histogramPanel.setItems(Collections.<AllObjectsCommand.Dump>emptyList());
    }

    @Override
    public void onShow()
    {
        super.onShow();
        objectsView.clearContents();
        // Snapshot sessions cannot take new dumps, so they show the stored dumps. The "enabled"
        // card is used when there are dumps and the start card when there are none.
        if (((FrontendFrame) getMainFrame()).getSession().isSnapshot())
        {
            if (dumpSource != null)
            {
                List<AllObjectsCommand.Dump> list = dumpSource.getAllObjectsDumps();
                // A null list from the session state is handled the same as an empty one.
                if (list == null) list = Collections.emptyList();

                if (!list.isEmpty())
                    showCard("enabled");
                else
                    showCard(DUMP_START);
                histogramPanel.setItems(list);
            }
            // Runs for every snapshot, even when dumpSource is null, so the list is always left
            // out of dump mode.
            stopRecording();
        }
        else
            showCard(DUMP_START);
        updateActionState();
    }

    @Override
    public void activate()
    {
        super.activate();
        updateActionState();
    }

    @Override
    public void resetCursor()
    {
        super.resetCursor();
        allObjectsAction.setEnabled(false);
    }

    private void updateActionState()
    {
        allObjectsAction.setEnabled(!((FrontendFrame) getMainFrame()).getSession().isSnapshot());
    }

    /**
     * Starts a dump. On the first dump the start card gives way to the wait card; after that the
     * list shows its own progress instead.
     */
    public void findRootView()
    {
        if (getCurrentCard().equals(DUMP_START))
            showCard(WAIT);
        else
            histogramPanel.startProgress();
        histogramPanel.startDump(true);
    }

    public void stopRecording()
    {
        histogramPanel.startDump(false);
    }

    public void requestDump(SessionState state)
    {
        // Writes the list back to the given state; onShow later reads it again through
        // getAllObjectsDumps.
        state.setAllObjectsDumps(histogramPanel.getItems());
    }

    @Override
    public void onSelectionChanged(AllObjectsCommand.Dump dump)
    {
        List<AllObjectsCommand.Dump> selectedItems = histogramPanel.getSelectedItems();

        // the newest selected dump is compared against the oldest one if they differ
        List<ClassInfo> left = selectedItems.stream().min(Comparator.comparingLong(AllObjectsCommand.Dump::getTimestamp)).map(AllObjectsCommand.Dump::getClasses).orElse(null);
        List<ClassInfo> right = selectedItems.stream().max(Comparator.comparingLong(AllObjectsCommand.Dump::getTimestamp)).map(AllObjectsCommand.Dump::getClasses).orElse(Collections.emptyList());

        // The check compares references, not contents. When left is the same list object as right,
        // null is passed, which means there is nothing to compare with.
        objectsView.setObjects(right, left != right ? left : null);
        objectsView.updateView();
    }

    @Override
    public ViewPanel<FrontendFrame> getFrontend()
    {
        return this;
    }

    @Override
    public ButtonSpec getDumpPanel()
    {
        return allObjectsAction;
    }

    @Override
    public void reload()
    {
        showCard(DUMP_START);
    }

    @Override
    public void dataReceived()
    {
        DumpListPanel.DumpListHost.super.dataReceived();
        // Turns the take-dump action back on once the inherited data-received handling has
        // finished.
        allObjectsAction.reenableAfterDump();
    }

    @Override
    public boolean accepts(CallTreeEvent.Kind kind)
    {
        return !kind.isExcluded();
    }

    @Override
    protected boolean isUndockable()
    {
        // The view counts as undockable only while it is active and has at least one dump. In that
        // case the three menu getters below return the class list's menus.
        return isActive() && histogramPanel.getItemCount() > 0;
    }

    public void refreshObjects()
    {
        objectsView.refreshTable2();
    }

    @Override
    public void updateView()
    {
        super.updateView();
        setStatus(objectsView.getStatus());
    }

    @Override
    public ModelHolder<? extends AbstractSettingsView<FrontendFrame>> getModelHolder()
    {
        return objectsView.getModelHolder();
    }

    @Override
    public MenuDefinition getPrimaryMenu()
    {
        return isUndockable() ? objectsView.getPrimaryMenu() : super.getPrimaryMenu();
    }


    @Override
    public MenuDefinition getSecondaryMenu()
    {
        return isUndockable() ? objectsView.getSecondaryMenu() : super.getSecondaryMenu();
    }


    @Override
    public StatusBarDefinition getStatusMenu()
    {
        return isUndockable() ? objectsView.getStatusMenu() : super.getStatusMenu();
    }

    @Override
    public void showCard(String s)
    {
        super.showCard(s);
        // The view is refreshed only while it is showing, so switching cards on a hidden view does
        // not update the status.
        if (isShowing()) updateView();
    }

    @Override
    public ViewContext getContainer()
    {
        return createColorFilter();
    }
}
