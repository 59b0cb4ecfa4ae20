/*
 * Applies an attribute write: invoke passes the request's attribute info and value to
 * MBeanSupport.setAttribute, and the base class does the lookup, the error capture and the reply.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSupport;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SetAttributeHandler extends MBeanRequestHandler<AttributeRequest> {
    @Override
    protected void invoke(AttributeRequest request, ObjectName name, MBeanServer server) throws Exception {
        MBeanSupport.setAttribute(name, server, request.getAttributeInfo(), request.getValue());
    }

}
