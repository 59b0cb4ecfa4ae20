/*
 * Fixed list of tabs for an MBeanCardPanel: the panel's default view action first, then the
 * attributes action. The list comes from Arrays.asList, so it cannot grow or shrink. init() is
 * called only after items is assigned.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.zendeno.frontend.views.common.TabListBase;
import com.zendeno.frontend.views.mbean.mbeanview.attributes.AttributesAction;

import java.util.Arrays;
import java.util.List;

public class MBeanTabList extends TabListBase<MBeanViewAction<?>> {

    private List<MBeanViewAction<?>> items;

    public MBeanTabList(MBeanCardPanel panel) {
        items = Arrays.asList(panel.createDefaultAction(), new AttributesAction(panel));
        init();
    }

    @Override
    protected List<MBeanViewAction<?>> getItems() {
        return items;
    }
}
