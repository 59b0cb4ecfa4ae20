/*
 * Reads the destination of a javax.jms.Message by reflection, using getJMSDestination found once
 * at class initialization through AccessibleHelper.findMethod.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.JmsContextProvider;
import com.zendeno.agent.util.reflect.AccessibleHelper;

import java.lang.reflect.Method;

public class JmsLoaderContextImpl implements JmsContextProvider.DestinationProvider {

    public static final JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();

    private static final Method destinationMethod;
    static {
        Method method = null;
        try {
            // If this lookup fails, the error goes to ProbeHandler.handleThrowable and the Method
            // stays null.
            method = AccessibleHelper.findMethod(Class.forName(
                    "javax.jms.Message"), "getJMSDestination", new Class[0]).method;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        destinationMethod = (method != null) ? method : null;
    }

    @Override
    public Object destination(Object message) {
        // Returns an empty string both when no Method was found and when the call throws. Errors
        // from the call itself are not reported.
        if (destinationMethod != null) {
            try {
                return destinationMethod.invoke(message, AccessibleHelper.NO_ARGS);
            } catch (Throwable t) {
                return "";
            }
        } else {
            return "";
        }
    }
}
