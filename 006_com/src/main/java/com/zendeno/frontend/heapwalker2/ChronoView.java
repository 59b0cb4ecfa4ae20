/*
 * Heap walker view that shows allocations over time as a histogram and turns intervals selected on
 * it into a new object set. onShow fetches chrono data from the current data cache, and
 * setChronoData passes it to the histogram and shows the unrecorded-object count taken from the
 * first entry. Saving state copies the selected intervals into a ChronoModel. Restoring puts them
 * back and sets refreshPending, which the next data load receives once. The use action is a
 * ChronoExportAction, and its button follows the canvas's enabled property through
 * ChronoEnabledListener.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.model.IntPair;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.chrono.AllocationHistogram;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heapwalker.views.state.ChronoModel;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.GraphView;

import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChronoView extends AbstractSelectionPanel {

    public static final String NAME = "chrono";
    public static final String VIEW_ID = "zendeno.views.heapwalker.chrono";
    /**
     * Shared default time-axis settings that ChronoPanel returns when no session is open.
     */
    static final GraphView defaultModel = new GraphView(null);
    private ChronoExportAction chronoAction;
    private JLabel unrecordedLabel;
    ChronoPanel chronoPanel;
    /**
     * Set when intervals are restored; it is passed as the second setData argument on the next
     * load and cleared after every setChronoData.
     */
    private boolean refreshPending;

    /**
     * Returns availability settings that mark call recording as required for this view.
     */
    public static IconResources createChronoWindow(HeapWalkerView w) {
        ViewAvailability r = new ViewAvailability();

        r.setCallRecordingRequired(true);
        return r;
    }

    public ChronoView(ViewHost frame) {
        super(frame, true);
    }

    public ChronoPanel getChronoPanel() {
        return chronoPanel;
    }

    @Override
    public String getTitle() {
        return VIEW_ID;
    }

    @Override
    public void setActionsEnabled(boolean b) {
        super.setActionsEnabled(b);
    }

    @Override
    public synchronized void onShow() {
        setChronoData(getView().getHeapWalker().getCurrentDataCache().fetchChrono());
    }

    public synchronized void setChronoData(EntryListResponse data) {
        // Null data clears the histogram and shows 0. Otherwise the count is the second value of
        // the first entry, so non-null data needs at least one entry or get(0) throws.
        if (data == null) {
            ((AllocationHistogram) chronoPanel.getCanvas()).setData(null, false);
            setUnrecordedCount(0);
        } else {
            ((AllocationHistogram) chronoPanel.getCanvas()).setData(data, refreshPending);
            setUnrecordedCount(((IntPair) data.getEntries().get(0)).getSecond());
        }
        refreshPending = false;
    }

    @Override
    public HeapWalkerViewState getInfo() {
        ChronoModel state = new ChronoModel();
        return state;
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState state) {
        // After the superclass handler runs, the histogram's current intervals are copied into a
        // new list for the saved state.
        super.onInfoChanged(state);

        ((ChronoModel) state).setItems(new ArrayList(((AllocationHistogram) chronoPanel.getCanvas()).getIntervals()));
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState state) {
        if (state != null) {
            // The restored intervals are copied before reaching the canvas, and refreshPending
            // makes the onShow below pass true to setData.
            List ranges = ((ChronoModel) state).getItems();
            ((AllocationHistogram) chronoPanel.getCanvas()).setIntervals(new ArrayList(ranges));
            refreshPending = true;
        }
        // Reload and selection reset run before the superclass handler; with a null state, they
        // only reload the current data.
        onShow();
        chronoPanel.resetSelection();
        super.onSelectionChanged(state);
    }

    @Override
    public void resetWait(boolean full) {
        super.resetWait(full);

        // Disables the use action on reset until the canvas reports it is enabled again.
        setUseEnabled(false);
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.CHRONO);
    }

    @Override
    public void onItemChanged(ItemEvent set) {
        super.onItemChanged(set);

        chronoPanel.onItemAdded(set);
    }

    @Override
    protected ViewModel createAction() {
        return getView().getChronoAction();
    }

    @Override
    protected Action createUseAction() {
        return chronoAction;
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel result = new JPanel(new BorderLayout());

        result.setBackground(getBackground());
        result.add(createHeaderPanel(), BorderLayout.NORTH);
        result.add(chronoPanel, BorderLayout.CENTER);
        return result;
    }

    @Override
    protected void createSelectAction() {
        super.createSelectAction();
        // Created after the superclass select action; createUseAction returns this instance.
        chronoAction = new ChronoExportAction(this, this);
    }

    @Override
    protected void createWidgets() {
        super.createWidgets();

        HeapWalkerView view = (HeapWalkerView) getHeapWalkerView();

        chronoPanel = new ChronoPanel(this, view);
        unrecordedLabel = new JLabel("");
        // Only the use button is offered; its menu stays hidden.
        getUseMenu().setVisible(false);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        // Lets the use button follow the canvas's enabled property.
        chronoPanel.getCanvas().addPropertyChangeListener(new ChronoEnabledListener(this));
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return chronoPanel.getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return chronoPanel;
    }

    @Override
    protected void addButtons(Box buttonBox) {
        super.addButtons(buttonBox);
        // After the superclass buttons and a 5-pixel gap, the histogram adds its own controls to
        // the box.
        buttonBox.add(Box.createHorizontalStrut(5));
        ((AllocationHistogram) chronoPanel.getCanvas()).addControls(buttonBox);
    }

    /**
     * Row 0 holds the bold caption and the count label, which stretches horizontally. Row 1 resets
     * gridx to 0 and sets gridwidth to 2, so the hint spans both columns.
     */
    private JPanel createHeaderPanel() {
        JPanel result = new JPanel(new GridBagLayout());

        result.setBackground(getBackground());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);
        JLabel label = new JLabel("Unrecorded objects:");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        result.add(label, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        result.add(unrecordedLabel, c);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        result.add(new JLabel("Click and drag to select objects"), c);
        return result;
    }

    private void setUnrecordedCount(int v) {
        // Shows the count as plain decimal text, for example 0 when there is no data.
        unrecordedLabel.setText(String.valueOf(v));
    }
}
