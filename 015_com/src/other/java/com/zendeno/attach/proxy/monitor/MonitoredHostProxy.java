/*
 * Reaches sun.jvmstat.monitor classes through the attach class loader: Loader builds a
 * HostProvider proxy with ProxyFactory.createStatic over MonitoredHost and creates VmIdentifier
 * objects by reflection. A caller gets a host from HostProvider.getMonitoredHost, builds an
 * identifier with newVmIdentifier and passes it to getMonitoredVm, whose parameter is typed Object
 * and annotated with the VmIdentifier class name.
 */
package com.zendeno.attach.proxy.monitor;

import com.zendeno.attach.AttachDirectories;
import com.zendeno.attach.proxy.core.ProxyFactory;
import com.zendeno.attach.proxy.core.TargetClassName;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

public interface MonitoredHostProxy
{
	class Loader
	{
		private static volatile HostProvider instance;
		/**
		 * Cached after the first successful lookup, so later newVmIdentifier calls skip class
		 * loading and only invoke the constructor.
		 */
		private static volatile Constructor<?> vmIdentifierConstructor;

		public static HostProvider getStatic()
		{
			if (instance == null)
			{
				try
				{
					ClassLoader classLoader = AttachDirectories.getAttachClassLoader();
					Class c = classLoader.loadClass("sun.jvmstat.monitor.MonitoredHost");
					instance = ProxyFactory.createStatic(HostProvider.class, c);
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException(e);
				}
			}
			return instance;
		}

		/**
		 * Each reflective failure, including an exception thrown by the VmIdentifier constructor
		 * itself (which arrives as InvocationTargetException), is rethrown as a RuntimeException
		 * with the original as its cause.
		 */
		public static Object newVmIdentifier(String identifier)
		{
			final Object result;
			try
			{
				if (vmIdentifierConstructor == null)
				{
					ClassLoader classLoader = AttachDirectories.getAttachClassLoader();
					Class cls = classLoader.loadClass("sun.jvmstat.monitor.VmIdentifier");
					vmIdentifierConstructor = cls.getConstructor(String.class);
				}
				result = vmIdentifierConstructor.newInstance(identifier);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException(e);
			}
			return result;
		}
	}

	interface HostProvider
	{
		MonitoredHostProxy getMonitoredHost(String hostIdentifier)
				throws MonitorException, URISyntaxException;
	}

	MonitoredHostFinder getMonitoredVm(@TargetClassName("sun.jvmstat.monitor.VmIdentifier") Object vmIdentifier)
			throws MonitorException;
}
