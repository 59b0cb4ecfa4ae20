/*
 * Supplies each calling thread a lazily created JpaProbe.ThreadState on its first get() call.
 */
package com.zendeno.agent.probe.hibernate;

final class ThreadStateLocal extends ThreadLocal {

    private final JpaProbe owner;

    ThreadStateLocal( JpaProbe owner ) {
        this.owner = owner;
    }

    protected Object initialValue() {
        return new JpaProbe.ThreadState();
    }

}
