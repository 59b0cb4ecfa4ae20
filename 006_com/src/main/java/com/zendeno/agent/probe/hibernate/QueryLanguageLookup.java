/*
 * Privileged action that loads OpenJPA's persistence QueryImpl class, initialized, through the
 * target object's class loader. It stores the no-argument getLanguage method in the owner's
 * queryStringMethod field. Any failure goes to ProbeHandler.handleThrowable, the field keeps its
 * previous value, and run returns null.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class QueryLanguageLookup implements PrivilegedExceptionAction
{
    final Object target;
    final OpenJpaProbe owner;

    QueryLanguageLookup( OpenJpaProbe owner, Object target )
    {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception
    {
        try
        {
            Class clazz = Class.forName( "org.apache.openjpa.persistence.QueryImpl", true, target.getClass().getClassLoader() );
            owner.queryStringMethod = clazz.getMethod( "getLanguage", new Class[0] );
        }
        catch ( Throwable t )
        {
            ProbeHandler.handleThrowable( t );
        }
        return null;
    }

}
