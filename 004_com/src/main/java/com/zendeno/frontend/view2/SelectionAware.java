/*
 * Callback for views that react to a newly selected MBean data response. PanelAction forwards each
 * selection here.
 */
package com.zendeno.frontend.view2;

import com.zendeno.core.comm.mbean.MBeanDataResponse;

public interface SelectionAware {
    void onSelect(MBeanDataResponse response);
}
