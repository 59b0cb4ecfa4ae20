/*
 * Times JNDI operations on Context and DirContext objects and adds them as annotations.
 * interceptionEnter pushes a payload, or null when CPU recording is off, onto a per-thread stack;
 * interceptionExit pops it and records only the outermost naming call, so calls nested within it
 * add no annotation of their own. The exceptional exit only pops, keeping the stack balanced
 * without recording the failed call.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.interceptor.ThreadLocalStack;

import javax.naming.Context;

public class JndiInterceptor extends BaseInterceptor {
	/**
	 * Per-thread stack, one entry per active naming call, nested or not.
	 */
	private ThreadLocalStack stack = new ThreadLocalStack();

	public short getTypeId() {
		return -3;
	}

	public InterceptionMethod[] getInterceptionMethods() {
		// Covers both the Name and the String overloads of each Context and DirContext operation,
		// so a call is seen whichever overload is used.
		return new InterceptionMethod[] {
				// Context
				new InterceptionMethod("lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
				new InterceptionMethod("lookup", "(Ljava/lang/String;)Ljava/lang/Object;"),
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
				
				// DirContext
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

	public void interceptionEnter(Object instance, String methodClass, String methodName, String methodSignature, Object[] parameters) {
		if (instance == null)
			return;
		
		// The same check guards all three callbacks, so every push here has a matching pop.
		if (isContextCall(instance)) {			
			if (Agent.isCpuRecording()) {
				// Built from the arguments at entry, since only the method name and arguments are
				// available here.
				String description = buildDescription(methodName, parameters);
				NamingPayload payload = new NamingPayload(description);
				// Filled at entry so that calculateTime at exit can measure the call.
				AnnotationHandler.fillAnnotationInfo(payload, true);
				stack.push(payload);
			} else {
				// Null is pushed when CPU recording is off, to keep the depth right for the
				// matching pop.
				stack.push(null);
			}
			
		}			
	}

	public void interceptionExit(Object instance, String methodClass, String methodName, String methodSignature, Object returnValue) {
		if (instance == null)
			return;

		// update payload info and save annotation
		if (isContextCall(instance)) {
			NamingPayload payload = (NamingPayload) stack.pop();
			// An empty stack after the pop means this was the outermost naming call; for a lookup
			// that delegates to a wrapped context, the inner exit leaves the outer entry on the
			// stack, so only the outer call is recorded.
			if ((payload != null) && (stack.isEmpty())) {
				AnnotationHandler.calculateTime(payload);
				AnnotationHandler.addAnnotation(payload, true);
			}
		}
	}

	public void interceptionExceptionExit(Object instance, String methodClass, String methodName, String methodSignature,
			Throwable exception) {
		if (instance == null)
			return;

		// pop stack
		if (isContextCall(instance)) {
			// The payload is dropped, so calls ending in an exception add no annotation.
			stack.pop();
		}
	}

	// only calls on naming contexts are recorded
	private boolean isContextCall(Object instance) {
		return (instance instanceof Context);
	}

	// returns a description with the name and, for searches, the filter
	private String buildDescription(String methodName, Object[] parameters) {
		
		// For searches the second argument is shown as filter; search("ou=people", "(uid=x)",
		// controls) gives "[NAME] ou=people [FILTER](uid=x)", and for the Attributes overloads the
		// attribute set's toString is shown instead.
		if (methodName.startsWith("search")) {
			return new StringBuffer().append("[NAME] ").append(parameters[0].toString()).append(" [FILTER]").append(parameters[1].toString()).toString();
		} else {
			return new StringBuffer().append("[NAME] ").append(parameters[0].toString()).toString();
		}
	}
		
	// own payload type for recording times of naming operations
	private static class NamingPayload extends BasePayloadInfo {
		/**
		 * Hides the description field of the base class, so getDescription and setDescription use
		 * this one.
		 */
		private String description;

		public NamingPayload(String description) {
			this.description = description;
		}

		public int getType() {
			return -3;
		}

		public String getDescription() {
			// A null description is shown as "[null]".
			return description == null ? "[null]" : description;
		}

		public void setDescription(String description) {
			this.description = description;
		}		
	}
}
