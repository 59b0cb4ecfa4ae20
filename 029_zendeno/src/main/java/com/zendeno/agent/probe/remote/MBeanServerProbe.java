/*
 * Intercepts MBean server creation and the platform MBean server lookup, passing each returned
 * server to a handler. A per-thread CallDepth counter tracks the nesting of enterCall and
 * leaveCall, so registerServer registers the agent's MBeans only when its own leave brings that
 * thread's depth back to zero.
 */
package com.zendeno.agent.probe.remote;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JmxMBeanRegistrar;

import javax.management.MBeanServer;

public class MBeanServerProbe extends InterceptionProbe
{
	private ThreadLocal<CallDepth> depthCounter;

	public MBeanServerProbe()
	{
		this(true);
	}

	public MBeanServerProbe(boolean active)
	{
		super(active);
		// Each thread gets its own counter, so nesting on one thread never affects another.
		depthCounter = ThreadSupportProvider.getSupport().createThreadLocal(() -> new CallDepth());
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods()
	{
		return new InterceptionDefinition[]
		{
				new InterceptionDefinition("javax/management/MBeanServerBuilder", "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;", 32L).handler("newMBeanServer").passReturnValue(true),
				new InterceptionDefinition("java/lang/management/ManagementFactory", "getPlatformMBeanServer", "()Ljavax/management/MBeanServer;", 5120L).handler("getPlatformMBeanServer").passReturnValue(true)
		};
	}

	public void leaveCall()
	{
		depthCounter.get().leave();
	}

	public void enterCall()
	{
		depthCounter.get().enter();
	}

	public void registerServer(MBeanServer server)
	{
		// This leave counts as the exit for a matching enterCall. Depth 1 goes to 0 and
		// registration runs, while depth 2 goes to 1 and nothing is registered.
		if (depthCounter.get().leave())
		{
			MBeanManager.registerMBeans(server);
		}
	}

	public void handlePlatformServer(MBeanServer server)
	{
		if (zendeno)
		{
			JmxMBeanRegistrar.register(server);
		}
	}

	private static class CallDepth
	{
		private int depth;

		public CallDepth()
		{
			depth = 0;
		}

		public void enter()
		{
			depth++;
		}

		public boolean leave()
		{
			// Pre-decrement, so this returns true exactly when the call brings depth back to zero.
			// A leave without a matching enter goes to -1 and returns false.
			return --depth == 0;
		}
	}
}
