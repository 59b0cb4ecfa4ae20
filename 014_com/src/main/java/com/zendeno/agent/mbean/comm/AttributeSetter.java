/*
 * Applies an attribute-set request by passing the request's attribute metadata and new value to
 * MBeanManager.setAttribute for the named MBean.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanManager;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AttributeSetter extends RequestHandler<AttributeRequest> {

    @Override
    protected void invoke(AttributeRequest request, ObjectName name, MBeanServer server) throws Exception {
        MBeanManager.setAttribute(name, server, request.getAttributeInfo(), request.getValue());
    }

}
