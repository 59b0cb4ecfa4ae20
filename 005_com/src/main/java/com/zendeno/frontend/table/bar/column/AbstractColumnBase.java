/*
 * Base for the bar-table columns: it keeps the ClassStatsView a column belongs to, marks the
 * column as not configurable and hands the view to subclasses.
 */
package com.zendeno.frontend.table.bar.column;

import com.zendeno.core.model.Context;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class AbstractColumnBase extends ColumnBase<Context> {
    private ClassStatsView columnSet;
    
    protected AbstractColumnBase(String name, ClassStatsView columnSet){
        super(name);
        
        this.columnSet = columnSet;
        // columnSet is assigned before initColumn runs, so overrides reached from it can use
        // getColumnSet; code run by the ColumnBase constructor still sees null.
        initColumn();
    }
    
    @Override protected boolean isConfigurable(){
        return false;
    }
    
    protected FrontendContext getMainFrame(){
        return (FrontendContext)columnSet.refreshQuickSearch().getFrontendContext();
    }
    
    protected ClassStatsView getColumnSet(){
        return columnSet;
    }
}
