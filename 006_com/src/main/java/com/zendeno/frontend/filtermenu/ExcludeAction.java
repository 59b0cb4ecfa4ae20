/*
 * Supplies the label "Exclude", an icon and FilterType.EXCLUSIVE, which FilterAction uses for the
 * menu text and the stored filter.
 */
package com.zendeno.frontend.filtermenu;

import com.zendeno.a.filter.FilterType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.Icon;

public class ExcludeAction extends FilterAction {
    /**
     * Static, so it already exists when FilterAction's constructor calls getSizeMode.
     */
    private static final Icon icon = FrontendUtil.loadImage("filter_exclusive_16.png");

    public ExcludeAction(String filterName, AbstractCallTreeView context) {
        super(filterName, context);
    }

    @Override
    protected FilterType getType() {
        return FilterType.EXCLUSIVE;
    }

    @Override
    protected String getLabel() {
        return "Exclude";
    }

    @Override
    protected Icon getSizeMode() {
        return icon;
    }
}
