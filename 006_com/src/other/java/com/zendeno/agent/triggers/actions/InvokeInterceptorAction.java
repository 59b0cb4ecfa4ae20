/*
 * Creates an interceptor probe and holds it as a `ProbeDelegate` that other code obtains through
 * `getInstrumentationTarget`; `execute` itself does nothing. The public constructor instantiates
 * the probe named by the descriptor's `className` attribute inside a privileged block. If that
 * attribute is missing or instantiation fails, the target stays null. The protected constructor
 * accepts an existing probe instead.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.InstrumentationTargetFactory;
import com.zendeno.agent.probe.intercept.InterceptorInstrumentationTarget;
import com.zendeno.agent.probe.intercept.ProbeDelegate;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.security.AccessController;
import java.security.PrivilegedActionException;

public class InvokeInterceptorAction extends TriggerAction {
    private ProbeDelegate instrumentationTarget;

    public InvokeInterceptorAction(XMLElement descriptor) {
        String invocationProbeClassName = descriptor.getStringAttribute("className");
        // Without a `className` attribute, no probe is created and `getInstrumentationTarget`
        // returns null.
        if (invocationProbeClassName != null) {
            try {
                // The closure runs under `doPrivileged`; a `PrivilegedActionException` wraps a
                // checked exception thrown inside it, and here it is only logged.
                InterceptorProbe invocationProbe = (InterceptorProbe) AccessController.doPrivileged(
                        new InvokeInterceptorActionClosure(this, invocationProbeClassName));
                initInstrumentationTarget(invocationProbe);
            } catch (PrivilegedActionException e) {
                System.err.println("ZendeNo> Could not instantiate probe " + invocationProbeClassName);
                System.err.println("ZendeNo> " + e);
            }
        }
    }

    private void initInstrumentationTarget(InterceptorProbe invocationProbe) {
        // The factory is tried first, and `InterceptorInstrumentationTarget` is used only when the
        // factory returns null.
        instrumentationTarget = InstrumentationTargetFactory.create(invocationProbe);
        if (instrumentationTarget == null)
            instrumentationTarget = new InterceptorInstrumentationTarget(invocationProbe, 0);
    }

    protected InvokeInterceptorAction(InterceptorProbe probe) {
        initInstrumentationTarget(probe);
    }

    @Override
    public void execute() {
        // Intentionally empty
    }

    @Override
    public boolean isTopLevelOnly() {
        // Reports this action as top-level only.
        return true;
    }

    public ProbeDelegate getInstrumentationTarget() {
        return instrumentationTarget;
    }

}
