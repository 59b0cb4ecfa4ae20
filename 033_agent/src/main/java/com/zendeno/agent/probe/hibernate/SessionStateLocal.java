/*
 * Gives each calling thread its own JpaProbe.SessionState, built on the first get() from that
 * thread.
 */
package com.zendeno.agent.probe.hibernate;

final class SessionStateLocal extends ThreadLocal {

    private final JpaProbe owner;

    SessionStateLocal( JpaProbe owner ) {
        this.owner = owner;
    }

    protected Object initialValue() {
        return new JpaProbe.SessionState();
    }

}
