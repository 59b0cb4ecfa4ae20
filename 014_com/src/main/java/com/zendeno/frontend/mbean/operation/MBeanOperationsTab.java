/*
 * Declares the "Operations" tab of the MBean browser. It registers under the key "operations",
 * sets its label and icon, and builds its content as an MBeanOperationsView over the browser.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.jmx.mbean.browser.MBeanTab;
import com.zendeno.frontend.jmx.mbean.browser.MBeanTabContext;
import com.zendeno.frontend.widgets.AutoUpdatable;

public class MBeanOperationsTab extends MBeanTab {
    public static final String TAB_KEY = "operations";
    private static final Object icon = IconLoader.load("mbean_operations_16.png");

    public MBeanOperationsTab(MBeanTabContext context) {
        super(context, TAB_KEY);
        putValue(NAME, "Operations");
        putValue(SMALL_ICON, icon);
    }

    protected MBeanOperationsView createOperationsView() {
        // This separate factory method lets a subclass supply a different operations view without
        // overriding createContent.
        return new MBeanOperationsView(getBrowser());
    }

    @Override
    protected AutoUpdatable createContent() {
        return createOperationsView();
    }
}
