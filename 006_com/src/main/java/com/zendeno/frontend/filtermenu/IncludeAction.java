/*
 * Supplies the label "Include", an icon and FilterType.INCLUSIVE, which FilterAction uses for the
 * menu text and the stored filter.
 */
package com.zendeno.frontend.filtermenu;

import com.zendeno.a.filter.FilterType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.Icon;

public class IncludeAction extends FilterAction {
    /**
     * Static, so it already exists when FilterAction's constructor calls getSizeMode.
     */
    private static final Icon icon = FrontendUtil.loadImage("filter_inclusive_16.png");

    public IncludeAction(String filterName, AbstractCallTreeView context) {
        super(filterName, context);
    }

    @Override
    protected FilterType getType() {
        return FilterType.INCLUSIVE;
    }

    @Override
    protected String getLabel() {
        return "Include";
    }

    @Override
    protected Icon getSizeMode() {
        return icon;
    }
}
