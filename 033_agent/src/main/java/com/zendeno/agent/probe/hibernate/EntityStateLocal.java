/*
 * Gives each calling thread its own JpaProbe.EntityState, created on that thread's first get().
 */
package com.zendeno.agent.probe.hibernate;

final class EntityStateLocal extends ThreadLocal {

    private final JpaProbe owner;

    EntityStateLocal( JpaProbe owner ) {
        this.owner = owner;
    }

    protected Object initialValue() {
        return new JpaProbe.EntityState();
    }

}
