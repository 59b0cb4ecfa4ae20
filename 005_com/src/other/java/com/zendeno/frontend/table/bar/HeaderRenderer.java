/*
 * Options menu for an ObjectListView that adds the view's calculate action, when it has one, at
 * high priority after the inherited entries.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.view.shared.grid.ClientOptions;
import com.zendeno.frontend.d.b.calculation.CalculateAction;

public class HeaderRenderer extends ClientOptions {
    public HeaderRenderer(ObjectListView view){
        super(view);
        
        // initOptions runs after the superclass constructor has stored the view.
        initOptions();
    }

    @Override protected void populateMenu(MenuBuilder builder){
        super.populateMenu(builder);

        CalculateAction action = ((ObjectListView)getView()).getOptions();
        // Without an action the menu gets neither the spacer nor an entry.
        if(action != null){
            builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
            builder.addAction(action, MenuBuilder.PRIORITY_HIGH);
        }
    }
}
