/*
 * Table view of one GarbageCollection's phase pauses, owned by a GcView that serves as both its
 * table panel and its controller. It creates its PhasesTableModel through createTableModel and
 * keeps the longer and shorter filter actions that its toolbar shows. When either action fires,
 * the selected pause becomes a PhaseThresholdFilter attached to the controller. Each sort change
 * is passed on to the controller together with the model.
 */
package com.zendeno.frontend.phase.view;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.ui.display.grid.ModelTable;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.gcview.GcView;

import javax.swing.table.TableModel;

public class PhasesView extends ModelTable<GarbageCollection>
{

    public static final String PHASES_TABLE_NAME = "phasesTable";

    /**
     * Stays null until createTableModel assigns it, which is why sortOrderChanged checks for null.
     */
    private PhasesTableModel model;
    private LongerPhaseFilterAction longerAction;
    private ShorterPhaseFilterAction shorterAction;

    public PhasesView(GarbageCollection model, GcView view)
    {
        super(model, view);
        longerAction = new LongerPhaseFilterAction(this);
        shorterAction = new ShorterPhaseFilterAction(this);
        // The toolbar comes from a factory that reads this view's two actions, and both are
        // assigned just above.
        setToolbarFactory(() -> new PhaseToolbar(this));
        setName(PHASES_TABLE_NAME);
    }

    public PhasesTableModel getModel()
    {
        return model;
    }

    public LongerPhaseFilterAction getLongerAction()
    {
        return longerAction;
    }

    public ShorterPhaseFilterAction getShorterAction()
    {
        return shorterAction;
    }

    protected GcView getController()
    {
        // The cast holds only while the base table panel is a GcView.
        return (GcView) super.getTablePanel();
    }

    @Override
    protected TableModel createTableModel()
    {
        // Assigns the field as a side effect, so getModel returns null until the base class has
        // called this.
        return model = new PhasesTableModel(this, getModelData());
    }

    @Override
    public void sortOrderChanged()
    {
        super.sortOrderChanged();

        // Skips forwarding a sort change when the model has not been created yet.
        if (model != null) {
            getController().updateSelection(model);
        }
    }

    public void applyFilter(final RangeComparisonMode mode)
    {
        int row = getSelectedRow();
        // With no selected row (-1), the call does nothing.
        if (row > -1) {
            PhasePause phase = model.getRow(row);
            // Divides by 1000 to match the value PhaseThresholdFilter extracts for each
            // collection: a duration of 4200 becomes 4.
            LongRange range = createFilter(mode, phase.getDuration() / 1000);

            getController().attach(new PhaseThresholdFilter(phase, range, null));
        }
    }

    private static LongRange createFilter(final RangeComparisonMode mode, final long duration)
    {
        LongRange range;
        switch (mode) {
        // At-least filtering passes the duration first and Long.MAX_VALUE second; at-most
        // filtering reverses that order. For a duration of 4, the arguments are (4, MAX) and (MAX,
        // 4).
        case GREATER_THAN_OR_EQUAL:
            range = new LongRange(mode, duration, Long.MAX_VALUE);
            break;

        case LESS_THAN_OR_EQUAL:
            range = new LongRange(mode, Long.MAX_VALUE, duration);
            break;

        // Only the two modes passed by the toolbar actions are handled; any other mode throws with
        // that mode's name.
        default:
            throw new IllegalArgumentException(mode.name());
        }
        return range;
    }

    @Override
    protected BaseTablePanel getTablePanel()
    {
        return getController();
    }

}
