/*
 * Privileged action that looks up the getAttributeName method of EclipseLink's DatabaseMapping and
 * stores it in the probe's descriptorGetMethod; any failure goes to ProbeHandler.handleThrowable
 * and run always returns null.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class AttributeNameAction
    implements PrivilegedExceptionAction
{
    public Object run()
        throws Exception
    {
        try
        {
            // The class is resolved and initialized through the target object's class loader
            // rather than this class's own loader.
            Class targetClass = Class.forName("org.eclipse.persistence.mappings.DatabaseMapping", true, target.getClass().getClassLoader());
            owner.descriptorGetMethod = targetClass.getMethod("getAttributeName", new Class[0]);
        }
        catch(Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    AttributeNameAction(EclipseLinkQueryProbe probe, Object target)
    {
        owner = probe;
        this.target = target;
    }

    final Object target;
    final EclipseLinkQueryProbe owner;
}
