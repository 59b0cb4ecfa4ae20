/*
 * Root of the MBean node tree. It passes a fixed name to MBeanNode and adds nothing else.
 */
package com.zendeno.frontend.k.e.nodes;

public class RootMBeanNode extends MBeanNode {

    public RootMBeanNode() {
        super("");
    }
}
