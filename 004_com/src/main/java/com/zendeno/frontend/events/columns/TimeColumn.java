/*
 * Shared base for time columns in which subclasses supply the header and the value. This class
 * fixes the renderer to a millisecond-resolution TimeRenderer bound to the main window, a
 * preferred width of 180, weight 2, custom content and no aggregation.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.views.common.time.TimeRenderer;

public abstract class TimeColumn extends BaseColumn {
    private MainWindow context;

    protected TimeColumn(String headerLabel, MainWindow context) {
        super(headerLabel);
        this.context = context;
        initColumn();
    }

    @Override
    protected ButtonPanelBase createRenderer() {
        // Each call builds a new renderer, and every renderer holds the same MainWindow.
        return new TimeRenderer(context, true, false, true, DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    protected boolean isAggregatable() {
        return false;
    }

    @Override
    public int getPreferredWidth() {
        return 180;
    }

    @Override
    protected ContentElement getColumnType() {
        return ContentElement.CUSTOM;
    }

    @Override
    protected int getWeight() {
        return 2;
    }
}
