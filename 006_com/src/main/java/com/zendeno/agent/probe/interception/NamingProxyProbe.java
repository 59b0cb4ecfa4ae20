/*
 * Records which remote interface a JBoss or Weblogic naming proxy stands for, storing it in the
 * shared ProbeFieldSet keyed by the proxy's class. getInterceptionMethods names three hook points,
 * and registerProxy, registerProxyTarget and registerWeblogicProxy write the entries.
 * registerProxy and registerWeblogicProxy return early for a class that already has an entry, and
 * mark a class they cannot resolve with type 0. Each register method adds an entry only after
 * setType accepts type 13 for the class.
 */
package com.zendeno.agent.probe.interception;

import com.zendeno.agent.probe.ProbeFieldSet;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Proxy;

/**
 * A probe that retrieves the remote interface names of EJB proxies
 * created by JBoss and Weblogic.
 */
public class NamingProxyProbe extends BaseProbe
{
	/**
	 * A new array is built on each call; only the first definition sets exit parameter indices.
	 */
	public InterceptionMethod[] getInterceptionMethods()
	{
		return new InterceptionMethod[] {
				
				new InterceptionDefinition(
						"org.jboss.ejb.client.naming.ejb.EjbNamingContext", 
						"doCreateProxy",
						"(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
						5120)
				.setTag("jbEjbProxy")
				.setExitParameterIndices(new int[] { 0 }),
				
				new InterceptionDefinition("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1", "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", 5120)
				.setTag("jbNaming"),

				new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 5120)
				.setTag("wlNaming")
				
		};
	}
	
	/**
	 * Resolves and stores the interface name once per proxy class; returnType and javaEnv are not
	 * read.
	 */
	public void registerProxy(Object proxy, Class returnType, Object javaEnv)
	{
		if (proxy == null)
			return;
		
		ProbeFieldSet p = ProbeFieldSet.getInstance();
		if (p.getEntry(proxy.getClass()) != null)
			return;
		
		String interfaceName = resolveProxyInterface(proxy);
		if (interfaceName == null)
		{
			// register the class with type 0 so it is not resolved again
			p.setType(proxy.getClass(), 0);
			return;
		}
		
		// The same value 13 is given to setType and addEntry, and addEntry runs only when setType
		// returns true.
		if (p.setType(proxy.getClass(), 13))
			p.addEntry(proxy.getClass(), proxy.getClass().getName(), interfaceName, 13);
	}

	/**
	 * Picks one interface name: the only interface if there is exactly one, otherwise the first
	 * whose name does not start with org.jboss, falling back to the first interface. E.g.
	 * [org.jboss.ejb.client.X, app.Cart] gives app.Cart. Any Throwable is swallowed and the name
	 * found so far is returned; with zero interfaces the fallback index throws, so the result is
	 * null.
	 */
	private String resolveProxyInterface(Object proxy)
	{
		String interfaceName = null;

		try
		{
			if (isEjbProxy(proxy))
			{
				Class[] remoteInterfaces = proxy.getClass().getInterfaces();
				if (remoteInterfaces.length == 1)
				{
					interfaceName = remoteInterfaces[0].getName();
				}
				else
				{
					// prefer the first interface that does not belong to JBoss
					for (Class interfaceClazz : remoteInterfaces)
					{
						String name = interfaceClazz.getName();
						if (name.startsWith("org.jboss"))
							continue;
						
						interfaceName = name;
						break;
					}
					
					if (interfaceName == null)
						interfaceName = remoteInterfaces[0].getName();
				}
			}
		} catch (Throwable t) {}
		
		return interfaceName;
	}
	
	private boolean isEjbProxy(Object proxy)
	{
		if (proxy instanceof Proxy)
		{
			Class invocationHandlerClass = Proxy.getInvocationHandler(proxy).getClass();
			while (invocationHandlerClass != null)
			{
				if (invocationHandlerClass.getName().equals("org.jboss.ejb.client.EJBInvocationHandler"))
				{
					return true;
				}
				invocationHandlerClass = invocationHandlerClass.getSuperclass();
			}
		}	
		return true;
	}
	
	/**
	 * Registers the name of the given target class for the class of the proxy.
	 */
	public void registerProxyTarget(Object proxy, Class returnType, Object javaEnv, Class targetClass)
	{
		// Unlike registerProxy there is no getEntry check, and the stored name comes from
		// targetClass rather than from the proxy's interfaces; returnType and javaEnv are unused.
		if (proxy == null || targetClass == null)
			return;
		
		ProbeFieldSet p = ProbeFieldSet.getInstance();
		
		if (p.setType(proxy.getClass(), 13))
			p.addEntry(proxy.getClass(), proxy.getClass().getName(), targetClass.getName(), 13);
	}
	
	/**
	 * Resolves a name only for proxy classes that implement weblogic.ejb.spi.BusinessObject.
	 * Otherwise the index is -1, the name stays null and the class is marked with type 0.
	 */
	public void registerWeblogicProxy(Object proxy, Class returnType, Object javaEnv)
	{
		if (proxy == null)
			return;
		
		ProbeFieldSet p = ProbeFieldSet.getInstance();
		if (p.getEntry(proxy.getClass()) != null)
			return;
		
		String interfaceName = null;
		
		Class[] remoteInterfaces = proxy.getClass().getInterfaces();
		int index = findBusinessObjectIndex(remoteInterfaces);
		if (index > -1)
		{
			interfaceName = pickOtherInterface(remoteInterfaces, index);
		}
		if (interfaceName == null)
		{
			// register the class with type 0 so it is not resolved again
			p.setType(proxy.getClass(), 0);
			return;
		}
		
		if (p.setType(proxy.getClass(), 13))
			p.addEntry(proxy.getClass(), proxy.getClass().getName(), interfaceName, 13);
	}
	
	/**
	 * Chooses an interface other than the one at index. With exactly two it is the other one; with
	 * more, the first non-weblogic name, else the first other one. E.g.
	 * [weblogic.ejb.spi.BusinessObject, weblogic.X, app.Cart] with index 0 gives app.Cart. With a
	 * single interface both loops skip it and null is returned.
	 */
	private String pickOtherInterface(Class[] remoteInterfaces, int index)
	{
		String interfaceName = null;
		if (remoteInterfaces.length == 2)
		{
			interfaceName = remoteInterfaces[index == 0 ? 1 : 0].getName();
		}
		else
		{
			// prefer the first interface that does not belong to Weblogic
			for (int i = 0; i < remoteInterfaces.length; ++i)
			{
				if (i == index)
					continue;
				
				Class clazz = remoteInterfaces[i];
				if (clazz.getName().startsWith("weblogic"))
					continue;
				
				interfaceName = clazz.getName();
				break;
			}
			
			if (interfaceName == null)
			{
				for (int i = 0; i < remoteInterfaces.length; ++i)
				{
					if (i == index)
						continue;
					
					interfaceName = remoteInterfaces[i].getName();
					break;
				}

			}
		}
		return interfaceName;
	}
	
	/**
	 * Linear search by exact name that returns the first matching position, or -1.
	 */
	private int findBusinessObjectIndex(Class[] remoteInterfaces)
	{
		for (int i = 0; i < remoteInterfaces.length; ++i)
		{
			if (remoteInterfaces[i].getName().equals("weblogic.ejb.spi.BusinessObject"))
				return i;
		}
		return -1;
	}
	
}
