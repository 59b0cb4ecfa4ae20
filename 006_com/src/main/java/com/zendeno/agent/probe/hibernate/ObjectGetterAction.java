/*
 * Privileged action that loads EclipseLink's ObjectLevelModifyQuery through the target's class
 * loader into the probe's targetClass, then stores its getObject method in sessionGetMethod.
 * Failures go to ProbeHandler.handleThrowable; if only the method lookup fails, targetClass is
 * already set.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class ObjectGetterAction
    implements PrivilegedExceptionAction
{
    public Object run()
        throws Exception
    {
        try
        {
            owner.targetClass = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery", true, target.getClass().getClassLoader());
            owner.sessionGetMethod = owner.targetClass.getMethod("getObject", new Class[0]);
        }
        catch(Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    ObjectGetterAction(EclipseLinkQueryProbe probe, Object target)
    {
        owner = probe;
        this.target = target;
    }

    final Object target;
    final EclipseLinkQueryProbe owner;
}
