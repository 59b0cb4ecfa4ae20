package com.zendeno.frontend.detail.tree;

import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.comm.tree.NodeInfo;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one group of annotation payloads. Built-in types use ids -1 to -4, and the label
 * comes from the registry.
 */
public class AnnotationNode extends DefaultMutableTreeNode implements Comparable<Object>, NodeInfo {
    private int id;
    private AnnotationRegistry registry;

    public AnnotationNode(int id, AnnotationRegistry registry) {
        this.id = id;
        this.registry = registry;
    }

    public int getId() {
        return id;
    }

    public boolean isUrl() {
        return id == -4;
    }

    public boolean isEmpty() {
        return false;
    }

    public LoadState getNodeType() {
        return LoadState.ANNOTATION_CLASS;
    }

    public String toString() {
        return registry.getLabel(id);
    }

    public String getTypeName() {
        // Only the four built-in ids have a type name. Every other id, including -5 and custom
        // ids, yields an empty string.
        switch (id) {
            case -1:
                return AnnotationRegistry.JDBC;
            case -2:
                return AnnotationRegistry.JMS;
            case -3:
                return AnnotationRegistry.JNDI;
            case -4:
                return AnnotationRegistry.URL;
        }

        return "";
    }

    /**
     * Any object that is not an annotation node is ordered after this node.
     */
    public int compareTo(Object other) {
        if (other instanceof AnnotationNode == false) {
            return -1;
        }
        AnnotationNode node = (AnnotationNode)other;
        return id > node.id ? 1 : -1;
    }
}
