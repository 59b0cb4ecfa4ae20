/*
 * Pairs a NamedOrigin with a depth; set replaces both together.
 */
package com.zendeno.agent.probe.hibernate;

class ReferenceHolder
{
    public void set(NamedOrigin origin, int depth)
    {
        this.origin = origin;
        this.depth = depth;
    }

    NamedOrigin origin;
    int depth;
}
