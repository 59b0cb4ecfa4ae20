/*
 * Privileged action that loads OpenJPA's OpenJPAStateManager class, initialized, through the
 * target object's class loader. It stores the no-argument getManagedInstance method in the owner's
 * unwrapMethod field. Any failure goes to ProbeHandler.handleThrowable, the field keeps its
 * previous value, and run returns null.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class ManagedInstanceLookup implements PrivilegedExceptionAction
{
    final Object target;
    final OpenJpaProbe owner;

    ManagedInstanceLookup( OpenJpaProbe owner, Object target )
    {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception
    {
        try
        {
            Class clazz = Class.forName( "org.apache.openjpa.kernel.OpenJPAStateManager", true, target.getClass().getClassLoader() );
            owner.unwrapMethod = clazz.getMethod( "getManagedInstance", new Class[0] );
        }
        catch ( Throwable t )
        {
            ProbeHandler.handleThrowable( t );
        }
        return null;
    }

}
