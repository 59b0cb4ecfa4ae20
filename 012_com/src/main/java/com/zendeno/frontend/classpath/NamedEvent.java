/*
 * Event object that pairs its source with a name string fixed at construction.
 */
package com.zendeno.frontend.classpath;

import java.util.EventObject;

public class NamedEvent extends EventObject
{
    private String name;

    public NamedEvent(Object source, String name)
    {
        super(source);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
