/*
 * MBean tree node that also carries a description string, set once at construction, alongside its
 * name.
 */
package com.zendeno.frontend.k.e.nodes;

public class DescribedMBeanNode extends MBeanNode {

    private String description;

    public DescribedMBeanNode(String name, String description) {
        super(name);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
