/*
 * Callback for ThreadSelectorModel.visit, which calls visit once per row in order and then calls
 * finish once.
 */
package com.zendeno.frontend.threads.selector;

public interface SelectorListener {
    public void visit(Object node);
    public void finish();
}
