/*
 * Bar column whose row value is the view's count for a Context and whose total is the view's total
 * count. It has no secondary value, so no overlay is drawn, and its renderer is set up for
 * right-aligned text without a percentage.
 */
package com.zendeno.frontend.table.bar.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.table.bar.ClassStatsView;

public class SummaryColumn extends AbstractBarColumn {
    public SummaryColumn(String name, ClassStatsView columnSet){
        super(name, columnSet);
    }

    @Override protected long getCurrentValue(Context c){
        return getColumnSet().getCountOf(c);
    }

    @Override protected long getSecondaryValue(Context context){
        // Zero becomes the BarStats maximum, so BarIcon's max > 0 check skips the overlay.
        return 0;
    }

    @Override protected long getTotalValue(){
        return getColumnSet().getTotalCount();
    }
    
    @Override protected BarCellRenderer createRenderer(){
        // Right alignment also stops configureRenderer from adding the bar icon, since that needs
        // leftAligned, so these cells show text only.
        final BarCellRenderer renderer = super.createRenderer();
        renderer.setLeftAligned(false);
        renderer.setShowPercent(false);
        return renderer;
    }
    
    @Override public int getPreferredWidth(){
        return 120;
    }
    
    @Override protected int getAlignment(){
        return 2;
    }
    
    @Override protected SearchCellRenderer createDefaultRenderer(){
        return createRenderer();
    }
}
