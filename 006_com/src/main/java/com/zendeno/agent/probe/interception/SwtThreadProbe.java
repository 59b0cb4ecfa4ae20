/*
 * Forwards SWT Display.sleep and thread events to static Agent and LockManager calls. beginSleep
 * and endSleep report the current thread as sleeping and then no longer sleeping.
 * overrideThreadStatus and resetThreadStatus set and clear a status override in the same paired
 * way. The OnError variants reuse the normal exit methods.
 */
package com.zendeno.agent.probe.interception;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.annotation.InterceptedMethod;
import com.zendeno.agent.probe.annotation.InterceptedMethods;
import com.zendeno.agent.probe.annotation.ValueType;
import com.zendeno.agent.probe.structures.InterceptionMethod;

@InterceptedMethods(methods =
{ 
		@InterceptedMethod(name = "setName", parameterType = ValueType.OBJECT, flags = 5120, returnType = ValueType.VOID),
		@InterceptedMethod(name = "sleep", returnType = ValueType.VOID),
		@InterceptedMethod(name = "start", flags = 6144),
		
})
public class SwtThreadProbe extends BaseProbe
{
	// Internal slash-separated class name, the form that the definition in getInterceptionMethods
	// uses.
	public static final String DISPLAY_CLASS = "org/eclipse/swt/widgets/Display";
	
	public InterceptionMethod[] getInterceptionMethods()
	{
		return new InterceptionMethod[] { new InterceptionDefinition(DISPLAY_CLASS, "sleep", "()Z", 256)
			.setTag("swtSleep")
		};
	}
	
	public void beginSleep(Class thiz, Object display)
	{
		LockManager.handleSleep(Thread.currentThread(), true);
	}
	
	public void endSleep(Class thiz, Object display)
	{
		LockManager.handleSleep(Thread.currentThread(), false);
	}

	// Delegates to endSleep so the sleep flag is cleared even when the intercepted call throws;
	// the Throwable is not inspected.
	public void endSleepOnError(Throwable x, Class thiz, Object display) 
	{
		endSleep(thiz, display);
	}

	public void overrideThreadStatus(Class thiz, Object display)
	{
		Agent.setOverrideThreadStatus(2);
	}
	
	public void resetThreadStatus(Class thiz, Object display)
	{
		Agent.resetOverrideThreadStatus();		
	}

	public void resetThreadStatusOnError(Throwable x, Class thiz, Object display)
	{
		resetThreadStatus(thiz, display);
	}
	
	public void setThreadName(Class thiz, Thread thread, String name)
	{
		Agent.setThreadName(thread, name);
	}
	
	public void onThreadStart(Class thiz, Object thread)
	{
		Agent.registerThreadStart(thread);
	}
}
