package com.zendeno.frontend.views.mbean.nodes;

/**
 * Tree node for MBeans in the mbean tree.
 */
public class MBeanObjectNode extends MBeanNode {

    /**
     * The object name sent with MBean requests; the label serves only for display.
     */
    private String objectName;

    public MBeanObjectNode(String label, String objectName) {
        super(label);
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }
}
