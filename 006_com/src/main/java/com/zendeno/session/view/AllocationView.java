package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the allocation views: the time axis of the graph history.
 */
public class AllocationView extends TimeAxisView {
    public AllocationView() {
        super("allocationView");
    }
}
