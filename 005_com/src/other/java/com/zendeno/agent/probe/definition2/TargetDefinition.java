/*
 * Turns an advice specification, a packed definition or a stub definition into one set of
 * per-phase settings: which hook phases exist, which leading arguments each phase receives (Class,
 * context, this, throwable, return value), the typed enter and exit parameters and the replacement
 * position. ProbeGenerator reads these through the phase-keyed accessors to lay out and check each
 * generated method. The AdviceSpec and PackedDefinition constructors both decode the flag word
 * through applyFlags and resolve the return type afterwards, while the stub constructor sets every
 * field directly. matches compares every setting, and equals delegates to it.
 */
package com.zendeno.agent.probe.definition2;

import com.zendeno.agent.probe.model.PackedDefinition;
import com.zendeno.agent.probe.model.ProbeType;
import com.zendeno.agent.probe.model.StubDefinition;
import com.zendeno.agent.util.AdviceSpec;

import java.util.Arrays;

import org.objectweb.asm.Type;

public class TargetDefinition {

    String targetName;

    /**
     * Clear phases get no hook; set phases are then checked by ProbeGenerator.
     */
    boolean enterUsed;
    boolean exitUsed;
    boolean exceptionUsed;

    boolean thisForEnter;
    boolean thisForExit;
    boolean thisForException;
    /**
     * Adds one trailing argument that checkArguments counts but does not type-check.
     */
    boolean usedAdditionalIndex;

    /**
     * Only the stub constructor sets this.
     */
    boolean patch;
    boolean replaceReturn;
    boolean withThrowable;

    private boolean classObjectForEnter;
    private boolean classObjectForExit;
    private boolean classObjectForException;

    private boolean contextForEnter;
    private boolean contextForExit;
    private boolean contextForException;

    /**
     * Read by passesConstant; false means a constant is folded into the method name instead of
     * passed.
     */
    private boolean passConstantForEnter;
    private boolean passConstantForExit;
    private boolean passConstantForException;

    /**
     * Position within enterTypes of the parameter to replace, or -1 for none.
     */
    final int replacementIndex;

    ProbeType[] enterTypes;
    ProbeType[] exitTypes;
    /**
     * UNKNOWN marks a return type still to be resolved; null means no return value is passed to
     * exit.
     */
    ProbeType returnType;

    public TargetDefinition(AdviceSpec spec) {
        targetName = spec.getName();

        // Must run first: it sets the placeholder returnType that the signature lookup below
        // replaces.
        applyFlags(spec.getFlags(), spec.getContext() != null);

        // A null enter list yields one OBJECT parameter, unlike the exit list, which rejects null
        // below.
        enterTypes = resolveTypes(spec.getEnterParameters(), spec.getMethodSignature(), spec.getMatchMode());
        addExtraEnterTypes(spec);

        int[] exitParams = spec.getExitParameters();
        if (exitParams == null) {
            throw new IllegalArgumentException("passing all exit parameters is not supported");
        }
        if (spec.isMergeException() && exitParams.length > 0) {
            throw new IllegalArgumentException("exit parameters cannot be used with MERGE_EXCEPTION");
        }
        exitTypes = resolveTypes(exitParams, spec.getMethodSignature(), spec.getMatchMode());

        // Only a return type left pending by the flags is resolved; without a signature it stays
        // UNKNOWN and validateReturnType throws.
        if (returnType != null) {
            if (spec.getMethodSignature() != null) {
                Type returnType = Type.getReturnType(spec.getMethodSignature());
                this.returnType = toProbeType(returnType);
            }
        }

        usedAdditionalIndex = spec.usesAdditionalIndex() || spec.usesAdditionalArgument();

        validateReturnType();

        // Uses the spec's raw enter indexes, so extra enter parameters appended above never affect
        // it.
        replacementIndex = findReplacementIndex(spec);

        passConstantForEnter = spec.isPassConstantForEnter();
        passConstantForExit = spec.isPassConstantForExit();
        passConstantForException = spec.isPassConstantForException();
    }

    /**
     * Each extra name adds one OBJECT after the resolved enter types.
     */
    private void addExtraEnterTypes(AdviceSpec spec) {
        String[] extraEnterParameters = spec.getExtraEnterParameters();
        if (extraEnterParameters != null && extraEnterParameters.length > 0) {
            ProbeType[] target = new ProbeType[this.enterTypes.length + extraEnterParameters.length];
            System.arraycopy(this.enterTypes, 0, target, 0, this.enterTypes.length);
            for (int i = this.enterTypes.length; i < target.length; i++) {
                target[i] = ProbeType.OBJECT;
            }
            this.enterTypes = target;
        }
    }

    /**
     * Converts the replaced parameter's index in the target method into its position in the enter
     * list: enter indexes [2, 0, 3] with replacement 0 give 1.
     */
    private static int findReplacementIndex(AdviceSpec spec) {
        int replacementIndex = -1;
        if (spec.getReplacementParameter() > -1) {
            for (int i = 0; i < spec.getEnterParameters().length; i++) {
                int index = spec.getEnterParameters()[i];
                if (index == spec.getReplacementParameter()) {
                    replacementIndex = i;
                    break;
                }
            }

            if (replacementIndex == -1) {
                throw new DefinitionException("did not find replacement parameter in enter parameter list");
            }
        }
        return replacementIndex;
    }

    /**
     * Maps parameter indexes of the target method to probe types via its descriptor; without a
     * descriptor only null or empty index lists can be resolved.
     */
    private ProbeType[] resolveTypes(int[] parameterIndexes, String methodSignature, AdviceSpec.MatchMode matchMode) {
        if (parameterIndexes == null) return new ProbeType[]{ProbeType.OBJECT};
        if (parameterIndexes.length == 0) return new ProbeType[]{};

        if (methodSignature != null) {
            ProbeType[] types = new ProbeType[parameterIndexes.length];
            // The signature here is a tail of the argument list, so a "(" is prepended and indexes
            // count from the end.
            if (matchMode == AdviceSpec.MatchMode.ENDS_WITH) {
                String signature = "(" + methodSignature;
                Type[] argumentTypes = Type.getArgumentTypes(signature);
                for (int i = 0; i < parameterIndexes.length; i++) {
                    int index = parameterIndexes[i];
                    if (index >= 0) {
                        throw new DefinitionException("signature endsWith can only be used with negative parameter indices");
                    }
                    // With three parsed arguments, index -1 picks argumentTypes[2], the last one.
                    Type type = argumentTypes[argumentTypes.length + index];
                    types[i] = toProbeType(type);
                }
            } else {
                String signature = methodSignature;
                // A leading fragment of the argument list is closed with ")V" so ASM can parse it.
                if (matchMode == AdviceSpec.MatchMode.STARTS_WITH) signature += ")V";
                Type[] argumentTypes = Type.getArgumentTypes(signature);
                for (int i = 0; i < parameterIndexes.length; i++) {
                    Type type = argumentTypes[parameterIndexes[i]];
                    types[i] = toProbeType(type);
                }
            }
            return types;

        }

        throw new DefinitionException("undefined types for " + targetName);
    }

    /**
     * Every array and object type collapses to OBJECT; only primitive types keep distinct probe
     * types.
     */
    private ProbeType toProbeType(Type type) {
        if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
            return ProbeType.OBJECT;
        }
        return ProbeType.forDescriptor(type.getDescriptor());
    }

    // decodes the advice's bit flags into the individual settings
    private void applyFlags(long flags, boolean methodSignature) {
        // Flag bits 0x800 and 0x4000 may not both be set.
        if ((flags & 0x800L) > 0 && (flags & 0x4000L) > 0) {
            throw new DefinitionException("invalid flags for " + targetName);
        }

        enterUsed = (flags & 0x400L) == 0;
        exitUsed = (flags & 0x800L) == 0;
        // Exception hooks are dropped when either bit 0x1000 or bit 0x4000 is set.
        exceptionUsed = (flags & 0x5000L) == 0;

        // Exit with bit 0x100 clear leaves the return type UNKNOWN to be filled from a signature
        // or packed definition; otherwise no return value is passed.
        returnType = ((flags & 0x100L) == 0 && exitUsed) ? ProbeType.UNKNOWN : null;

        thisForExit = (flags & 0x10000L) != 0;

        thisForEnter = (flags & 0x800000000L) != 0;
        thisForException = (flags & 0x10000000000L) != 0;

        withThrowable = (flags & 0x1000000000L) != 0;
        replaceReturn = (flags & 0x10000000L) != 0;

        classObjectForEnter = (flags & 0x100000000L) != 0;
        classObjectForExit = (flags & 0x200000000L) != 0;
        classObjectForException = (flags & 0x400000000L) != 0;

        // Context flags stay false unless the second argument is true; context on enter is on by
        // default and bit 0x8000000000 switches it off, while the other two need their bit set.
        if (methodSignature) {
            contextForEnter = (flags & 0x8000000000L) == 0;
            contextForExit = (flags & 0x2000000000L) != 0;
            contextForException = (flags & 0x4000000000L) != 0;
        }

        // Bit 0x20000 forces an OBJECT return value and is rejected when no return value would be
        // passed.
        if ((flags & 0x20000L) > 0) {
            if (returnType == null) {
                throw new DefinitionException("invalid flags for " + targetName);
            }

            returnType = ProbeType.OBJECT;
        }
    }

    /**
     * Types come prepacked, so no signature is parsed; a pending return type is taken from the
     * packed definition.
     */
    public TargetDefinition(PackedDefinition def) {
        targetName = def.getName();

        applyFlags(def.getFlags(), def.getContextMode() != 0);

        enterTypes = def.getEnterTypes();
        exitTypes = def.getExitTypes();
        if (returnType == ProbeType.UNKNOWN) {
            returnType = def.getReturnType();
        }
        replacementIndex = def.getReplacementIndex();
        // Enter always passes its constant here; exit and exception keep false.
        passConstantForEnter = true;

        validateReturnType();
    }

    /**
     * Patch-only definition: exit is the only phase used, no leading Class, this or throwable
     * arguments, and no return value.
     */
    public TargetDefinition(StubDefinition def) {
        patch = true;
        targetName = def.getName();

        enterTypes = def.getParameterTypes();
        exitTypes = def.getParameterTypes();

        replacementIndex = def.getReplacementIndex();
        // One context setting covers every phase, matching usesContext, which falls back to
        // contextForEnter for PATCH.
        contextForException = contextForExit = contextForEnter = def.isContextUsed();

        classObjectForEnter = false;
        classObjectForExit = false;
        classObjectForException = false;

        returnType = null;

        enterUsed = false;
        exitUsed = true;
        exceptionUsed = false;

        thisForExit = false;
        thisForEnter = false;
        withThrowable = false;
        thisForException = false;

        usedAdditionalIndex = false;
        replaceReturn = false;
    }

    /**
     * Runs after the return type is resolved; UNKNOWN here means no source supplied one, and VOID
     * becomes null so void targets pass no return value.
     */
    private void validateReturnType() {
        if (returnType == ProbeType.UNKNOWN) {
            throw new DefinitionException("undefined return type for " + targetName);
        }

        if (returnType == ProbeType.VOID) {
            returnType = null;
        }
    }

    public String getTargetName() {
        return targetName;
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

    public boolean isThisForException() {
        return thisForException;
    }

    public boolean isThisForEnter() {
        return thisForEnter;
    }

    public boolean isThisForExit() {
        return thisForExit;
    }

    public boolean hasWithThrowable() {
        return withThrowable;
    }

    public boolean isPatch() {
        return patch;
    }

    public ProbeType[] getEnterTypes() {
        return enterTypes;
    }

    public ProbeType[] getExitTypes() {
        return exitTypes;
    }

    public ProbeType getReturnType() {
        return returnType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return matches((TargetDefinition) o);
    }

    /**
     * Compares every field, including passConstant and replacementIndex, which hashCode leaves
     * out; equal objects still hash alike.
     */
    public boolean matches(TargetDefinition that) {
        if (!this.targetName.equals(that.targetName)) return false;
        if (this.enterUsed != that.enterUsed) return false;
        if (this.exitUsed != that.exitUsed) return false;
        if (this.exceptionUsed != that.exceptionUsed) return false;
        if (this.thisForEnter != that.thisForEnter) return false;
        if (this.thisForExit != that.thisForExit) return false;
        if (this.thisForException != that.thisForException) return false;
        if (this.usedAdditionalIndex != that.usedAdditionalIndex) return false;
        if (this.patch != that.patch) return false;
        if (this.replaceReturn != that.replaceReturn) return false;
        if (this.withThrowable != that.withThrowable) return false;
        if (this.classObjectForEnter != that.classObjectForEnter) return false;
        if (this.classObjectForExit != that.classObjectForExit) return false;
        if (this.classObjectForException != that.classObjectForException) return false;
        if (this.contextForEnter != that.contextForEnter) return false;
        if (this.contextForExit != that.contextForExit) return false;
        if (this.contextForException != that.contextForException) return false;
        if (this.passConstantForEnter != that.passConstantForEnter) return false;
        if (this.passConstantForExit != that.passConstantForExit) return false;
        if (this.passConstantForException != that.passConstantForException) return false;
        if (this.replacementIndex != that.replacementIndex) return false;
        if (!Arrays.equals(this.enterTypes, that.enterTypes)) return false;
        if (!Arrays.equals(this.exitTypes, that.exitTypes)) return false;
        if (this.returnType != that.returnType) return false;
        return true;
    }

    /**
     * Hashes a subset of the fields that matches compares, so the equals/hashCode contract holds.
     */
    @Override
    public int hashCode() {
        int result = targetName.hashCode();
        result = 31 * result + (enterUsed ? 1 : 0);
        result = 31 * result + (exitUsed ? 1 : 0);
        result = 31 * result + (exceptionUsed ? 1 : 0);
        result = 31 * result + (withThrowable ? 1 : 0);
        result = 31 * result + (thisForException ? 1 : 0);
        result = 31 * result + (thisForExit ? 1 : 0);
        result = 31 * result + (thisForEnter ? 1 : 0);
        result = 31 * result + (enterTypes != null ? Arrays.hashCode(enterTypes) : 0);
        result = 31 * result + (exitTypes != null ? Arrays.hashCode(exitTypes) : 0);
        result = 31 * result + (returnType != null ? returnType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TargetDefinition{" +
                "name='" + targetName + '\'' +
                ", enterUsed=" + enterUsed +
                ", exitUsed=" + exitUsed +
                ", exceptionUsed=" + exceptionUsed +
                ", thisForEnter=" + thisForEnter +
                ", thisForExit=" + thisForExit +
                ", thisForException=" + thisForException +
                ", usedAdditionalIndex=" + usedAdditionalIndex +
                ", patch=" + patch +
                ", replaceReturn=" + replaceReturn +
                ", withThrowable=" + withThrowable +
                ", classObjectForEnter=" + classObjectForEnter +
                ", classObjectForExit=" + classObjectForExit +
                ", classObjectForException=" + classObjectForException +
                ", contextForEnter=" + contextForEnter +
                ", contextForExit=" + contextForExit +
                ", contextForException=" + contextForException +
                ", passConstantForEnter=" + passConstantForEnter +
                ", passConstantForExit=" + passConstantForExit +
                ", passConstantForException=" + passConstantForException +
                ", replacementIndex=" + replacementIndex +
                ", enterTypes=" + Arrays.toString(enterTypes) +
                ", exitTypes=" + Arrays.toString(exitTypes) +
                ", returnType=" + returnType +
                '}';
    }

    /**
     * Phases other than ENTER, EXIT and EXCEPTION never receive a Class argument.
     */
    public boolean hasClassObject(HookPhase phase) {
        switch (phase) {
            case ENTER:
                return classObjectForEnter;
            case EXIT:
                return classObjectForExit;
            case EXCEPTION:
                return classObjectForException;
            default:
                return false;
        }
    }

    /**
     * Phases other than the three listed, PATCH included, use the enter setting.
     */
    public boolean usesContext(HookPhase phase) {
        switch (phase) {
            case ENTER:
                return contextForEnter;
            case EXIT:
                return contextForExit;
            case EXCEPTION:
                return contextForException;
        }

        return contextForEnter;
    }

    /**
     * Phases other than the three listed, PATCH included, always pass their constant.
     */
    public boolean passesConstant(HookPhase phase) {
        switch (phase) {
            case ENTER:
                return passConstantForEnter;
            case EXIT:
                return passConstantForExit;
            case EXCEPTION:
                return passConstantForException;
        }

        return true;
    }

}
