/*
 * Reports thread waits and thread lifecycle to the agent. On entry to SWT Display.sleep it
 * overrides the agent's thread status and tells LockManager a sleep began. On exit, normal or by
 * exception, handleExit undoes the status override. Other branches flag static "sleep" calls,
 * register the receiver on "start" calls, and record a Thread's name from a single String
 * argument.
 */
package com.zendeno.agent.probe.threads;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

public class DisplaySleepProbe extends AbstractAnnotationProbe {
	public static final String DISPLAY_CLASS = "org/eclipse/swt/widgets/Display";

	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
			new InterceptionMethod(DISPLAY_CLASS, "sleep", "()Z")
		};
	}

	public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class cls, String className, String methodName,
		String descriptor, Object[] arguments) {
		// The Display class is matched first, so its sleep sets the override status as well as the
		// sleep flag, while a static sleep only sets the flag.
		if (className.equals(DISPLAY_CLASS)) {
			Agent.setOverrideThreadStatus(2);
			LockManager.handleSleep(true);
		} else if (object == null) {
			if (methodName.equals("sleep")) {
				LockManager.handleSleep(true);
			}
		} else if (methodName.equals("start")) {
			Agent.registerThreadStart(object);
		} else if (arguments.length == 1 && object instanceof Thread && arguments[0] instanceof String) {
			Agent.setThreadName((Thread) object, (String) arguments[0]);
		}
	}

	public void interceptionExit(InterceptorContext interceptorContext, Object object, Class cls, String className, String methodName, String descriptor,
		Object result) {
		handleExit(object, className, methodName);
	}

	/**
	 * Both exit paths share this method, so the status reset and the end of a static sleep happen
	 * even when the call throws. The start and naming branches of enter have no exit step.
	 */
	private void handleExit(Object object, String className, String methodName) {
		if (className.equals(DISPLAY_CLASS)) {
			Agent.resetOverrideThreadStatus();
		} else if (object == null && methodName.equals("sleep")) {
			LockManager.handleSleep(false);
		}
	}

	public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class cls, String className, String methodName, String descriptor,
		Throwable throwable) {
		handleExit(object, className, methodName);
	}
}
