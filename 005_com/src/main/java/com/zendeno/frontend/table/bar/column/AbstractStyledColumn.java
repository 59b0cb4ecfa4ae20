/*
 * Base for styled-string columns of a ClassStatsView, taking its preferred width from the view's
 * getCutoffTotalRowLabel.
 */
package com.zendeno.frontend.table.bar.column;

import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.d.b.grid.ColumnType;

public abstract class AbstractStyledColumn extends AbstractColumnBase {
    protected AbstractStyledColumn(String name, ClassStatsView columnSet){
        super(name, columnSet);
    }
    
    @Override protected int getAlignment(){
        return -1;
    }
    
    @Override public int getPreferredWidth(){
        return getColumnSet().getCutoffTotalRowLabel();
    }
    
    @Override public ColumnType getType(){
        return ColumnType.STYLED_STRING;
    }
}
