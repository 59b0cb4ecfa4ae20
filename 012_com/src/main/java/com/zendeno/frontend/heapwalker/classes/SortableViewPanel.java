/*
 * Adds a sort-mode combo box and a SortController to an object view panel. Picking a combo entry
 * applies that index as a page through the heap walker controller while a progress dialog is
 * shown. The two chronological modes first require allocation time recording in the session's
 * profiling settings; if it is off, the user is asked to enable it and the combo reverts. The
 * ignoreSortEvents flag mutes the combo listener whenever the index is set by code. The combo is
 * enabled only when the current object set holds more than one entry and group combined.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.app.ApplicationUtil;
import com.zendeno.frontend.FrontendUtil;
import com.app.ui.MessageDialogs;
import com.app.ui.ProgressDialog2;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.view.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.state.IndexState;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public abstract class SortableViewPanel<V extends ObjectViewListener>
    extends ObjectViewPanel<V>
    implements SortableView
{

    private JComboBox sortCombo;

    private SortController sorter;

    /**
     * True while code sets the combo's index, so the action listener doesn't start a sort in
     * response.
     */
    private boolean ignoreSortEvents;

    private ProgressDialog2 sortDialog;

    /**
     * Last index the combo ended on; it is restored when a chronological mode is refused.
     */
    private int lastSortIndex = 0;

    protected SortableViewPanel(ViewContainerPanel panel)
    {
        super(panel);
    }

    public void clearCurrentAction(boolean switching)
    {
        // The sorter is reset and the combo set back to index 0 without firing a sort, before the
        // base class clears and reloads.
        sorter.reset();
        resetSortSelection();
        super.clearCurrentAction(switching);
    }

    public int getSortOrder()
    {
        return sorter.currentOrder();
    }

    public void setSortOrder(int pageId)
    {
        sorter.select(pageId);
    }

    public void onSelectionBound(ViewState state)
    {
        // Also stores the current sort order, so the state must be an IndexState as well.
        super.onSelectionBound(state);
        ((IndexState)state).setValue(getSortOrder());
    }

    public void onSelectionChanged(ViewState state)
    {
        // The combo is synced to the controller's stored sort index with the listener muted, so
        // restoring a view doesn't start a sort.
        ignoreSortEvents = true;
        sortCombo.setSelectedIndex(getContainer().getController().getSetState().getSortIndex());
        ignoreSortEvents = false;
        super.onSelectionChanged(state);
    }

    protected void onDeactivate()
    {
        sorter.apply();
    }

    protected void createComponents()
    {
        super.createComponents();
        sorter = new SortController(this, this);
        // Entry order matters: the selected index is passed to applyPage, and indices 4 and 5 are
        // the allocation-time modes checked in the listener.
        sortCombo = new JComboBox(new Object[]{"Unsorted", "Sorted by shallow size   ", "Sorted by deep size   ",
                                               "Sorted by exclusive deep size", "Sorted by allocation time (oldest first)",
                                               "Sorted by allocation time (newest first)"});
    }

    protected void bindDefaultAction()
    {
        super.bindDefaultAction();
        sortCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!ignoreSortEvents)
                {
                    sortCombo.hidePopup();

                    int sortModeIndex = sortCombo.getSelectedIndex();

                    HeapWalkerView controller = getContainer().getController();
                    SessionConfig2 config2 = controller.getContext().getSession();
                    ProfilingSettings cpuConfig = config2.getCpuConfig();

                    // the chronological sort modes need recorded allocation times
                    if ((sortModeIndex == 4 || sortModeIndex == 5) && !cpuConfig.isAllocationTimeEnabled())
                    {

                        int i = FrontendUtil.askOption2(
                            controller.getParentComponent(),
                            "Chronological sorting is only possible if allocation time recording is enabled\n"
                            + "in the profiling settings.\n\n"
                            + "This setting increases profiling overhead.\n\n"
                            + "Do you want to enable this feature for the next profiling run of this session?",
                            MessageDialogs.YES_NO_OPTIONS,
                            2);
                        // Option 0 enables allocation time recording, clears the session label,
                        // refreshes the main windows and synchronizes the config. Either way the
                        // combo reverts to lastSortIndex and no sort starts.
                        if (i == 0)
                        {
                            cpuConfig.setAllocationTimeEnabled(true);
                            config2.setLabel("");
                            AppServices.getInstance().refreshMainWindows();
                            getContainer().getController().getContext().synchronizeConfig();
                        }

                        ignoreSortEvents = true;
                        sortCombo.setSelectedIndex(lastSortIndex);
                        ignoreSortEvents = false;
                        return;
                    }

                    startSorting();
                }
                // Reached both for accepted picks and for changes made by code. lastSortIndex
                // therefore tracks every index the combo ends on, except a refused chronological
                // pick.
                lastSortIndex = sortCombo.getSelectedIndex();
            }
        });
    }

    protected void addButtons(Box box)
    {
        // The combo row goes before the inherited buttons, separated by a 5-pixel strut.
        box.add(new ComboRow(sortCombo, true));
        box.add(Box.createHorizontalStrut(5));
        super.addButtons(box);
    }

    protected void addExtraButtons(Box box)
    {
        super.addExtraButtons(box);
        box.add(sorter);
    }

    public void setActionsEnabled(boolean enable)
    {
        super.setActionsEnabled(enable);
        sorter.setSortingEnabled(enable);
        sorter.apply();
        // The combo needs both enabled actions and a set worth sorting, while the sorter follows
        // the enable flag alone.
        enable = enable && canSort();
        sortCombo.setEnabled(enable);
    }

    public int getSortMode()
    {
        ObjectSetHandle handle = getContainer().getController().getCurrentSet();
        if (handle == null)
        {
            // Without a current object set the mode is 0.
            return 0;
        }

        return handle.getSortMode();
    }

    public String getSortTitle()
    {
        return "instance";
    }

    public void onBeforeSort()
    {

    }

    public void onAfterSort()
    {
    }

    protected void startSorting()
    {
        // The runner given to the progress dialog only queues the work on the event dispatch
        // thread. There the sorter is reset, the selected index is applied as a page, and onShown
        // is called.
        Runnable runner = new Runnable()
        {
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        sorter.reset();
                        getContainer().getController().applyPage(sortCombo.getSelectedIndex());
                        onShown();
                    }
                });
            }
        };
        // The dialog is kept in a field so dismissSortDialog can hide and dispose it later.
        sortDialog = new ProgressDialog2(getContainer().getController().getParentComponent(), "Please wait", false,
                                        "Sorting objects ...", null, ApplicationUtil.isEmbedded(), runner, null);
        sortDialog.setVisible(true);
    }

    protected void dismissSortDialog()
    {
        if (sortDialog != null && sortDialog.isVisible())
        {
            sortDialog.setVisible(false);
            sortDialog.dispose();
        }
    }

    protected boolean canSort()
    {
        ObjectSetHandle handle = getContainer().getController().getCurrentSet();
        // Entries and groups are added together and the total must exceed 1. For example, 1 entry
        // and 1 group gives 2 and allows sorting, while a single entry does not.
        return handle != null && handle.getEntryCount() + handle.getGroupCount() > 1;
    }

    protected void collectSortComponents(List<Component> components)
    {
        components.add(sorter);
        // Adds the container that holds the combo rather than the combo itself.
        components.add(sortCombo.getParent());
    }

    private void resetSortSelection()
    {
        ignoreSortEvents = true;
        sortCombo.setSelectedIndex(0);
        ignoreSortEvents = false;
    }
}
