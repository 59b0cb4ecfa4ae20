/*
 * Describes one method interception: the inherited class, method and signature, a flag bitmask,
 * the parameter indices captured on entry and exit, an interceptor id, a handler, a recording set,
 * and tag and label strings. Query methods test individual flag bits, most setters return this for
 * chaining, and equals and hashCode cover only part of this state.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.intercept.InterceptorHandler;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Arrays;
import java.util.Set;

public class InterceptionDefinition extends InterceptionMethod {

	/**
	 * Both index fields start as this one shared empty array, so their getters return it, not
	 * null, until a clear method runs.
	 */
	private final static int[] EMPTY_INDICES = {};
	
	/**
	 * The constants are named by their bit values, and the hex masks below use the same bits; for
	 * example, 0x2000 is FLAG_VALUE_8192.
	 */
	public static final int FLAG_VALUE_2 = 2;
	public static final int FLAG_VALUE_4 = 4;
	public static final int FLAG_VALUE_16 = 16;
	public static final int FLAG_VALUE_32 = 32;
	public static final int FLAG_VALUE_64 = 64;
	public static final int FLAG_VALUE_256 = 256;
	public static final int FLAG_VALUE_512 = 512;
	public static final int FLAG_VALUE_1024 = 1024;
	public static final int FLAG_VALUE_2048 = 2048;
	public static final int FLAG_VALUE_4096 = 4096;
	public static final int FLAG_VALUE_8192 = 8192;
	public static final int FLAG_VALUE_16384 = 16384;

	private int flags;
	private int[] enterParameterIndices = EMPTY_INDICES;
	private int[] exitParameterIndices = EMPTY_INDICES;
	private int interceptorId = Integer.MAX_VALUE;
	private InterceptorHandler instrumentationTarget;
	private Set recordingSet;
	private String tag, label;

	public InterceptionDefinition(String className, String methodName, String methodSignature, int flags) {
		super(className, methodName, methodSignature);
		this.flags = flags;
	}

	public InterceptionDefinition(String methodName, String methodSignature, int flags) {
		this(null, methodName, methodSignature, flags);
	}
	
	/**
	 * Copies only the class, method, signature, flags and tag, so the indices, interceptor id,
	 * label, handler and recording set revert to their defaults.
	 */
	public InterceptionDefinition(InterceptionDefinition orig) {
		this(orig.getClassName(), orig.getMethodName(), orig.getMethodSignature(), orig.getFlags());
		setTag(orig.getTag());
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int[] getExitParameterIndices() {
		return exitParameterIndices;
	}

	/**
	 * Sets null rather than the empty default, so code that reads the indices afterward must
	 * handle null.
	 */
	public InterceptionDefinition clearExitParameterIndices() {
		exitParameterIndices = null;
		return this;
	}

	public InterceptionDefinition clearEnterParameterIndices() {
		enterParameterIndices = null;
		return this;
	}

	/**
	 * Stores the given array itself; a call with no arguments sets an empty array.
	 */
	public InterceptionDefinition setExitParameterIndices(int... exitParameterIndices) {
		this.exitParameterIndices = exitParameterIndices;
		return this;
	}

	public String getTag() {
		return tag;
	}

	public InterceptionDefinition setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * The four allowed tests are true while their bit is clear: setting 0x2000 (8192) disables
	 * entry, 0x400 (1024) exit, 0x800 (2048) return and 0x1000 (4096) exception.
	 */
	public boolean isEntryAllowed() {
		return (getFlags() & 0x2000) == 0;
	}

	public boolean isExitAllowed() {
		return (getFlags() & 0x400) == 0;
	}

	public boolean isReturnAllowed() {
		return (getFlags() & 0x800) == 0;
	}

	public boolean isExceptionAllowed() {
		return (getFlags() & 0x1000) == 0;
	}

	public boolean isSynthetic() {
		return (getFlags() & 0x4000) > 0;
	}

	public int[] getEnterParameterIndices() {
		return enterParameterIndices;
	}

	public InterceptionDefinition setEnterParameterIndices(int... enterParameterIndices) {
		this.enterParameterIndices = enterParameterIndices;
		return this;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public void setInterceptorId(int interceptorId) {
		this.interceptorId = interceptorId;
	}

	public InterceptorHandler getInstrumentationTarget() {
		return instrumentationTarget;
	}

	public void setInstrumentationTarget(InterceptorHandler instrumentationTarget) {
		this.instrumentationTarget = instrumentationTarget;
	}

	public Set getRecordingSet() {
		return recordingSet;
	}

	public void setRecordingSet(Set recordingSet) {
		this.recordingSet = recordingSet;
	}
	
	public boolean isSamplingEnabled() {
		return (getFlags() & 0x20) > 0;
	}

	public boolean isTelemetryEnabled() {
		return (getFlags() & 0x100) > 0;
	}

	/**
	 * 0x270 is 16+32+64+512, so any of those bits makes this true: flags 32 gives true, while
	 * flags 6 gives false.
	 */
	public boolean hasMonitorFlags() {
		return (getFlags() & 0x270) > 0;
	}

	public boolean isNamedMethod() {
		return getMethodName() != null && getMethodName().length() > 0 &&
			getMethodSignature() != null && getMethodSignature().length() > 0;
	}

	/**
	 * Requires bit 0x10 (16) and a null or empty method name; the signature is not checked.
	 */
	public boolean isUnnamedEntry() {
		return (getFlags() & 0x10) > 0 && (getMethodName() == null || getMethodName().length() == 0);
	}

	/**
	 * Compares only superclass state, flags and entry indices. Definitions that differ just in
	 * exit indices, tag, label, interceptor id, handler or recording set are therefore equal, and
	 * the getClass check keeps subclasses unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		InterceptionDefinition that = (InterceptionDefinition) o;

		if (flags != that.flags) return false;
		if (!Arrays.equals(enterParameterIndices, that.enterParameterIndices)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + flags;
		result = 31 * result + Arrays.hashCode(enterParameterIndices);
		return result;
	}

	@Override
	public String toString() {
		return "InterceptionDefinition{" +
				"flags=" + flags +
				", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
				", interceptorId=" + interceptorId +
				", instrumentationTarget=" + instrumentationTarget +
				"} " + super.toString();
	}
	
	public void setMethodSignature(String methodSignature) {
	    this.methodSignature = methodSignature;
    }
}
