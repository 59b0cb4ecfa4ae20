/*
 * Holds an Interceptor that is created either by loading a configured class name through the
 * system class loader or directly by a subclass. execute does nothing and isDeferred returns true,
 * and the interceptor is exposed through getInterceptor. If loading or instantiation fails, the
 * error is printed to standard error and the interceptor stays null.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.probe.interceptor.Interceptor;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class InterceptorAction extends TriggerAction {
    private Interceptor interceptor;
    
    public InterceptorAction(ConfigElement agentConfig) {
        String className = agentConfig.getString("className");
        // With no className configured, nothing is loaded and getInterceptor returns null.
        if (className != null) {
            try {
                interceptor = (Interceptor) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return Class.forName(className, true, ClassLoader.getSystemClassLoader()).newInstance();
                    }
                });
            } catch (PrivilegedActionException e) {
                System.err.println("ZendeNo> Could not instantiate interceptor " + className);
                System.err.println("ZendeNo> " + e);
            }
        }
    }
    
    protected InterceptorAction(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void execute() {
    }
    
    public Interceptor getInterceptor() {
        return interceptor;
    }
    
    public boolean isDeferred() {
        return true;
    }
}
