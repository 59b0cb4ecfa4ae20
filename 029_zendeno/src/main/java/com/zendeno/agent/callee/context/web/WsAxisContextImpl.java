/*
 * Walks Axis2 client objects by reflection: from an invocation worker to its enclosing operation
 * client, from an OperationClient to its AxisOperation, and from the operation to its name and its
 * AxisService's name. Each handle is resolved in its own try block, so one missing class disables
 * only the accessors that rely on it. Each accessor returns null on a missing handle or any
 * failure, and no failure is reported.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.request.CallContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WsAxisContextImpl implements CallContext.AxisAccessor {
    public static final WsAxisContextImpl INSTANCE = new WsAxisContextImpl();
    /**
     * The axisOp field of OperationClient, read directly through the field rather than a method.
     */
    private static final Field axisOperationField;
    private static final Method getAxisServiceMethod;
    private static final Method getServiceNameMethod;
    private static final Method getOperationNameMethod;
    private static final Field outerInstanceField;

    @Override
    public Object getAxisOperation(Object operationClient) {
        if (axisOperationField != null)
        {
            try
            {
                return axisOperationField.get(operationClient);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    @Override
    public Object getOperationName(Object axisOperation) {
        if (getOperationNameMethod != null)
        {
            try
            {
                return getOperationNameMethod.invoke(axisOperation, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    /**
     * Two hops: operation to its AxisService, then that service's getName. A null service stops
     * the walk at null.
     */
    @Override
    public Object getServiceName(Object axisOperation) {
        if (getAxisServiceMethod != null && getServiceNameMethod != null)
        {
            try
            {
                Object axisService = getAxisServiceMethod.invoke(axisOperation, ReflectionHelper.NO_ARGS);
                if (axisService == null)
                {
                    return null;
                }
                return getServiceNameMethod.invoke(axisService, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {

            }
        }
        return null;
    }

    /**
     * Reads the enclosing OutInAxisOperationClient held in the worker's this$0 field.
     */
    @Override
    public Object getOperationClient(Object outInAxisOperationClientWorker) {
        if (outerInstanceField != null)
        {
            try
            {
                return outerInstanceField.get(outInAxisOperationClientWorker);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    static
    {
        Field axisOperationFieldTmp = null;
        try
        {
            Class<?> operationClientClass = Class.forName("org.apache.axis2.client.OperationClient");
            axisOperationFieldTmp = ReflectionHelper.findField(operationClientClass, "axisOp").field;
        }
        catch (Throwable t)
        {
        }
        axisOperationField = axisOperationFieldTmp;

        Method operationNameMethodTmp = null;
        Method axisServiceMethodTmp = null;
        // getName and getAxisService share one try, so if the second lookup fails the first handle
        // is still kept.
        try
        {
            Class<?> axisOperationClass = Class.forName("org.apache.axis2.description.AxisOperation");
            operationNameMethodTmp = ReflectionHelper.findMethod(axisOperationClass, "getName", new Class[0]).method;
            axisServiceMethodTmp = ReflectionHelper.findMethod(axisOperationClass, "getAxisService", new Class[0]).method;
        }
        catch (Throwable t)
        {

        }
        getOperationNameMethod = operationNameMethodTmp;
        getAxisServiceMethod = axisServiceMethodTmp;

        Method serviceNameMethodTmp = null;
        try
        {
            Class<?> axisServiceClass = Class.forName("org.apache.axis2.description.AxisService");
            serviceNameMethodTmp = ReflectionHelper.findMethod(axisServiceClass, "getName", new Class[0]).method;
        }
        catch (Throwable t)
        {

        }
        getServiceNameMethod = serviceNameMethodTmp;

        Field outerInstanceFieldTmp = null;
        try
        {
            Class<?> nonBlockingWorkerClass = Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker");
            outerInstanceFieldTmp = ReflectionHelper.findField(nonBlockingWorkerClass, "this$0").field;
        }
        catch (Throwable t)
        {

        }
        outerInstanceField = outerInstanceFieldTmp;
    }
}
