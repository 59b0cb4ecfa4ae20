/*
 * Folder node of the MBean tree: implements Folder and reports itself as a folder.
 */
package com.zendeno.frontend.views.mbean.nodes;

import com.zendeno.telemetry2.Folder;

public class MBeanGroupNode extends MBeanNode implements Folder {

    public MBeanGroupNode(String label) {
        super(label);
    }

    @Override
    protected boolean isFolder() {
        return true;
    }
}
