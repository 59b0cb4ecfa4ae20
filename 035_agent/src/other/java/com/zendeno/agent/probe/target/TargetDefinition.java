/*
 * Describes the parameter layout a probe method must accept in each phase, built from a hook spec
 * with index lists into a method signature, a method annotation with explicit types, or an
 * interceptor spec. The hook-spec and annotation constructors decode an int flag word through
 * applyFlags before resolving types and end with validateReturnType, leaving returnType null or
 * resolved. ProbeBuilder reads the fields and getters to check generated probe signatures. equals
 * and hashCode use only the name, enterUsed, exitUsed, exceptionUsed, passThisForExit, the type
 * arrays and returnType.
 */
package com.zendeno.agent.probe.target;

import com.zendeno.agent.bytecode.JavaType;
import com.zendeno.agent.probe.definition.ArgType;
import com.zendeno.agent.probe.definition.InterceptorSpec;
import com.zendeno.agent.probe.definition.ProbeMethodAnnotation;
import com.zendeno.agent.util.HookSpec;

import java.util.Arrays;

/*
 * Defines the parameters of the enter and exit methods. Method descriptors and method annotations are supported.
 */

public class TargetDefinition {

    String name;
    boolean enterUsed, exitUsed, exceptionUsed, passThisForExit, hasTrailingClass, fromDescriptor, returnReplaced;
    /**
     * True for a nonzero interceptor offset; it inserts one Object slot right after the Class slot
     * in every phase layout.
     */
    boolean hasOwner;
    ArgType[] enterTypes;
    ArgType[] exitTypes;
    /**
     * null when no return value is passed; ArgType.UNKNOWN while the flags require a return type
     * that is still unresolved.
     */
    ArgType returnType;
    final int replaceParamIndex; // Index of the replaced enter parameter, -1 if there is none

    /*
     * Creates a target definition from a hook spec
     */

    public TargetDefinition(HookSpec hookSpec) {
        name = hookSpec.getName();

        // Runs first because it sets returnType to UNKNOWN or null, which the signature check
        // below relies on; name is set before it so error messages can include it.
        applyFlags(hookSpec.getFlags(), hookSpec.getInterceptorOffset());

        enterTypes = resolveTypes(hookSpec.getEnterParamIndices(), hookSpec.getMethodSignature(), hookSpec.getMatchMode());
        extendEnterTypes(hookSpec);

        exitTypes = resolveTypes(hookSpec.getExitParamIndices(), hookSpec.getMethodSignature(), hookSpec.getMatchMode());
        // Only a return type the flags asked for is resolved from the signature, including one
        // forced to OBJECT; without a signature UNKNOWN remains and validateReturnType throws.
        if (returnType != null && hookSpec.getMethodSignature() != null) {
            returnType = typeOf(JavaType.getReturnType(hookSpec.getMethodSignature()));
        }
        hasTrailingClass = hookSpec.isClassParamRequired() || hookSpec.isClassParamPassed();

        validateReturnType();

        // Assigned last because it can throw; the value is a position in the enter list, not a
        // signature index.
        replaceParamIndex = findReplaceIndex(hookSpec);
    }

    /*
     * Appends the extra parameter types of the hook spec to the enter types. They are passed as objects.
     */

    private void extendEnterTypes(HookSpec hookSpec) {
        // Runs after enterTypes is resolved: two enter types and one extra give three entries, the
        // last OBJECT. With null enter indices the extras follow the single placeholder.
        final String[] extraTypes = hookSpec.getExtraParamTypes();
        if (extraTypes != null && extraTypes.length > 0) {
            final ArgType[] extendedTypes = new ArgType[enterTypes.length + extraTypes.length];
            System.arraycopy(enterTypes, 0, extendedTypes, 0, enterTypes.length);
            for (int i = enterTypes.length; i < extendedTypes.length; i++) {
                extendedTypes[i] = ArgType.OBJECT;
            }
            enterTypes = extendedTypes;
        }
    }

    /*
     * Finds the index of the parameter that is replaced. Returns -1 if this probe is not a replacement probe.
     */

    private static int findReplaceIndex(HookSpec hookSpec) {
        // Enter indices {3, 1} with replace index 1 return 1, the list position.
        if (hookSpec.getReplaceParamIndex() > -1) {
            for (int i = 0; i < hookSpec.getEnterParamIndices().length; i++) {
                if (hookSpec.getEnterParamIndices()[i] == hookSpec.getReplaceParamIndex()) {
                    return i;
                }
            }
            throw new ProbeException("did not find replacement parameter in enter parameter list");
        } else {
            return -1;
        }
    }

    private ArgType[] resolveTypes(int[] indices, String descriptor, HookSpec.MatchMode mode) {
        // null indices give one OBJECT placeholder, empty indices give no types, and anything else
        // requires a descriptor.
        if (indices == null) {
            return new ArgType[]{
                ArgType.OBJECT // Placeholder
            };
        }
        if (indices.length == 0) {
            return new ArgType[0];
        }
        if (descriptor == null) {
            throw new ProbeException("undefined types for " + name);
        }
        final ArgType[] types = new ArgType[indices.length];
        JavaType[] javaTypes;
        // The descriptor is the tail of an argument list, prefixed with ( to parse, and indices
        // count from the end: if it parses to three types, -1 picks the third and -3 the first.
        if (mode == HookSpec.MatchMode.ENDS_WITH) {
            javaTypes = JavaType.getArgumentTypes("(" + descriptor);
            for (int i = 0; i < indices.length; i++) {
                final int index = indices[i];
                if (index >= 0) {
                    throw new ProbeException("signature endsWith can only be used with negative parameter indices");
                } else {
                    types[i] = typeOf(javaTypes[javaTypes.length + index]);
                }
            }
        } else {
            // STARTS_WITH appends )V so a leading fragment of an argument list parses; other modes
            // parse the descriptor as given and index from the start.
            javaTypes = JavaType.getArgumentTypes(descriptor + (mode == HookSpec.MatchMode.STARTS_WITH ? ")V" : ""));
            for (int i = 0; i < indices.length; i++) {
                types[i] = typeOf(javaTypes[indices[i]]);
            }
        }
        return types;
    }

    /*
     * Expands all object types to our internal "object" type
     */

    private ArgType typeOf(JavaType javaType) {
        // The two sorts checked here map to ArgType.OBJECT, the same sorts ArgSlot widens to
        // Object, so both sides match; any other type is looked up by its descriptor.
        if (javaType.getSort() == 9 || javaType.getSort() == 10) {
            return ArgType.OBJECT;
        } else {
            return ArgType.forDescriptor(javaType.getDescriptor());
        }
    }

    /*
     * Applies the probe flags.
     */

    private void applyFlags(int flags, int interceptorOffset) {
        // Bits 0x800 and 0x4000 together are rejected. Each used flag is true when its bit is
        // clear: flags 0x400 turn enter off and leave exit and exception on. exceptionUsed needs
        // both 0x1000 and 0x4000 clear.
        if ((flags & 0x800) > 0 && (flags & 0x4000) > 0) {
            throw new ProbeException("invalid flags for " + name);
        }
        enterUsed = (flags & 0x400) == 0;
        exitUsed = (flags & 0x800) == 0;
        exceptionUsed = (flags & 0x5000) == 0;
        // A return type is expected only when 0x100 is clear and exit is used; 0x20000 then forces
        // OBJECT and throws when none is expected.
        returnType = (flags & 0x100) == 0 && exitUsed ? ArgType.UNKNOWN : null;
        passThisForExit = (flags & 0x10000) != 0;
        returnReplaced = (flags & 0x10000000) != 0;
        hasOwner = interceptorOffset != 0;
        if ((flags & 0x20000) > 0) {
            if (returnType == null) {
                throw new ProbeException("invalid flags for " + name);
            }
            returnType = ArgType.OBJECT;
        }
    }

    /*
     * Constructor for method annotations, specifies the arguments to the methods explicitly.
     */

    public TargetDefinition(ProbeMethodAnnotation annotation) {
        name = annotation.getName();
        // hasTrailingClass and fromDescriptor stay false here and no parameter can be replaced;
        // the annotation's return type only fills an UNKNOWN left by applyFlags.
        applyFlags(annotation.getFlags(), annotation.getInterceptorOffset());
        enterTypes = annotation.getEnterTypes();
        exitTypes = annotation.getExitTypes();
        if (returnType == ArgType.UNKNOWN) {
            returnType = annotation.getReturnType();
        }
        replaceParamIndex = -1;
        validateReturnType();
    }

    /*
     * Constructor for interceptor specs
     */

    public TargetDefinition(InterceptorSpec interceptorSpec) {
        // No flag word is decoded: only exit is used, enter and exit share one types array, and
        // there is no return type. hasOwner stays false and validateReturnType is not called.
        fromDescriptor = true;
        name = interceptorSpec.getName();
        enterTypes = interceptorSpec.getTypes();
        exitTypes = interceptorSpec.getTypes();
        replaceParamIndex = interceptorSpec.getReplaceParamIndex();
        returnType = null;
        enterUsed = false;
        exitUsed = true;
        exceptionUsed = false;
        passThisForExit = false;
        hasTrailingClass = false;
        returnReplaced = false;
    }

    /**
     * Rejects an unresolved return type and folds VOID into null, so callers test only for null.
     */
    private void validateReturnType() {
        if (returnType == ArgType.UNKNOWN) {
            throw new ProbeException("undefined return type for " + name);
        } else if (returnType == ArgType.VOID) {
            returnType = null;
        }
    }

    public String getName() {
        return name;
    }


    public boolean isEnterUsed() {
        return enterUsed;
    }


    public boolean isExitUsed() {
        return exitUsed;
    }


    public boolean isExceptionUsed() {
        return exceptionUsed;
    }


    public boolean isPassThisForExit() {
        return passThisForExit;
    }


    public boolean isFromDescriptor() {
        return fromDescriptor;
    }

    public ArgType[] getEnterTypes() {
        return enterTypes;
    }


    public ArgType[] getExitTypes() {
        return exitTypes;
    }


    public ArgType getReturnType() {
        return returnType;
    }

    @Override
    public boolean equals(Object o) {
        // returnType is compared by reference. hasOwner, hasTrailingClass, returnReplaced,
        // fromDescriptor and replaceParamIndex are ignored, so definitions differing only in those
        // are equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TargetDefinition that = (TargetDefinition) o;

        if (enterUsed != that.enterUsed) {
            return false;
        }
        if (exceptionUsed != that.exceptionUsed) {
            return false;
        }
        if (exitUsed != that.exitUsed) {
            return false;
        }
        if (passThisForExit != that.passThisForExit) {
            return false;
        }
        if (!Arrays.equals(enterTypes, that.enterTypes)) {
            return false;
        }
        if (!Arrays.equals(exitTypes, that.exitTypes)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (returnType != that.returnType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal definitions hash alike.
        int result = name.hashCode();
        result = 31 * result + (enterUsed ? 1 : 0);
        result = 31 * result + (exitUsed ? 1 : 0);
        result = 31 * result + (exceptionUsed ? 1 : 0);
        result = 31 * result + (passThisForExit ? 1 : 0);
        result = 31 * result + (enterTypes != null ? Arrays.hashCode(enterTypes) : 0);
        result = 31 * result + (exitTypes != null ? Arrays.hashCode(exitTypes) : 0);
        result = 31 * result + (returnType != null ? returnType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TargetDefinition{" +
            "name='" + name + '\'' +
            ", enterUsed=" + enterUsed +
            ", exitUsed=" + exitUsed +
            ", exceptionUsed=" + exceptionUsed +
            ", passThisForExit=" + passThisForExit +
            ", enterTypes=" + Arrays.toString(enterTypes) +
            ", exitTypes=" + Arrays.toString(exitTypes) +
            ", returnType=" + returnType +
            '}';
    }

}
