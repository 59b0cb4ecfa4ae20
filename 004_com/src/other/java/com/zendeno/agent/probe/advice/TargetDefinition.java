package com.zendeno.agent.probe.advice;

import com.zendeno.agent.probe.codegen.ProbeInfo;
import com.zendeno.agent.probe.codegen.ProbeParam;
import com.zendeno.agent.probe.codegen.TypeDescriptor;
import com.zendeno.agent.util.AdviceSpec;

import java.util.Arrays;

import org.objectweb.asm.Type;

/**
 * parses an {@link AdviceSpec} and
 * calculates a specification for the instrumentation code for a target method
 */
public class TargetDefinition {

    String name;

    // whether parameters on enter and exit are on the stack, respectively
    // for weaving
    boolean enterUsed, exitUsed, exceptionUsed;

    // whether the instance is passed on exit, for weaving
    boolean passThisForExit;

    // whether an additional instance parameter follows the typed parameters
    boolean passThisForEnter;

    // whether the exit hook replaces the return value
    boolean replaceReturn;

    // whether the instance is passed, for weaving
    boolean passInstance;

    // types starting after cls, instance, and return value are passed, for weaving
    TypeDescriptor[] enterTypes;

    // types starting after cls, instance, and exception type are passed, for weaving
    TypeDescriptor[] exitTypes;

    // return type, for weaving only, null for void
    TypeDescriptor returnType;

    // define this parameter as the return value for the target method
    // -1 if no return value replacement
    final int replacementIndex;

    boolean stub;


    /**
     * populate definition with data from an advice spec
     *
     * @param o spec annotation
     */
    public TargetDefinition(AdviceSpec o) {
        name = o.getName();
        setFlags(o.getFlags(), o.getInstanceParameter() != null);

        enterTypes = resolveTypes(o.getEnterParameters(), o.getMethodSignature(), o.getIndexMode());
        // custom parameters
        padEnterTypes(o);
        exitTypes = resolveTypes(o.getExitParameters(), o.getMethodSignature(), o.getIndexMode());
        // returnType is non-null here only if setFlags chose to report a return value on exit; a
        // signature then replaces the UNKNOWN placeholder with the real type, and
        // validateReturnType rejects it if it stays UNKNOWN.
        if (returnType != null) {
            if (o.getMethodSignature() != null) {
                returnType = toProbeType(Type.getReturnType(o.getMethodSignature()));
            }
        }

        // Set after setFlags, so this flag comes only from the spec and is never derived from the
        // flag bits.
        passThisForEnter = o.isPassEnterInstance() || o.isPassEnterTarget();

        validateReturnType();

        // Computed last because the field is final; a replacement parameter absent from the enter
        // list makes construction fail.
        replacementIndex = findReplacementIndex(o);
    }

    /**
     * add custom parameters to the enter type
     *
     * @param o spec annotation
     */
    private void padEnterTypes(AdviceSpec o) {
        String[] parameters = o.getCustomParameters();
        // Custom parameters are appended after the resolved types as Object slots, so with two
        // resolved types and three custom ones the array has five entries.
        if (parameters != null && parameters.length > 0) {
            // define custom parameters starting after instance and return parameters
            // they will not be automatically filled
            TypeDescriptor[] padded = new TypeDescriptor[enterTypes.length + parameters.length];
            // copy real parameters
            System.arraycopy(enterTypes, 0, padded, 0, enterTypes.length);
            for (int i = enterTypes.length; i < padded.length; i++) {
                // pad custom parameters
                padded[i] = TypeDescriptor.OBJECT;
            }
            enterTypes = padded;
        }
    }

    /**
     * Maps the replacement parameter, given as a target argument index, to its position within the
     * enter parameter list; -1 means no replacement.
     */
    private static int findReplacementIndex(AdviceSpec o) {
        int index = -1;
        if (o.getReplacementParameter() > -1) {
            for (int i = 0; i < o.getEnterParameters().length; i++) {
                if (o.getEnterParameters()[i] == o.getReplacementParameter()) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                throw new InstrumentationException("did not find replacement parameter in enter parameter list");
            }
        }
        return index;
    }

    /**
     * resolve indexes to types
     */
    private TypeDescriptor[] resolveTypes(int[] indexes, String signature, AdviceSpec.IndexMode indexMode) {
        // A null index list means a single Object parameter, while an empty list means no
        // parameters at all.
        if (indexes == null) {
            return new TypeDescriptor[]{TypeDescriptor.OBJECT};
        }
        if (indexes.length == 0) {
            return new TypeDescriptor[0];
        }
        if (signature != null) {
            TypeDescriptor[] types = new TypeDescriptor[indexes.length];
            // In ENDS_WITH mode the signature holds only the trailing part of the argument list,
            // so "(" is prepended and indices count back from the end: -1 is the last argument, -2
            // the one before.
            if (indexMode == AdviceSpec.IndexMode.ENDS_WITH) {
                // all negative
                Type[] argumentTypes = Type.getArgumentTypes("(" + signature);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    if (index >= 0) {
                        throw new InstrumentationException("signature endsWith can only be used with negative parameter indices");
                    }
                    // An index of -1 with three argument types selects argumentTypes[2].
                    types[i] = toProbeType(argumentTypes[argumentTypes.length + index]);
                }
            } else {
                // In STARTS_WITH mode the signature lacks its closing part, so ")V" is appended to
                // make it parseable; otherwise it must be a full method descriptor.
                Type[] argumentTypes = Type.getArgumentTypes(signature + (indexMode == AdviceSpec.IndexMode.STARTS_WITH ? ")V" : ""));
                for (int i = 0; i < indexes.length; i++) {
                    types[i] = toProbeType(argumentTypes[indexes[i]]);
                }
            }
            return types;
        } else {
            throw new InstrumentationException("undefined types for " + name);
        }
    }


    /**
     * Every reference type, arrays included, collapses to OBJECT, so generated probes see only
     * Object for references.
     */
    private TypeDescriptor toProbeType(Type type) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            return TypeDescriptor.OBJECT;
        }
        return TypeDescriptor.fromDescriptor(type.getDescriptor());
    }

    /**
     * define enterUsed, ..., passThisForExit, replaceReturn on the basis of the flags provided
     * in the annotation
     */
    private void setFlags(int flags, boolean instance) {
        // Bits 0x800 and 0x4000 together are rejected. Since 0x5000 contains 0x4000, exceptionUsed
        // is false whenever 0x4000 or 0x1000 is set.
        if ((flags & 0x800) > 0 && (flags & 0x4000) > 0) {
            throw new InstrumentationException("invalid flags for " + name);
        }
        enterUsed = (flags & 0x400) == 0;
        exitUsed = (flags & 0x800) == 0;
        exceptionUsed = (flags & 0x5000) == 0;
        // exit return value
        returnType = (flags & 0x100) == 0 && exitUsed ? TypeDescriptor.UNKNOWN : null;
        // exit this param
        passThisForExit = (flags & 0x10000) != 0;
        // exit return value replacement
        replaceReturn = (flags & 0x10000000) != 0;

        passInstance = instance;

        // 0x20000 forces the return value to Object and is valid only when a return value is
        // passed on exit at all.
        if ((flags & 0x20000) > 0) {
            if (returnType == null) {
                throw new InstrumentationException("invalid flags for " + name);
            }
            returnType = TypeDescriptor.OBJECT;
        }
    }


    /**
     * populate definition from probe info
     *
     * @param o probe info
     */
    public TargetDefinition(ProbeInfo o) {
        name = o.name();
        // A non-zero probe index is what marks the instance as passed here.
        setFlags(o.flags(), o.index() != 0);
        enterTypes = o.argTypes();
        exitTypes = o.extraTypes();
        // Only the UNKNOWN placeholder is overwritten, so a null set by the flags stays null even
        // if the probe declares a return type.
        if (returnType == TypeDescriptor.UNKNOWN) {
            returnType = o.returnType();
        }
        replacementIndex = -1;
        validateReturnType();
    }

    /**
     * populate a stub definition from a probe parameter
     *
     * @param o probe parameter
     */
    public TargetDefinition(ProbeParam o) {
        // Stubs skip setFlags; only the exit hook is used, and position becomes the replacement
        // index.
        stub = true;
        name = o.name();
        enterTypes = o.types();
        exitTypes = o.types();
        replacementIndex = o.position();
        returnType = null;

        enterUsed = false;
        exitUsed = true;
        exceptionUsed = false;
        passThisForExit = false;
        passThisForEnter = false;
        replaceReturn = false;

    }


    /**
     * Must run after the return type is resolved: UNKNOWN is an error and VOID is normalised to
     * null, so callers only ever see null for void.
     */
    private void validateReturnType() {
        if (returnType == TypeDescriptor.UNKNOWN) {
            throw new InstrumentationException("undefined return type for " + name);
        } else if (returnType == TypeDescriptor.VOID) {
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

    public boolean isStub() {
        return stub;
    }

    public TypeDescriptor[] getEnterTypes() {
        return enterTypes;
    }

    public TypeDescriptor[] getExitTypes() {
        return exitTypes;
    }

    public TypeDescriptor getReturnType() {
        return returnType;
    }

    /**
     * passThisForEnter, passInstance, replaceReturn, stub and replacementIndex are not compared,
     * so definitions differing only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TargetDefinition that = (TargetDefinition) o;

        if (enterUsed != that.enterUsed) return false;
        if (exceptionUsed != that.exceptionUsed) return false;
        if (exitUsed != that.exitUsed) return false;
        if (passThisForExit != that.passThisForExit) return false;
        if (!Arrays.equals(enterTypes, that.enterTypes)) return false;
        if (!Arrays.equals(exitTypes, that.exitTypes)) return false;
        if (!name.equals(that.name)) return false;
        if (returnType != that.returnType) return false;

        return true;
    }

    @Override
    public int hashCode() {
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
