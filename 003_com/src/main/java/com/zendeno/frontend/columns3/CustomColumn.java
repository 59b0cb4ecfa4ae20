/*
 * A base for fixed-layout custom columns: 200 wide, precision 2, type CUSTOM and not sortable.
 * Each cell is drawn by a SortHeaderRenderer built over the frontend session with times in
 * milliseconds, and the renderer is created from the session stored before initialize() runs.
 */
package com.zendeno.frontend.columns3;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.TimeFormatter;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.dump.ui.SortHeaderRenderer;

public abstract class CustomColumn extends BaseColumn {
    private FrontendSession model;

    protected CustomColumn(String title, FrontendSession model) {
        super(title);
        this.model = model;
        // Runs after model is stored, so createRenderer can pass a non-null session to the
        // renderer.
        initialize();
    }

    @Override
    protected CellRenderer createRenderer() {
        return
                new SortHeaderRenderer(
                        model,
                        true,
                        false,
                        true,
                        false,
                        TimeFormatter.TimeUnit.MILLISECONDS
                );
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public int getWidth() {
        return 200;
    }

    @Override
    public ColumnType getDataType() {
        return ColumnType.CUSTOM;
    }
    
    @Override
    protected int getPrecision() {
        return 2;
    }
}
