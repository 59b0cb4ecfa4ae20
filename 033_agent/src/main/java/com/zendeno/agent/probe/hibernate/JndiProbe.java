/*
 * Times JNDI naming and directory operations and reports each outermost one as a "Query" payload
 * and custom event. getInterceptionMethods lists the lookup, bind, list, attribute, schema and
 * search signatures to hook. interceptionEnter builds a query text from the method name and first
 * arguments and pushes it on queryStack. interceptionExit pops it and reports it only when the
 * stack is empty again, while interceptionExceptionExit pops without reporting, so a failed
 * operation yields no payload. getMetaData declares the "JNDI" probe with payload, events and
 * telemetry on, a "Queries" count telemetry and the "Query" custom type.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import javax.naming.Context;

public class JndiProbe extends AbstractAnnotationProbe {

	/**
	 * Holds one JndiQueryInfo for each JNDI call pushed by interceptionEnter and not yet popped by
	 * an exit handler, so its emptiness after a pop tells whether the exiting call was the
	 * outermost.
	 */
	private ThreadLocalStack queryStack = new ThreadLocalStack();

	/**
	 * Used as the depth for both the "Queries" count telemetry and the custom event.
	 */
	private static final int ZERO_DEPTH = 0;

	/**
	 * Each entry pairs a method name with its JVM descriptor, so the Name and String overloads of
	 * one method need separate entries.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionMethod("lookup","(Ljavax/naming/Name;)Ljava/lang/Object;"),
				new InterceptionMethod("lookup","(Ljava/lang/String;)Ljava/lang/Object;"),
				new InterceptionMethod("lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
				new InterceptionMethod("lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;"),
				new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
				new InterceptionMethod("bind", "(Ljava/lang/String;Ljava/lang/Object;)V"),
				new InterceptionMethod("rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
				new InterceptionMethod("rebind", "(Ljava/lang/String;Ljava/lang/Object;)V"),
				new InterceptionMethod("unbind", "(Ljavax/naming/Name;)V"),
				new InterceptionMethod("unbind", "(Ljava/lang/String;)V"),
				new InterceptionMethod("rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V"),
				new InterceptionMethod("rename", "(Ljava/lang/String;Ljava/lang/String;)V"),
				new InterceptionMethod("list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("destroySubcontext", "(Ljavax/naming/Name;)V"),
				new InterceptionMethod("destroySubcontext", "(Ljava/lang/String;)V"),
				new InterceptionMethod("createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;"),
				new InterceptionMethod("createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;"),
				new InterceptionMethod("getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;"),
				new InterceptionMethod("getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
				new InterceptionMethod("getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
				new InterceptionMethod("getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
				new InterceptionMethod("modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V"),
				new InterceptionMethod("modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V"),
				new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
				new InterceptionMethod("createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),
				new InterceptionMethod("search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),
				new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;")

		};
	}

	public ProbeMetaData getMetaData() {
		MetaDataImpl probeMetaData = (MetaDataImpl) ProbeMetaData.create("JNDI")
				.payload(true)
				.events(true)
				.telemetry(true);

		probeMetaData.addCountTelemetry("Queries", new int[] { ZERO_DEPTH });

		probeMetaData.customTypeNames(new String[] { "Query" });

		return probeMetaData;
	}

	public void interceptionEnter(InterceptorContext context, Object object, Class cls, String className, String methodName, String descriptor, Object[] args) {
		if (!context.isRecording()) {
			return;
		}

		// Calls without a receiver can't be on a Context, so they are skipped.
		if (object == null) {
			return;
		}

		// Only receivers that implement javax.naming.Context push an entry, so other classes with
		// matching method names leave the stack untouched.
		if (isJndiContext(object)) {
			// For example, lookup("java:comp/env/jdbc/ds") gives the query "[NAME]
			// java:comp/env/jdbc/ds".
			String query = buildQueryName(methodName, args);
			JndiQueryInfo jndiQueryInfo = new JndiQueryInfo(query);
			AnnotationHandler.fillAnnotationInfo(jndiQueryInfo, true);
			queryStack.push(jndiQueryInfo);
		}
	}

	public void interceptionExit(InterceptorContext context, Object object, Class cls, String className, String methodName, String descriptor, Object result) {
		if (object == null) {
			return;
		}

		if (isJndiContext(object)) {
			// The empty check avoids popping when enter pushed nothing for this call, for example
			// because recording was off at entry.
			if (!queryStack.isEmpty()) {
				JndiQueryInfo jndiQueryInfo = (JndiQueryInfo) queryStack.pop();
				// only the outermost nested call is reported
				if (jndiQueryInfo != null && queryStack.isEmpty()) {
					// Timing is finished here at exit. For example, an outer lookup pushes A and a
					// nested lookup pushes B; B's exit pops B but A remains, so B is dropped; A's
					// exit empties the stack, so A is timed and reported.
					jndiQueryInfo.calculateTime();

					// The same info object is sent both as payload and as the custom event at
					// depth ZERO_DEPTH.
					context.addPayloadInfo(jndiQueryInfo);
					context.addEvent(context.createCustomEvent(jndiQueryInfo, ZERO_DEPTH, null));
				}
			}
		}
	}

	public void interceptionExceptionExit(InterceptorContext context, Object object, Class cls, String className, String methodName, String descriptor, Throwable exception) {
		if (object == null) {
			return;
		}

		// Popping on an exception keeps the stack in step with enter; the failed call's entry is
		// discarded without timing. An outer call can still be reported after a nested call
		// throws.
		if (isJndiContext(object)) {
			if (!queryStack.isEmpty()) {
				queryStack.pop();
			}
		}
	}

	/**
	 * The instanceof test needs javax.naming.Context to load. If that class can't be found, the
	 * NoClassDefFoundError is caught and the object counts as not a context, so no entry is
	 * pushed.
	 */
	private boolean isJndiContext(Object object) {
		try {
			return object instanceof Context;
		} catch (NoClassDefFoundError e) {
			return false;
		}
	}

	/**
	 * Every listed method takes at least one argument and every search takes at least two, so
	 * args[0] and args[1] exist. For example, search("ou=people", "(uid=jo)", controls) gives
	 * "[NAME] ou=people [FILTER](uid=jo)". A search whose second argument is Attributes uses that
	 * object's toString.
	 */
	private String buildQueryName(String methodName, Object[] args) {
		String query;
		if (methodName.startsWith("search")) {
			query = "[NAME] " + describeArgument(args[0]) +" [FILTER]" + describeArgument(args[1]);
		} else {
			query = "[NAME] " + describeArgument(args[0]);
		}
		return query;
	}

	private String describeArgument(Object arg) {
		// A null argument prints as "<null>" instead of throwing from toString.
		return null ==  arg? "<null>": arg.toString();
	}

	/**
	 * Payload for one JNDI operation; the constructor's string is the query text from
	 * buildQueryName.
	 */
	private static class JndiQueryInfo extends BasePayloadInfo {
		public JndiQueryInfo(String string) {
			super(string);
		}

		public int getType() {
			return -3;
		}
	}
}
