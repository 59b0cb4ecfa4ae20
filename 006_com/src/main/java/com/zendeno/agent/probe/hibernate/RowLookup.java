/*
 * Privileged action that loads OpenJPA's jdbc Row class through the target object's class loader.
 * It stores getPrimaryKey in the owner's rowCountMethod, then getAction in kindMethod. If an
 * earlier step throws, the later ones are skipped and the error goes to
 * ProbeHandler.handleThrowable.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class RowLookup implements PrivilegedExceptionAction
{
    final Object target;
    final OpenJpaProbe owner;

    RowLookup( OpenJpaProbe owner, Object target )
    {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception
    {
        try
        {
            Class clazz = Class.forName( "org.apache.openjpa.jdbc.sql.Row", true, target.getClass().getClassLoader() );
            owner.rowCountMethod = clazz.getMethod( "getPrimaryKey", new Class[0] );
            owner.kindMethod = clazz.getMethod( "getAction", new Class[0] );
        }
        catch ( Throwable t )
        {
            ProbeHandler.handleThrowable( t );
        }
        return null;
    }

}
