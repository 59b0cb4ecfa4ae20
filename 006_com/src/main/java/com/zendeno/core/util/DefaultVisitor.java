/*
 * Visitor base class that descends into every node, never stops early and ignores inVisit and
 * postVisit.
 */
package com.zendeno.core.util;

/** No-op implementation of the Visitor interface */
public class DefaultVisitor implements Visitor {

    @Override
    public void inVisit(Object object) {
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean preVisit(Object object) {
        return true;
    }

    @Override
    public void postVisit(Object object) {
    }

}
