/*
 * Table model for the allocation comparison that decides whether count or size is the primary
 * column. Every title, measure, value and note method asks isCountMode, so the two columns swap
 * together and the size note always follows the size column. Column labels switch to JFR-specific
 * texts when the inherited JFR mode is on.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.ActionLabels;
import com.zendeno.model.config.ViewSettings;
import com.zendeno.config.option.PrimaryMeasure;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.base.common.ColumnValue;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.result.table.ResultView;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;
import com.zendeno.frontend.timing.TimingTablePanel;

public class AllocationTableModel extends TimingModel
{
    /**
     * Note attached to whichever column currently shows size, through getFirstNote or
     * getSecondNote.
     */
    public static final String SIZE_DESCRIPTION = SnapshotMessages.getText("jfr.size.description",
        "Allocations are sampled by JFR but the size is reported as an estimate for the <b>total allocated size</b>." +
        "<p>Because of this discrepancy, the size column does <b>not</b> correspond to the sample count multiplied by" +
        " the average instance size.</p>");

    public AllocationTableModel(AllocationView view)
    {
        super(view);
    }

    public AllocationView getView()
    {
        // The panel is the AllocationView given to the constructor, so this cast holds.
        return (AllocationView)super.getPanel();
    }

    @Override
    protected String getNameColumnTitle()
    {
        return ActionLabels.getString("name.column");
    }

    @Override
    protected final String getPrimaryTitle()
    {
        return isCountMode() ? objectCountLabel() : objectSizeLabel();
    }

    @Override
    protected final String getSecondaryTitle()
    {
        return isCountMode() ? objectSizeLabel() : objectCountLabel();
    }

    @Override
    public StatisticsUnit getPrimaryMeasure()
    {
        return isCountMode() ? StatisticsUnit.COUNT : StatisticsUnit.SIZE;
    }

    @Override
    public StatisticsUnit getSecondaryMeasure()
    {
        return isCountMode() ? StatisticsUnit.SIZE : StatisticsUnit.COUNT;
    }

    @Override
    public ColumnValue getPrimaryValue(TimingRow row)
    {
        return isCountMode() ? row.getCountValue() : row.getSizeValue();
    }

    @Override
    public ColumnValue getSecondaryValue(TimingRow row)
    {
        return isCountMode() ? row.getSizeValue() : row.getCountValue();
    }

    @Override
    protected String getFirstNote()
    {
        return isCountMode() ? null : SIZE_DESCRIPTION;
    }

    @Override
    protected String getSecondNote()
    {
        return isCountMode() ? SIZE_DESCRIPTION : null;
    }

    private boolean isCountMode()
    {
        // Sources that are not JFR-sampled always show count as primary, whatever the preferences
        // say.
        if (!((CommandFileHandler)getView().getHandler()).isJfrSampled())
        {
            return true;
        }
        ViewSettings preferences = getView().getPreferences();
        return preferences == null || preferences.getMeasure() == PrimaryMeasure.COUNT; // default to count if we don't have settings
    }

    private String objectCountLabel()
    {
        // JFR mode selects JFR-specific message keys for the same column.
        return isJfrMode() ? FrontendMessages.getMessage("jfr.object.count.column") : FrontendMessages.getMessage("object.count.column");
    }

    private String objectSizeLabel()
    {
        return isJfrMode() ? FrontendMessages.getMessage("jfr.object.size.column") : FrontendMessages.getMessage("object.size.column");
    }

    @Override
    public String getTitle()
    {
        return FrontendMessages.getMessage("classes.column");
    }

    @Override
    public TimingTablePanel getPanel()
    {
        return getView();
    }

    @Override
    public ResultView getOwner()
    {
        return getView();
    }
}
