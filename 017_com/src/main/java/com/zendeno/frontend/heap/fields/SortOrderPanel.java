/*
 * Owns the sort-order combo box and the instance navigator and applies a new sort to the dump
 * context. When the user picks an order, the navigator returns to the first instance, the order is
 * stored in the dump context and the dump view re-activates. A chronological choice made while
 * allocation-time recording is off is refused, after the user is offered the chance to turn that
 * setting on. Code that changes the selection sets the updating flag, so the combo listener only
 * records the new order. The navigator is created with this panel, from which it reads the
 * instance count and dump view.
 */
package com.zendeno.frontend.heap.fields;

import com.common.gui.swing.MessageType;
import com.zendeno.core.heap.SortOrder;
import com.zendeno.core.comm.settings.ProfilingSettings;
import com.zendeno.core.comm.payload.HeapInfoReply;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.config.ProfileView;
import com.zendeno.frontend.heap.DumpContext;
import com.zendeno.frontend.selection.panels.SelectionPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;

public class SortOrderPanel {
    private JComboBox sortCombo;
    private InstanceNavigator navigator;
    /**
     * True while code changes the combo selection, so the listener skips applying the sort.
     */
    private boolean updating;
    /**
     * Last accepted sort order; a refused chronological choice restores the combo to this value.
     */
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private SelectionPanel dumpView;
    private NavigationListener listener;

    public SortOrderPanel(SelectionPanel dumpView, NavigationListener listener)
    {
        this.dumpView = dumpView;
        this.listener = listener;
        createComponents();
        addListeners();
    }

    public SelectionPanel getDumpView()
    {
        return dumpView;
    }

    private void createComponents()
    {
        navigator = new InstanceNavigator(this, listener);
        sortCombo = new JComboBox(SortOrder.values());
        sortCombo.setRenderer(new DefaultListCellRenderer());
    }

    private void addListeners()
    {
        sortCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!updating) {
                    sortCombo.hidePopup();
                    SortOrder selectedSort = (SortOrder) sortCombo.getSelectedItem();
                    DumpContext dumpContext = getDumpContext();
                    ProfileView profile = dumpContext.getSession().getProfileView();
                    ProfilingSettings settings = profile.getProfilingSettings();
                    // When the dialog returns 0, recording is turned on, the profile is marked
                    // modified and then re-applied. Either way the combo reverts and sortOrder
                    // stays unchanged, because the change does not affect the current heap dump.
                    if (selectedSort.isChronological() && !settings.isRecordAllocationTimes()) {
                        if (0 == FrontendApplication.showConfirmDialog(dumpContext.getParentComponent(),
                                "Chronological sorting is only possible if allocation time recording is enabled\n" +
                                "in the profiling settings.\n\n" +
                                "This setting increases profiling overhead.\n\n" +
                                "Do you want to enable this feature for this session?\n\n" +
                                "Note: This change will not have any effect on the current heap dump.",
                                MessageType.QUESTION, 2)) {
                            settings.setRecordAllocationTimes(true);
                            profile.markModified("");
                            dumpContext.getSession().applyProfile(dumpContext.getParentComponent(), true);
                        }
                        // restore the previous sort order without triggering this listener
                        updating = true;
                        sortCombo.setSelectedItem(sortOrder);
                        updating = false;
                        return;
                    } else {
                        listener.onSortChanged();
                        applySort();
                    }
                }
                // Also reached when updating is set, so silent selections from
                // syncSortWithSettings and selectDefaultSort still update sortOrder.
                sortOrder = (SortOrder) sortCombo.getSelectedItem();
            }
        });
    }

    private void applySort()
	{
    	// The index is reset before the view re-activates, so the view shows the first instance in
    	// the new order.
    	navigator.resetIndex();
		getDumpContext().setSortOrder((SortOrder)sortCombo.getSelectedItem());
		dumpView.onActivate();
	}

    public void resetSelection()
    {
    	navigator.resetIndex();
        selectDefaultSort();
    }

    /**
     * Selects the first sort order without applying it to the dump context.
     */
    private void selectDefaultSort()
    {
        updating = true;
        sortCombo.setSelectedIndex(0);
        updating = false;
    }

    public int getCurrentIndex()
    {
    	return navigator.getIndex();
    }

    public void setCurrentIndex(int index)
    {
        navigator.setIndex(index);
    }

    public void syncSortWithSettings()
	{
        updating = true;
        sortCombo.setSelectedItem(getDumpContext().getViewSettings().getSortOrder());
        updating = false;
    }

	public DumpContext getDumpContext()
	{
		return dumpView.getOwner().getDumpContext();
	}

    public void refreshNavigator()
    {
        navigator.updateDisplay();
    }

    public void addSortControl(Box sortBox)
    {
        sortBox.add(new ComboBoxPanel(sortCombo, true));
        sortBox.add(Box.createHorizontalStrut(5));
    }

    public void addNavigator(Box button)
    {
        button.add(navigator);
    }

    public void setControlsEnabled(boolean enabled)
    {
        navigator.setNavigationEnabled(enabled);
        navigator.updateDisplay();
        // Sorting is offered only for more than one instance: local 1 plus remote 0 gives 1, so
        // the combo stays disabled.
        boolean sortEnabled = enabled && hasMultipleInstances();
        sortCombo.setEnabled(sortEnabled);
    }

    public boolean hasMultipleInstances()
    {
        HeapInfoReply heapInfoReply = getDumpContext().getHeapInfo();
        return heapInfoReply != null && heapInfoReply.getLocalCount()+heapInfoReply.getRemoteCount() > 1;
    }

    public void collectComponents(List<Component> result)
    {
        result.add(navigator);
        // The combo's parent is the ComboBoxPanel created in addSortControl; before that call it
        // is null.
        result.add(sortCombo.getParent());
    }

	public int getInstanceCount() {
	    HeapInfoReply hip = getDumpContext().getHeapInfo();
        // Zero when no heap info is available. This uses the total count, while
        // hasMultipleInstances adds the local and remote counts.
        return hip == null ? 0 : hip.getTotalCount();
	}
}
