package com.zendeno.core.util;

/**
 * Visitor pattern API.
 */
public interface Visitor {

    /** See if the node subtree should be considered */
    boolean preVisit(Object node);

    /** Called when all child nodes have been visited */
    void postVisit(Object node);

    /**
     * Visit a child node. This method will be called in between the calls to the pre-, and post
     * visit methods.
     */
    void inVisit(Object node);

    /** Whether the visit is done */
    boolean isDone();

}
