/*
 * Callback through which a tab's view receives MBean data events.
 */
package com.zendeno.frontend.mbean.view;

import com.zendeno.core.mbeandata.MBeanData;

public interface ViewCallbacks
{

    void handleEvent( MBeanData event );
}
