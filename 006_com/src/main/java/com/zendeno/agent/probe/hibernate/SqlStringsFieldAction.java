/*
 * Privileged action that finds the field named sqlStrings declared directly on the given class,
 * not an inherited one, makes it accessible, and stores it in the probe's dynamicListField;
 * failures go to ProbeHandler.handleThrowable and leave that field unwritten.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class SqlStringsFieldAction
    implements PrivilegedExceptionAction
{
    public Object run()
        throws Exception
    {
        try
        {
            Field field = targetClass.getDeclaredField("sqlStrings");
            field.setAccessible(true);
            owner.dynamicListField = field;
        }
        catch(Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    SqlStringsFieldAction(EclipseLinkQueryProbe probe, Class targetClass)
    {
        owner = probe;
        this.targetClass = targetClass;
    }

    final Class targetClass;
    final EclipseLinkQueryProbe owner;
}
