/*
 * Carries a call-site identity across Weblogic and JBoss remote calls. enterCallSite2 opens a call
 * site and stores it in this thread's ProbeState. injectAbbrevContext or putContextData writes it,
 * keyed by contextKey, into the outgoing message, either as an abbreviation or as a context-data
 * map entry, and exitCallSite2 closes it. enterRemoteInterception or extractContextFromArgs reads
 * such a string back and enters an interception method, and exitInterception later closes it by
 * handle. suppressCallSites and allowCallSites toggle the paused flag that stops enterCallSite2.
 */
package com.zendeno.agent.probe.interception;

import com.zendeno.agent.probe.ProbeHandler.CallSite;
import com.zendeno.agent.probe.structures.MethodRef;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflection.FieldAccessor;
import com.zendeno.agent.util.reflection.MethodInvoker;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * The probe used in terms of remote calls for Weblogic and JBoss.  
 */
public class RemoteContextProbe extends BaseProbe
{
	/**
	 * Marks the call-site string, both as the abbreviation prefix and as the map key;
	 * findRemoteContext strips it before parsing.
	 */
	private static final String contextKey = "__ejt.rcs";
	/**
	 * Each invoker is looked up lazily from the class of the first object seen and then reused. A
	 * lookup that found no method is cached too, so later calls keep returning early.
	 */
	private MethodInvoker contextDataGetter;
	private MethodInvoker outboundAbbrevsGetter;
	private MethodInvoker addAbbrevMethod;
	private MethodInvoker inboundAbbrevsGetter;
	private FieldAccessor abbrevsField;
	
	/**
	 * Every method casts its value to ProbeState, so the paused flag, call site and handle are
	 * kept separately per thread.
	 */
	private ThreadLocal stateHolder = new ProbeStateHolder(this);
	
	/**
	 * While paused, enterCallSite2 opens no site. Nothing counts nesting, so one allowCallSites
	 * after two suppressCallSites unpauses.
	 */
	public void suppressCallSites(Class thiz, Object msg)
	{
		ProbeState probeState = (ProbeState)stateHolder.get();
		probeState.paused = true;
	}
	
	public void allowCallSites(Class thiz, Object msg)
	{
		ProbeState probeState = (ProbeState)stateHolder.get();
		probeState.paused = false;
	}
	
	/**
	 * Inserts the current call site into the abbreviations of the marshalling output stream.
	 */
	public void injectAbbrevContext(Class thiz, Object outboundMessageConnection, Object messageOutputStream) throws InvocationTargetException, IllegalAccessException
	{
		if (!isTracking())
			return;
		
		ProbeState s = (ProbeState)stateHolder.get();
		// Reads the call site without taking it, so exitCallSite2 can still close it.
		CallSite callSite = s.callSite;
		if (callSite == null)
			return;
		
		if (messageOutputStream == null)
			return;
		
		if (outboundAbbrevsGetter == null)
			outboundAbbrevsGetter = ReflectionUtil.lookupMethod(messageOutputStream.getClass(), "getAbbrevs", new Class[0]);
		if (outboundAbbrevsGetter.method == null)
			return;
		
		// the abbreviation table is accessed reflectively
		Object abbrevs = outboundAbbrevsGetter.method.invoke(messageOutputStream);
		if (abbrevs == null)
			return;
		
		if (addAbbrevMethod == null)
			addAbbrevMethod = ReflectionUtil.lookupMethod(abbrevs.getClass(), "addAbbrev", new Class[] { Object.class });
		if (addAbbrevMethod.method == null)
			return;
		
		// Appends the prefixed remote string as one more abbreviation, which findRemoteContext
		// recognises by its prefix.
		addAbbrevMethod.method.invoke(abbrevs, contextKey + callSite.toRemoteString());
	}
	
	/**
	 * Searches the abbreviations for an entry carrying the remote call site.
	 */
	private MethodRef findRemoteContext(Object abbreviatedStrings) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	{
		if (abbreviatedStrings == null)
			return null;
		
		if (inboundAbbrevsGetter == null)
			inboundAbbrevsGetter = ReflectionUtil.lookupMethod(abbreviatedStrings.getClass(), "getAbbrevs", new Class[0]);
		if (inboundAbbrevsGetter.method == null)
			return null;
		
		Object list = inboundAbbrevsGetter.method.invoke(abbreviatedStrings);
		
		if (abbrevsField == null)
			abbrevsField = ReflectionUtil.findField(list.getClass(), "abbrevs");
		if (abbrevsField.field == null)
			return null;
		
		Object abbrevStrings = abbrevsField.field.get(list);
		if (!(abbrevStrings instanceof Collection))
			return null;
		
		Iterator it = ((Collection)abbrevStrings).iterator();
		while (it.hasNext())
		{
			Object abbrev = it.next();
			if (!(abbrev instanceof String))
				continue;
			
			String abbrevStr = (String)abbrev;
			// The first String with the prefix wins, and non-String entries are skipped. E.g.
			// contextKey followed by R yields MethodRef.fromRemoteString(R).
			if (abbrevStr.startsWith(contextKey))
				return MethodRef.fromRemoteString(abbrevStr.substring(contextKey.length()));
		}
		
		return null;
	}
	
	/**
	 * Enters an interception method for the remote call site found in the abbreviations.
	 */
	public void enterRemoteInterception(Class thiz, Object protocolAbbrs, Object abbreviatedStrings) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException
	{
		if (!isTracking())
			return;
		
		MethodRef context = findRemoteContext(abbreviatedStrings);
		// When no context string is found the thread's state is left unchanged.
		if (context != null)
		{
			ProbeState s = (ProbeState)stateHolder.get();
			s.interceptionHandle = getInterceptorRecorder().getHandler().enterInterceptionMethod(context);
		}
	}
	
	public void exitRemoteCall(Class thiz, Object abbrs)
	{
		// Closes whatever interception this thread holds; abbrs is ignored.
		exitInterception();
	}
	
	public void putContextData(Class thiz, Object s, Object messageCollector) throws InvocationTargetException, IllegalAccessException
	{
		if (!isTracking())
			return;
		
		ProbeState state = (ProbeState)stateHolder.get();
		CallSite callSite = state.callSite;
		if (callSite == null)
			return;
		
		// The getter is resolved only once a non-null collector is seen; until then each call
		// returns at the next check.
		if (contextDataGetter == null && messageCollector != null)
			contextDataGetter = ReflectionUtil.findMethod(messageCollector.getClass(), "getContextData", new Class[0]);
		if (contextDataGetter == null || contextDataGetter.method == null)
			return;
		
		Map contextData = (Map)contextDataGetter.method.invoke(messageCollector);
		if (contextData != null)
			contextData.put(contextKey, callSite.toRemoteString());
	}
	
	/**
	 * Extracts context information from args. The last argument must be of type map in order to
	 * be used as context information.
	 */
	public void extractContextFromArgs(Class thiz, Object iiopMessage, Object[] args) throws InvocationTargetException, IllegalAccessException
	{
		if (!isTracking())
			return;
		
		if (args == null || args.length <= 0)
			return;
		
		Object lastArg = args[args.length-1];
		if (!(lastArg instanceof Map))
			return;
		
		Object value = ((Map)lastArg).get(contextKey);
		if (!(value instanceof String))
			return;
		
		MethodRef context = MethodRef.fromRemoteString((String)value);
		ProbeState probeState = (ProbeState)stateHolder.get();
		
		// Entering is skipped while this thread holds an open call site. E.g. args [x,
		// {contextKey: R}] with no call site enter the interception for R.
		if (context != null && probeState.callSite == null)
			probeState.interceptionHandle = getInterceptorRecorder().getHandler().enterInterceptionMethod(context);
	}
	
	public void exitRemoteCallOnFailure(Class thiz, Object iiopMessage)
	{
		// The same close as exitRemoteCall; iiopMessage is ignored.
		exitInterception();
	}
	
	private void exitInterception()
	{
		ProbeState probeState = (ProbeState)stateHolder.get();
		// Taking resets the handle to 0, so a second exit on the same thread does nothing; the
		// handler gets null as its second argument.
		long interceptionContext = probeState.takeInterceptionHandle();
		if (interceptionContext != 0)
		{
			getInterceptorRecorder().getHandler().exitInterceptionMethod(interceptionContext, null);
		}
	}
	
    public void enterCallSite2(String methodName, Class thiz, Object msgOutputStream)
    {
		if (!isTracking())
			return;
		
		// Unless paused, opens a site named by the intercepted class and methodName. Any earlier
		// callSite is overwritten, not closed.
		ProbeState probeState = (ProbeState)stateHolder.get();
		if (!probeState.paused)
		{
			String name = thiz.getName();
			CallSite callSite = getInterceptorRecorder().getHandler().enterCallSite(name, methodName);
			probeState.callSite = callSite;
		}
    }
    
    public void exitCallSite2(String methodName, Class thiz, Object msgOutputStream)
    {
		// No isTracking check here, so a site opened while tracking is still closed after tracking
		// stops. The handler's exitCallSite runs only when this thread held a site.
		ProbeState probeState = (ProbeState)stateHolder.get();
		CallSite callSite = probeState.takeCallSite();
		if (callSite != null)
			getInterceptorRecorder().getHandler().exitCallSite();
    }
	
	/**
	 * Eleven definitions, with class names in both dotted and slash-separated form, and null
	 * descriptors for sendReceive, sendAsync and invokeMethod. The three ServerRef invoke hooks
	 * share the wlServer tag and parameter index 1; the last definition clears its enter parameter
	 * indices.
	 */
	public InterceptionMethod[] getInterceptionMethods()
	{
		return new InterceptionMethod[]{
				
    			new InterceptionDefinition("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)
    				.setTag("wlWriteMsgAbbrevs")
    				.setEnterParameterIndices(new int[] { 0 }),

				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 16640)
					.setTag("client_sendOneWay"),

				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null, 16640)
					.setTag("client_sendReceive"),
				
				new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null, 16640)
					.setTag("client_sendAsync"),
					
				new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
					.setTag("wlServer")
					.setEnterParameterIndices(new int[] { 1 }),
				
				new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
					.setTag("wlServer")
					.setEnterParameterIndices(new int[] { 1 }),
				
				new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke",
						"(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
					.setTag("wlServer")
					.setEnterParameterIndices(new int[] { 1 }),
								
				new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)
				.setTag("wlLookup"),
				
				new InterceptionDefinition("org/jboss/ejb/client/remoting/AbstractMessageWriter","writeAttachments", 
						"(Ljava/io/ObjectOutput;Lorg/jboss/ejb/client/EJBClientInvocationContext;)V", 6144)
					.setTag("jbWriteAttachments")
					.setEnterParameterIndices(new int[] { 1 }),
				
				new InterceptionDefinition("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver","processInvocation",  
						"(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)
					.setTag("client_processInvocation"),
				
				new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler","invokeMethod", null, 16640)
					.setTag("jbServer")
					.clearEnterParameterIndices()
				
		};
	}
}
