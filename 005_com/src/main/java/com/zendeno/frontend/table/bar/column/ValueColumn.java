/*
 * Bar column whose row value is the view's size for a Context, whose overlay comes from the view's
 * secondary value and whose total is the view's total size.
 */
package com.zendeno.frontend.table.bar.column;

import com.zendeno.core.model.Context;
import com.zendeno.frontend.table.bar.ClassStatsView;

public class ValueColumn extends AbstractBarColumn {
    public ValueColumn(String name, ClassStatsView columnSet){
        super(name, columnSet);
    }

    @Override protected long getCurrentValue(Context c){
        return getColumnSet().getSizeOf(c);
    }

    @Override protected long getSecondaryValue(Context c){
        // Becomes the bar's maximum, which BarIcon draws as the filled part over the background.
        return getColumnSet().getSecondaryValueOf((Object)c);
    }

    @Override protected long getTotalValue(){
        return getColumnSet().getTotalSize();
    }
    
    @Override protected int getAlignment(){
        return -1;
    }
    
    @Override public int getPreferredWidth(){
        return getColumnSet().hasTotalLine();
    }
}
