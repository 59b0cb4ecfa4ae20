/*
 * ObjectRecord built from another origin, adding a name startEntityOperation uses as description
 * suffix.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.structures.ObjectRecord;

public class NamedOrigin extends ObjectRecord
{

    public NamedOrigin(ObjectRecord origin, String name)
    {
        super(origin);
        this.name = name;
    }

    String name;
}
