/*
 * Holds one method interception: the target class, method and signature come from
 * InterceptionMethod, and a long bit set of flags sits alongside them. The handler, captured
 * arguments, loader scope, hooks and ordering are set through chainable setters and alias methods
 * that return this. Predicates such as isCaptureArgs, getMatchType or isNotFastPath each test one
 * or more flag bits; passReturnValue is the only method here that edits a single bit in place.
 * copyShaded builds a renamed duplicate for a relocated package layout, while copy and clone
 * duplicate through the superclass clone. setMethodId checks earlier settings, so the handler name
 * and enter parameters must be set before calling it.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.recording.ProbeListener;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.Arrays;
import java.util.Set;

/**
 * Definition of an interception.
 */
public class InterceptionDefinition extends InterceptionMethod implements Cloneable {

	/**
	 * Shared zero-length default for both parameter index arrays, so their getters return an empty
	 * array rather than null until a setter or clearEnterParameterIndices replaces it.
	 */
	private static final int[] EMPTY_INTS = new int[0];

	/**
	 * Single-bit masks tested against flags; each name spells the hex value of its bit, e.g.
	 * FLAG_0400 is 0x400 = 1024.
	 */
	public static final long FLAG_2 = 2;
	public static final long FLAG_4 = 4;
	public static final long FLAG_0010 = 16;
	public static final long FLAG_0020 = 32;
	public static final long FLAG_0040 = 64;
	public static final long FLAG_0080 = 128;
	public static final long FLAG_0100 = 256;
	public static final long FLAG_0200 = 512;
	public static final long FLAG_0400 = 1024;
	public static final long FLAG_0800 = 2048;
	public static final long FLAG_1000 = 4096;

	/**
	 * Combined mask: 6144 = 0x1800 = FLAG_0800 | FLAG_1000, the two bits that isNotSlowPath and
	 * isNotInherited test.
	 */
	public static final long FLAG_1800 = 6144;

	/**
	 * Combined mask: 5120 = 0x1400 = FLAG_1000 | FLAG_0400.
	 */
	public static final long FLAG_1400 = 5120;
	public static final long FLAG_2000 = 8192;
	public static final long FLAG_4000 = 16384;
	public static final long FLAG_10000 = 65536;
	public static final long FLAG_20000 = 131072;
	public static final long FLAG_40000 = 262144;
	public static final long FLAG_80000 = 524288;
	public static final long FLAG_100000 = 1048576;
	/**
	 * 2104320 = 0x201C00, that is the FLAG_0400, FLAG_0800 and FLAG_1000 bits plus bit 21
	 * (0x200000).
	 */
	public static final long FLAG_201C00 = 2104320;
	public static final long FLAG_400000 = 4194304;
	public static final long FLAG_800000 = 8388608;
	/**
	 * Up to bit 30 the int shift stays positive and widens unchanged to long.
	 */
	public static final long FLAG_1000000 = 1 << 24;
	public static final long FLAG_2000000 = 1 << 25;
	public static final long FLAG_4000000 = 1 << 26;
	public static final long FLAG_8000000 = 1 << 27;
	public static final long FLAG_10000000 = 1 << 28;
	public static final long FLAG_20000000 = 1 << 29;
	public static final long FLAG_40000000 = 1 << 30;
	/**
	 * From bit 31 on the literal must be 1L: the int 1 << 31 is negative and would widen to a long
	 * with bits 31 to 63 all set.
	 */
	public static final long FLAG_80000000 = 1L << 31;
	public static final long FLAG_100000000 = 1L << 32;
	public static final long FLAG_200000000 = 1L << 33;
	public static final long FLAG_400000000 = 1L << 34;
	public static final long FLAG_800000000 = 1L << 35;
	public static final long FLAG_1000000000 = 1L << 36;
	public static final long FLAG_2000000000 = 1L << 37;
	public static final long FLAG_4000000000 = 1L << 38;
	public static final long FLAG_8000000000 = 1L << 39;
	public static final long FLAG_10000000000 = 1L << 40;


	/**
	 * Sentinel for unset integer values; methodId, replacedArgument and callbackIndex start at it.
	 */
	public static final int NO_ID = -1;


	private long flags;
	private int[] enterParameterIndices = EMPTY_INTS;
	private int[] exitParameterIndices = EMPTY_INTS;
	private String[] argumentTypes = null;
	/**
	 * Starts at Integer.MAX_VALUE, not NO_ID; copyShaded copies it and toString prints it, but
	 * equals and hashCode ignore it.
	 */
	private int interceptorId = Integer.MAX_VALUE;
	private ProbeListener instrumentationTarget;
	private Set<InterceptionMethod> dependentTargets;
	private String targetMethodName;
	private String descriptor;
	private LoaderContextType scope;
	private boolean includeSubclasses;
	private int methodId = NO_ID;
	private int order;
	/**
	 * Null until set; copyShaded rebuilds each element with shaded names, while the getters hand
	 * out the stored array itself.
	 */
	private InterceptionMethod[] enterHooks, exitHooks;
	private boolean enabled = true;
	private boolean exclusive, reentrant;
	private boolean instanceMethod = true;
	private InterceptionDefinition[] overriddenBy;


	/**
	 * Creates an {@link com.zendeno.agent.util.InterceptionDefinition} with the given class name, method name, method signature, and flags.
	 */
	public InterceptionDefinition(String className, String methodName, String methodSignature, long flags) {
		super(className, methodName, methodSignature);
		this.flags = flags;
	}

	public InterceptionDefinition(String methodName, String methodSignature, long flags) {
		// The class name stays null here, and shadeOwner keeps a null owner null when this
		// definition is shaded.
		this(null, methodName, methodSignature, flags);
	}

	/**
	 * Returns a shaded copy of this definition.
	 */
	public InterceptionDefinition copyShaded(String[] shades, LoaderContextType fromScope, LoaderContextType toScope) {
		// The shaded owner and descriptor go into a fresh instance; the remaining fields are then
		// copied one by one, with the index arrays, argument types and listener shared by
		// reference.
		InterceptionDefinition copy = new InterceptionDefinition(
				shadeOwner(shades, getClassName()),
				getMethodName(),
				shadeDescriptor(shades, getMethodSignature()),
				getFlags());
		// The check runs after the copy is built but before it is returned, so a caller never
		// receives a copy when FLAG_80000 is set.
		if ((flags & FLAG_80000) != 0) {
			throw new IllegalArgumentException("package selection not yet supported for shading");
		}
		// Identity comparison: only a scope that is fromScope moves to toScope; any other scope,
		// including null when fromScope is not null, is kept.
		copy.scope = (scope == fromScope) ? toScope : scope;
		copy.enterParameterIndices = enterParameterIndices;
		copy.exitParameterIndices = exitParameterIndices;
		copy.argumentTypes = argumentTypes;
		copy.interceptorId = interceptorId;
		copy.instrumentationTarget = instrumentationTarget;
		copy.targetMethodName = targetMethodName;
		copy.descriptor = descriptor;
		copy.includeSubclasses = includeSubclasses;
		copy.methodId = methodId;
		copy.order = order;
		copy.enterHooks = shadeMemberRefs(shades, enterHooks);
		copy.exitHooks = shadeMemberRefs(shades, exitHooks);
		copy.enabled = enabled;
		copy.exclusive = exclusive;
		copy.reentrant = reentrant;
		// dependentTargets, overriddenBy, feature, excludedWithin, replacedArgument,
		// callbackIndex, instanceFields and instanceMethod are not assigned here and keep their
		// defaults in the result.
		return copy;
	}

	/**
	 * A null array stays null; otherwise each hook is rebuilt as a plain InterceptionMethod with
	 * shaded owner and signature, leaving the source array untouched.
	 */
	private static InterceptionMethod[] shadeMemberRefs(String[] shades, InterceptionMethod[] refs) {
		if (refs == null) {
			return null;
		}
		InterceptionMethod[] copy = new InterceptionMethod[refs.length];
		for (int i = 0; i < refs.length; i++) {
			copy[i] = new InterceptionMethod(
					shadeOwner(shades, refs[i].getClassName()),
					refs[i].getMethodName(),
					shadeDescriptor(shades, refs[i].getMethodSignature()));
		}
		return copy;
	}

	/** Transform embedded class refs */
	private static String shadeDescriptor(String[] shades, String methodSig) {
		// shades holds pairs, old prefix at even index and new prefix after it; an odd length
		// throws ArrayIndexOutOfBoundsException. Every occurrence of "L" plus the old prefix is
		// replaced, e.g. pair {"org/a/", "x/org/a/"} turns "(Lorg/a/B;)V" into "(Lx/org/a/B;)V",
		// and later pairs see the output of earlier ones.
		if (methodSig != null) {
			for (int i = 0; i < shades.length; i += 2) {
				String fromPrefix = shades[i];
				String toPrefix = shades[i + 1];
				methodSig = methodSig.replace("L" + fromPrefix, "L" + toPrefix);
			}
		}
		return methodSig;
	}

	/**
	 * Performs shading on the owner.
	 */
	private static String shadeOwner(String[] shades, String owner) {
		if (owner != null) {
			// Only a leading prefix is rewritten: with the pair {"org/a/", "x/org/a/"}, "org/a/B"
			// becomes "x/org/a/B"; each pair is tested against the result of the previous pair.
			for (int i = 0; i < shades.length; i += 2) {
				String fromPrefix = shades[i];
				String toPrefix = shades[i + 1];
				if (owner.startsWith(fromPrefix)) {
					owner = toPrefix + owner.substring(fromPrefix.length());
				}
			}
		}
		return owner;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public int[] getExitParameterIndices() {
		return exitParameterIndices;
	}

	public InterceptionDefinition clearEnterParameterIndices() {
		// Sets null rather than the empty default, so the getter then returns null,
		// Arrays.hashCode yields 0 for it, and setMethodId fails its explicit-parameter check.
		this.enterParameterIndices = null;
		return this;
	}

	public InterceptionDefinition setExitParameterIndices(int... exitParameterIndices) {
		// The caller's array is stored as given, not copied.
		this.exitParameterIndices = exitParameterIndices;
		return this;
	}

	public InterceptionDefinition setIncludeSubclasses(boolean includeSubclasses) {
		this.includeSubclasses = includeSubclasses;
		return this;
	}

	public InterceptionMethod[] getEnterHooks() {
		return enterHooks;
	}

	public InterceptionDefinition setEnterHooks(InterceptionMethod... enterHooks) {
		this.enterHooks = enterHooks;
		return this;
	}

	public InterceptionMethod[] getExitHooks() {
		return exitHooks;
	}

	public InterceptionDefinition setExitHooks(InterceptionMethod... exitHooks) {
		this.exitHooks = exitHooks;
		return this;
	}

	public boolean isIncludeSubclasses() {
		return includeSubclasses;
	}

	public String getTargetMethodName() {
		return targetMethodName;
	}

	public InterceptionDefinition setTargetMethodName(String targetMethodName) {
		this.targetMethodName = targetMethodName;
		return this;
	}

	public InterceptionDefinition setScope(LoaderContextType scope) {
		this.scope = scope;
		return this;
	}

	public LoaderContextType getScope() {
		return scope;
	}

	/**
	 * Returns the raw flags.
	 */
	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public boolean isNotDeferred() {
		// These isNot* checks are true when their bit is clear, so a definition with flags 0
		// passes all four.
		return (getFlags() & FLAG_2000) == 0;
	}

	public boolean isNotFastPath() {
		return (getFlags() & FLAG_0400) == 0;
	}

	public boolean isNotSlowPath() {
		return (getFlags() & FLAG_0800) == 0;
	}

	public boolean isNotInherited() {
		return (getFlags() & FLAG_1000) == 0;
	}

	public boolean hasFlag16384() {
		// A greater-than-zero test acts as a non-zero test here, since the masked bit is below bit
		// 63 and the result cannot be negative.
		return (getFlags() & FLAG_4000) > 0;
	}

	public boolean hasFlag65536() {
		return (getFlags() & FLAG_10000) > 0;
	}

	public boolean hasFlag268435456() {
		return (getFlags() & FLAG_10000000) != 0;
	}

	public int[] getEnterParameterIndices() {
		return enterParameterIndices;
	}

	public InterceptionDefinition setEnterParameterIndices(int... parameterIndices) {
		this.enterParameterIndices = parameterIndices;
		return this;
	}

	public String[] getArgumentTypes() {
		return argumentTypes;
	}

	public InterceptionDefinition setArgumentTypes(String... argumentTypes) {
		this.argumentTypes = argumentTypes;
		return this;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public void setInterceptorId(int interceptorId) {
		this.interceptorId = interceptorId;
	}

	public ProbeListener getInstrumentationTarget() {
		return instrumentationTarget;
	}

	public void setInstrumentationTarget(ProbeListener instrumentationTarget) {
		this.instrumentationTarget = instrumentationTarget;
	}

	public Set<InterceptionMethod> getDependentTargets() {
		return dependentTargets;
	}

	public void setDependentTargets(Set<InterceptionMethod> dependentTargets) {
		this.dependentTargets = dependentTargets;
	}

	/**
	 * Returns true if parameters are to be captured.
	 */
	public boolean isCaptureArgs() {
		return (getFlags() & FLAG_0020) > 0;
	}

	/**
	 * Returns true if return value is to be captured.
	 */
	public boolean isCaptureReturn() {
		return (getFlags() & FLAG_0100) > 0;
	}

	public boolean isCaptureAll() {
		// 0x270 = 624 = FLAG_0200 | FLAG_0040 | FLAG_0020 | FLAG_0010, and any one of them is
		// enough: flags 0x20 gives true, while FLAG_0100 alone gives false.
		return (getFlags() & 0x270L) > 0;
	}

	/**
	 * Returns true if both the method name and the signature are specified.
	 */
	public boolean isFullyQualified() {
		// An empty name or signature counts as missing, just like null.
		return getMethodName() != null && getMethodName().length() > 0 &&
				getMethodSignature() != null && getMethodSignature().length() > 0;
	}

	/**
	 * Returns true if flag 0x10 is set and no method name is specified.
	 */
	public boolean isMethodNameOnly() {
		return (getFlags() & FLAG_0010) > 0 &&
				(getMethodName() == null || getMethodName().length() == 0);
	}

	public boolean hasFilterIndex() {
		return (getFlags() & FLAG_400000) > 0;
	}

	/**
	 * Returns the match type.
	 */
	public MatchType getMatchType() {
		// STARTS_WITH is tested first, so flags with both bit 25 and bit 24 set give STARTS_WITH;
		// with neither bit set the result is COMPLETE.
		if ((getFlags() & FLAG_2000000) > 0) {
			return MatchType.STARTS_WITH;
		}
		if ((getFlags() & FLAG_1000000) > 0) {
			return MatchType.ENDS_WITH;
		}
		return MatchType.COMPLETE;
	}

	/**
	 * Returns whether the USE_METHOD_ID flag is set.
	 */
	public boolean usesMethodId() {
		// This is the same bit that setMethodId refuses to combine with.
		return (getFlags() & FLAG_40000) > 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the same runtime class and superclass equality, then compares flags, methodId,
		// order, enter indices and argument types by content; exit indices, hooks, scope,
		// interceptorId and the other fields do not count.
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		if (!super.equals(obj)) return false;

		InterceptionDefinition that = (InterceptionDefinition) obj;

		if (flags != that.flags) return false;
		if (methodId != that.methodId) return false;
		if (order != that.order) return false;
		if (!Arrays.equals(enterParameterIndices, that.enterParameterIndices)) return false;
		if (!Arrays.equals(argumentTypes, that.argumentTypes)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal definitions hash alike; the long
		// flags are folded into an int by XOR of the high and low halves.
		int result = super.hashCode();
		result = 31 * result + (int) (flags ^ (flags >>> 32));
		result = 31 * result + Arrays.hashCode(enterParameterIndices);
		result = 31 * result + Arrays.hashCode(argumentTypes);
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

	public void setOwnerClassName(String className) {
		this.methodSignature = className;
	}

	public InterceptionDefinition setMethodId(int methodId) {
		// Call order matters: setTargetMethodName and a non-empty setEnterParameterIndices must
		// come first, and flags must lack FLAG_40000 and FLAG_400000. The default EMPTY_INTS fails
		// the length check, and any failed check throws before methodId changes.
		require((flags & FLAG_40000) == 0, "cannot combine with USE_METHOD_ID");
		require((flags & FLAG_400000) == 0, "cannot combine with FILTER_INDEX");
		require(targetMethodName != null, "must use targetMethodName");
		require(enterParameterIndices != null && enterParameterIndices.length > 0, "must use explicit enter parameters");
		this.methodId = methodId;
		return this;
	}

	public InterceptionDefinition setOrder(int order) {
		this.order = order;
		return this;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Throws an unchecked RuntimeException carrying msg when the condition is false.
	 */
	private static void require(boolean b, String msg) {
		if (!b) {
			throw new RuntimeException(msg);
		}
	}

	public int getMethodId() {
		return methodId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public InterceptionDefinition setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public InterceptionDefinition setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
		return this;
	}

	public boolean isReentrant() {
		return reentrant;
	}

	public InterceptionDefinition setReentrant(boolean reentrant) {
		this.reentrant = reentrant;
		return this;
	}

	public InterceptionDefinition copy() {
		try {
			// Delegates to the superclass clone and rethrows CloneNotSupportedException wrapped in
			// an unchecked RuntimeException.
			return (InterceptionDefinition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// copy calls super.clone, not this method, so clone and copy do not recurse into each
		// other.
		return copy();
	}

	// The probes build their definitions under several names for the same setters: the handler
	// method of the probe class (targetMethodName), the captured arguments (enter parameter
	// indices), the loader context (scope), the argument replaced by the handler's result, the
	// index of a callback argument and the instance fields read.
	private int replacedArgument = NO_ID;
	private int callbackIndex = NO_ID;
	private String[] instanceFields;

	public InterceptionDefinition handler(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition handlerName(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition withHandler(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition withHook(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition withKey(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition withName(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition callee(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition callback(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition callbackName(String name) { return setTargetMethodName(name); }
	public InterceptionDefinition withCallbackName(String name) { return setTargetMethodName(name); }

	public InterceptionDefinition arguments(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition argumentIndices(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition argumentIndexes(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition withArguments(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition withArgs(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition withArgumentIndices(int... indices) { return setEnterParameterIndices(indices); }
	/**
	 * Stores the single index as a one-element array.
	 */
	public InterceptionDefinition withArgumentIndex(int index) { return setEnterParameterIndices(index); }
	public InterceptionDefinition captureArguments(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition entryParameters(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition passedParameters(int... indices) { return setEnterParameterIndices(indices); }
	public InterceptionDefinition exitParameters(int... indices) { return setExitParameterIndices(indices); }

	public InterceptionDefinition loaderContext(LoaderContextType type) { return setScope(type); }
	public InterceptionDefinition withLoaderContext(LoaderContextType type) { return setScope(type); }
	public InterceptionDefinition context(LoaderContextType type) { return setScope(type); }
	public InterceptionDefinition withDefaultContext() { return setScope(null); }
	/**
	 * Keeps only the first element; an empty array gives a null scope and a null array throws
	 * NullPointerException.
	 */
	public InterceptionDefinition withContexts(LoaderContextType[] types) { return setScope(types.length > 0 ? types[0] : null); }

	public LoaderContextType getLoaderContextType() {
		return scope;
	}

	/**
	 * Writes the same field as setOrder, which equals compares.
	 */
	public InterceptionDefinition priority(int order) { return setOrder(order); }

	public InterceptionDefinition methodSignature(String methodSignature) {
		// Overwrites the inherited methodSignature field directly.
		this.methodSignature = methodSignature;
		return this;
	}

	/**
	 * Sets or clears the capture of the return value, the flag that isCaptureReturn reads.
	 */
	public InterceptionDefinition passReturnValue(boolean pass) {
		// Sets or clears only FLAG_0100: flags 0x20 with pass true gives 0x120, and pass false
		// turns 0x120 back into 0x20.
		flags = pass ? flags | FLAG_0100 : flags & ~FLAG_0100;
		return this;
	}

	public InterceptionDefinition replaceArgument(int index) {
		// No range check; NO_ID, the starting value, leaves no argument replaced.
		this.replacedArgument = index;
		return this;
	}
	public InterceptionDefinition replaceParameter(int index) { return replaceArgument(index); }
	public InterceptionDefinition withReplacedArg(int index) { return replaceArgument(index); }
	public InterceptionDefinition withReplacedArgument(int index) { return replaceArgument(index); }
	public InterceptionDefinition option(int index) { return replaceArgument(index); }
	public InterceptionDefinition returnArgument(int index) { return replaceArgument(index); }

	/**
	 * More specific interceptions of the same call that take precedence where they apply.
	 */
	public InterceptionDefinition overriddenBy(InterceptionDefinition... definitions) {
		// The array is stored by reference.
		this.overriddenBy = definitions;
		return this;
	}

	public InterceptionDefinition[] getOverriddenBy() {
		return overriddenBy;
	}

	private ProbeFeature feature;
	private InterceptionMethod[] excludedWithin;

	/**
	 * The library support this interception belongs to; null for one that belongs to the whole probe.
	 */
	public InterceptionDefinition feature(ProbeFeature feature) {
		this.feature = feature;
		return this;
	}

	/**
	 * Methods inside which this interception does not fire, so that a nested call does not run the
	 * handler a second time.
	 */
	public InterceptionDefinition excludeWithin(InterceptionMethod... methods) {
		this.excludedWithin = methods;
		return this;
	}

	/**
	 * Whether the intercepted method has a receiver; the proxy hooks then pass it on.
	 */
	public boolean isInstanceMethod() {
		return instanceMethod;
	}

	public int getReplacedArgument() {
		return replacedArgument;
	}

	public InterceptionDefinition callbackIndex(int index) {
		// Stays at NO_ID until set.
		this.callbackIndex = index;
		return this;
	}

	public int getCallbackIndex() {
		return callbackIndex;
	}

	public InterceptionDefinition instanceFields(String[] fields) {
		this.instanceFields = fields;
		return this;
	}

	public String[] getInstanceFields() {
		return instanceFields;
	}

	/**
	 * Chosen by getMatchType from bits 25 and 24 of the flags.
	 */
	public enum MatchType {
		COMPLETE,
		STARTS_WITH,
		ENDS_WITH
	}

}
