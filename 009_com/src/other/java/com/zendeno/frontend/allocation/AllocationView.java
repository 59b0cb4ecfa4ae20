/*
 * Table panel that shows the allocation comparison rows and hosts count and size filters. Its
 * controller is the AllocationModel it was built with. getItems asks that model for fresh rows on
 * each call and passes this view along, so the model can read the difference-display preference.
 * Preferences come from the objects comparison settings of the global configuration. The same
 * filters appear on the primary toolbar and in the AllocationOptions popup.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.model.config.SettingsProvider;
import com.zendeno.config.view.ObjectsComparisonSettings;
import com.zendeno.core.heap.HeapClass;
import com.zendeno.core.source.query.NameFormat;
import com.zendeno.frontend.comparison.base.allocation.filter.CountFilter;
import com.zendeno.frontend.comparison.base.allocation.filter.SizeFilter;
import com.zendeno.frontend.comparison.base.ModelBase;
import com.zendeno.frontend.comparison.base.Property;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.dialogs.settings.allocation.AllocationDialogModel;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;
import com.zendeno.frontend.timing.TimingTablePanel;
import com.zendeno.model.Configuration;
import com.welneria.framework.gui.menu.MenuBuilder;

import java.util.List;

/**
 *  Displays the list of allocations.
 *
 */
public class AllocationView extends TimingTablePanel
{
    /**
     * Created in initialize, so these are null until it has run.
     */
    private CountFilter countFilter;
    private SizeFilter sizeFilter;

    public AllocationView(AllocationModel model)
    {
        super(model);
    }

    @Override
    public ViewPanel.ViewModelSource<AllocationDialogModel> createModelSource()
    {
        // Each request builds a new dialog model for the current handler.
        return () -> new AllocationDialogModel((CommandFileHandler)getHandler());
    }

    public AllocationModel getSelectedItem()
    {
        // The controller is the AllocationModel passed to the constructor.
        return (AllocationModel)super.getController();
    }

    public CountFilter getCountFilter()
    {
        return countFilter;
    }

    public SizeFilter getSizeFilter()
    {
        return sizeFilter;
    }

    public ObjectsComparisonSettings getPreferences()
    {
        // Read from the global configuration on every call, not cached in the view.
        return Configuration.getInstance().getViewConfig().getObjectsComparison();
    }

     protected TimingModel createTableModel()
     {
         return new AllocationTableModel(this);
     }

    @Override
    protected NameFormat getScope()
    {
        // The model's aggregation level is used as the name format.
        return getSelectedItem().getAggregation();
    }

    @Override
    protected void initialize()
    {
        // The filters are created only after the inherited initialization has finished.
        super.initialize();
        countFilter = new CountFilter(this);
        sizeFilter = new SizeFilter(this);
    }

    @Override
    public boolean hasTotalLineTable()
    {
        return true;
    }

    @Override
    protected void buildPrimaryToolbar(MenuBuilder menu)
    {
        super.buildPrimaryToolbar(menu);
        menu.add(countFilter, MenuBuilder.DEFAULT_GROUP);
        menu.add(sizeFilter, MenuBuilder.DEFAULT_GROUP);
        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected TablePopupMenu createPopupMenu()
    {
        return new AllocationOptions(this);
    }

    public AllocationRow getSelectedAllocation()
    {
        int index = getTable().getSelectedRow();
        // An index of -1 means no row is selected, which gives null.
        return index == -1 ? null : (AllocationRow)getTableModel().getRow(index);
    }

    @Override
    protected void updateFilterState(boolean t)
    {
        super.updateFilterState(t);
        // When enabling under PACKAGE aggregation, the filters stay enabled only if the selected
        // row's package name is neither empty nor synthetic. This reads the selected row, so a row
        // must be selected whenever t is true here.
        if (t && (NameFormat)((Property)getSelectedItem().getSession().getProperties().get("aggregation")).getValue() == NameFormat.PACKAGE)
        {
            String packageName = getSelectedAllocation().getName();
            t = !HeapClass.isEmptyName(packageName) && !HeapClass.isSyntheticName(packageName);
        }
        countFilter.setEnabled(t);
        sizeFilter.setEnabled(t);
    }

    @Override
    protected List<? extends TimingRow> getItems()
    {
        // Rows are rebuilt on each call, so a changed difference-display preference takes effect
        // on the next refresh.
        return getSelectedItem().buildRows(this);
    }

    @Override
    public SettingsProvider getSettings()
    {
        return getPreferences();
    }

    @Override
    public ModelBase getController()
    {
        return getSelectedItem();
    }

    @Override
    protected ResultTableModel createModel()
    {
        return createTableModel();
    }

    @Override
    public ViewPanel getParentView()
    {
        return getSelectedItem();
    }
}
