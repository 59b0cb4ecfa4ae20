package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import com.zendeno.agent.probe.structures.InterceptionMethod;

/**
 * Records each given string as a one-time annotation. There is no enter/exit pairing and no
 * per-thread state.
 */
public class ClassInterceptor extends BaseInterceptor {
	public short getTypeId() {
		return -5;
	}

	public InterceptionMethod[] getInterceptionMethods() {
		// no interception methods are registered
		return null;
	}

	/**
	 * @param instance
	 *            the string to record
	 * @param methodName
	 *            the name of the called method
	 * @param methodSignature
	 *            the signature of the method
	 * @param parameters
	 *            all method parameters
	 */
	public void interceptionEnter(Object instance, String className, String methodName, String methodSignature,
			Object[] parameters) {
		// instance is cast to String, so any other type fails here.
		InternedStringPayload payload = new InternedStringPayload((String) instance);
		AnnotationHandler.fillAnnotationInfo(payload, true);
		// There is no exit event, so the difference is taken against the payload itself right
		// after it is filled.
		payload.calcDifference(payload);
		AnnotationHandler.addAnnotation(payload, false, false);
	}

	/**
	 * Ignore any exit events
	 */
	public void interceptionExit(Object instance, String className, String methodName, String methodSignature,
			Object returnValue) {
	}

	/**
	 * Ignore any exit events
	 */
	public void interceptionExceptionExit(Object instance, String className, String methodName, String methodSignature,
			Throwable exception) {
	}

	// payload with an interned description
	private static class InternedStringPayload extends BasePayloadInfo {
		private String text;

		public InternedStringPayload(String text) {
			// Interning makes equal texts share one String instance. clearState leaves it in place
			// for that reason.
			this.text = text.intern();
		}

		public String getDescription() {
			return text;
		}
		
		public int getType() {
			// Same value as ClassInterceptor.getTypeId.
			return -5;
		}

		public void clearState() {
			// descriptions are shared -> don't clear
		}
	}
}
