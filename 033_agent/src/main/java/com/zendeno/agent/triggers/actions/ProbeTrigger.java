/*
 * Wraps an interceptor probe in a ProbeInterceptorContext and registers it with the agent as soon
 * as the trigger is built. The probe's work therefore happens through interception rather than
 * through fire, which does nothing. The probe comes either from a configured class name or,
 * through the protected constructor, from a subclass.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class ProbeTrigger extends Action {
    private ProbeInterceptorContext probeWrapper;

    /**
     * A null className leaves probeWrapper null and registers nothing. If loading the class or
     * creating it through its no-argument constructor fails, the error goes to stderr and
     * probeWrapper also stays null. Callers of getProbeWrapper must therefore allow for null.
     */
    public ProbeTrigger(ConfigElement config) {
        final String className = config.getString(ConfigUtil.CLASS_NAME);
        if (className != null) {
            try {
                InterceptorProbe probe = (InterceptorProbe)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Class clazz = Class.forName(className, true, ClassLoader.getSystemClassLoader());
                        return clazz.newInstance();
                    }
                });
                probeWrapper = new ProbeInterceptorContext(probe);
                Agent.registerTriggerProbe(probeWrapper);
            } catch (PrivilegedActionException ex) {
                System.err.println("ZendeNo> Could not instantiate probe " + className);
                System.err.println("ZendeNo> " + ex);
            }
        }
    }

    protected ProbeTrigger(InterceptorProbe probe) {
        probeWrapper = new ProbeInterceptorContext(probe);
        Agent.registerTriggerProbe(probeWrapper);
    }

    public void fire() {
    }

    public ProbeInterceptorContext getProbeWrapper() {
        return probeWrapper;
    }

    public boolean isActive() {
        return true;
    }
}
