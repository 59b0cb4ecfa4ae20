/*
 * Root of the MBean tree, labelled with an empty string.
 */
package com.zendeno.frontend.views.mbean.nodes;

public class MBeanRootNode extends MBeanNode {
    public MBeanRootNode() {
        super("");
    }
}
