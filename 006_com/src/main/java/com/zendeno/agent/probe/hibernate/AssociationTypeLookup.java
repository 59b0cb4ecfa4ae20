/*
 * Privileged action that loads OpenJPA's FieldMetaData class, initialized, through the target
 * object's class loader. It stores the no-argument getAssociationType method in the owner's
 * batchFlagMethod field. Any failure goes to ProbeHandler.handleThrowable, the field keeps its
 * previous value, and run returns null.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class AssociationTypeLookup implements PrivilegedExceptionAction
{
    final Object target;
    final OpenJpaProbe owner;

    AssociationTypeLookup( OpenJpaProbe owner, Object target )
    {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception
    {
        try
        {
            Class clazz = Class.forName( "org.apache.openjpa.meta.FieldMetaData", true, target.getClass().getClassLoader() );
            owner.batchFlagMethod = clazz.getMethod( "getAssociationType", new Class[0] );
        }
        catch ( Throwable t )
        {
            ProbeHandler.handleThrowable( t );
        }
        return null;
    }

}
