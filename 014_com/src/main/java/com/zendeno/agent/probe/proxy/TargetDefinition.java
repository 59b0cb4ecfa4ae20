/*
 * Describes one probe target method, built from either an InterceptionDefinition or a Probe2
 * annotation: which hooks are used, the enter and exit parameter types, the return type and the
 * replaced argument. Each constructor calls applyFlags first, because it sets returnType to null,
 * UNKNOWN or OBJECT as a placeholder that later steps refine. validateReturnType runs next and
 * rejects a still-UNKNOWN type. ProbeClassBuilder.checkHookArguments reads these fields to check a
 * probe method's parameter list against each hook point.
 */
package com.zendeno.agent.probe.proxy;

import com.zendeno.agent.probe.define.Probe2;
import com.zendeno.agent.probe.define.TypeDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Arrays;

import org.objectweb.asm.Type;

/**
 * Description of a probe target method. Defines the parameter types and which of the enter, exit and exception
 * hooks are used.
 */
public class TargetDefinition {

    String name;
    boolean enterUsed, exitUsed, exceptionUsed;
    boolean passThisForExit, instanceMethod;

    TypeDescriptor[] enterTypes, exitTypes;
    TypeDescriptor returnType;
    /**
     * This is a position within the enter parameter list, not within the target method's
     * arguments, or -1 when nothing is replaced. ProbeClassBuilder acts on it only for ENTER
     * hooks.
     */
    final int replacementIndex;

    public TargetDefinition(InterceptionDefinition annotation) {
        name = annotation.getTargetMethodName();

        applyFlags((int) annotation.getFlags());

        // With null indices the result is a single OBJECT entry. With an empty index array the
        // result is empty. Only a non-empty index array needs a signature.
        enterTypes = resolveTypes(annotation.getEnterParameterIndices(), annotation.getMethodSignature());
        exitTypes = resolveTypes(annotation.getExitParameterIndices(), annotation.getMethodSignature());
        // If a return value is used, take its type from the method signature
        if(returnType != null && annotation.getMethodSignature() != null) {
            // The signature's return type replaces the UNKNOWN or OBJECT placeholder from
            // applyFlags, with references collapsed. For example, "(I)Ljava/lang/String;" yields
            // OBJECT.
            Type asmType = Type.getReturnType(annotation.getMethodSignature());
            returnType = toProbeType(asmType);
        }
        instanceMethod = annotation.isInstanceMethod();
        // This throws if the signature was null and applyFlags left UNKNOWN. It turns VOID into
        // null, so getReturnType is null whenever no exit value is passed.
        validateReturnType();

        replacementIndex = findReplacementIndex(annotation);
    }

    /**
     * Example: with enter indices {0, 2, 3} and replaced argument 2, the result is 1. A replaced
     * argument that is missing from the enter list throws.
     */
    private static int findReplacementIndex(InterceptionDefinition annotation) {
        if(annotation.getReplacedArgument() > -1) {
            for(int i = 0; i < annotation.getEnterParameterIndices().length; i++) {
                if(annotation.getEnterParameterIndices()[i] == annotation.getReplacedArgument()) {
                    return i;
                }
            }
            throw new ProbeException("did not find replacement parameter in enter parameter list");
        } else {
            return -1;
        }
    }

    private TypeDescriptor[] resolveTypes(int[] indicies, String signature) {
        if(indicies == null) {
            return new TypeDescriptor[] { TypeDescriptor.OBJECT };
        } else if(indicies.length == 0) {
            return new TypeDescriptor[0];
        } else if(signature == null) {
            throw new ProbeException("undefined types for " + name);
        } else {
            Type[] signatureTypes = Type.getArgumentTypes(signature);
            TypeDescriptor[] result = new TypeDescriptor[indicies.length];
            // Each index selects an argument of the signature, so the result keeps the order of
            // the indices, not the order of the signature.
            for(int i = 0; i < indicies.length; i++) {
                result[i] = toProbeType(signatureTypes[indicies[i]]);
            }
            return result;
        }
    }

    /**
     * Arrays and object types all become OBJECT, so probes receive them as plain references.
     * Primitives keep their own descriptor.
     */
    private TypeDescriptor toProbeType(Type type) {
        if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
            return TypeDescriptor.OBJECT;
        } else {
            return TypeDescriptor.fromDescriptor(type.getDescriptor());
        }
    }

    /**
     * Bit 0x400 clears enterUsed and bit 0x800 clears exitUsed. Either bit of 0x5000 clears
     * exceptionUsed. Setting 0x800 together with 0x4000 is rejected.
     */
    private void applyFlags(int flags) {
        if((flags & 0x800) > 0 && (flags & 0x4000) > 0) {
            throw new ProbeException("invalid flags for " + name);
        }

        enterUsed = (flags & 0x400) == 0;
        exitUsed = (flags & 0x800) == 0;
        exceptionUsed = (flags & 0x5000) == 0;

        // With no exit value, returnType is null. Otherwise UNKNOWN marks a type that a
        // constructor must still supply, or validateReturnType will throw.
        if((flags & 0x100) > 0 || !exitUsed) {
            returnType = null;
        } else {
            returnType = TypeDescriptor.UNKNOWN;
        }
        passThisForExit = (flags & 0x10000) > 0;
        // Bit 0x20000 forces OBJECT and needs an exit value. Example: flags 0x20800 clear
        // exitUsed, leave returnType null, and so throw.
        if((flags & 0x20000) > 0) {
            if(returnType == null) {
                throw new ProbeException("invalid flags for " + name);
            } else {
                returnType = TypeDescriptor.OBJECT;
            }
        }
    }

    /**
     * order() carries the same flag bits. valueType replaces only the UNKNOWN placeholder. A
     * flag-forced OBJECT stays, and this form never has a replaced argument.
     */
    public TargetDefinition(Probe2 annotation) {
        name = annotation.name();

        applyFlags(annotation.order());
        enterTypes = annotation.paramTypes();
        exitTypes = annotation.returnTypes();
        if(returnType == TypeDescriptor.UNKNOWN) {
            // If we have a concrete type for return values, it gets precedence
            returnType = annotation.valueType();
        }
        replacementIndex = -1;

        validateReturnType();
    }

    private void validateReturnType() {
        if(returnType == TypeDescriptor.UNKNOWN) {
            throw new ProbeException("undefined return type for " + name);
        } else if(returnType == TypeDescriptor.VOID) {
            returnType = null;
        }
    }


    public String getName() {
        return name;
    }

    public boolean getEnterUsed() {
        return enterUsed;
    }

    public boolean getExitUsed() {
        return exitUsed;
    }

    public boolean getExceptionUsed() {
        return exceptionUsed;
    }

    public boolean getPassThisForExit() {
        return passThisForExit;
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
     * instanceMethod and replacementIndex take no part in equality or hashing. returnType is
     * compared by identity.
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
        final StringBuilder sb = new StringBuilder();
        sb.append("TargetDefinition");
        sb.append("{name='").append(name).append('\'');
        sb.append(", enterUsed=").append(enterUsed);
        sb.append(", exitUsed=").append(exitUsed);
        sb.append(", exceptionUsed=").append(exceptionUsed);
        sb.append(", passThisForExit=").append(passThisForExit);
        sb.append(", enterTypes=").append(Arrays.toString(enterTypes));
        sb.append(", exitTypes=").append(Arrays.toString(exitTypes));
        sb.append(", returnType=").append(returnType);
        sb.append('}');
        return sb.toString();
    }
}
