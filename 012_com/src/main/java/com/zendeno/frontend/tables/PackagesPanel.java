/*
 * Unit table panel for package statistics: its model is a PackageTable built from this panel's
 * primary and secondary units, and its item type name is "Packages".
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.detail.tables.settings.TableSettings;
import com.zendeno.frontend.view.SectionView;

public class PackagesPanel extends UnitTablePanel
{
    public PackagesPanel(StatsPanel panel, TableSettings settings, MeasureUnit sizeRenderer, MeasureUnit countRenderer, boolean withSettingsPanel)
    {
        super(panel, settings, sizeRenderer, countRenderer, withSettingsPanel);
    }

    public PackagesPanel(SectionView section, MeasureUnit sizeRenderer, MeasureUnit countRenderer)
    {
        super(section, sizeRenderer, countRenderer);
    }

    /**
     * The table receives this panel, so its exclusion check can reach the window, and it receives
     * the panel's current units as its size and count units.
     */
    protected PackageTable createPackageTable()
    {
        return new PackageTable(this, getPrimaryUnit(), getSecondaryUnit());
    }

    protected String getItemTypeName()
    {
        return "Packages";
    }

    protected SortableTableModel createModel()
    {
        return createPackageTable();
    }
}
