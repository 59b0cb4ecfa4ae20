/*
 * Normalises three kinds of probe description into one set of per-phase flags, parameter types and
 * a replacement position, which ProbeClassBuilder queries for each HookPhase. The
 * InterceptionDefinition constructor decodes a flag word, resolves enter and exit types from a
 * method signature and checks the return type. The ProbeSpec constructor takes its types directly
 * from the spec. The PatchSpec constructor sets fixed values for a definition used only at exit.
 * equals and matches compare every field, while hashCode uses a subset of them.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.spec.ArgType;
import com.zendeno.agent.probe.spec.PatchSpec;
import com.zendeno.agent.probe.spec.ProbeSpec;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Arrays;

import org.objectweb.asm.Type;

public class TargetDefinition {
  String name;
  boolean enterUsed;
  boolean exitUsed;
  boolean exceptionUsed;
  boolean thisForEnter;
  boolean thisForExit;
  boolean thisForException;
  boolean usedAdditionalIndex;
  boolean patch;
  boolean replaceReturn;
  boolean withThrowable;
  private boolean classObjectForEnter;
  private boolean classObjectForExit;
  private boolean classObjectForException;
  private boolean contextForEnter;
  private boolean contextForExit;
  private boolean contextForException;
  private boolean passConstantForEnter;
  private boolean passConstantForExit;
  private boolean passConstantForException;
  /**
   * Position of the replacement parameter within the enter parameter list, not within the target
   * method's parameters; -1 when there is none.
   */
  final int replacementIndex;
  ArgType[] enterTypes;
  ArgType[] exitTypes;
  /**
   * Null means no return-value argument. No constructor leaves UNKNOWN here, because
   * validateReturnType rejects it.
   */
  ArgType returnType;

  /**
   * Order matters: initFlags must run first because it seeds returnType and the context flags, and
   * addExtraTypes must follow the enter-type resolution it extends.
   */
  public TargetDefinition(InterceptionDefinition interceptionDefinition) {
    name = interceptionDefinition.getName();
    initFlags(interceptionDefinition.getFlags(), interceptionDefinition.getContext() != null);
    enterTypes = resolveTypes(interceptionDefinition.getEnterParameters(), interceptionDefinition.getMethodSignature(), interceptionDefinition.getSignatureMatch());
    addExtraTypes(interceptionDefinition);
    int[] exitParams = interceptionDefinition.getExitParameters();
    // Unlike the enter list, a null exit list is rejected instead of becoming a single OBJECT.
    if (exitParams == null) {
      throw new IllegalArgumentException("passing all exit parameters is not supported");
    } else if (interceptionDefinition.isMergeException() && exitParams.length > 0) {
      throw new IllegalArgumentException("exit parameters cannot be used with MERGE_EXCEPTION");
    } else {
      exitTypes = resolveTypes(exitParams, interceptionDefinition.getMethodSignature(), interceptionDefinition.getSignatureMatch());
      // A non-null return type from initFlags, whether UNKNOWN or OBJECT, is replaced by the
      // signature's return type when a signature exists. An UNKNOWN with no signature makes
      // validateReturnType throw.
      if (returnType != null && interceptionDefinition.getMethodSignature() != null) {
        returnType = toArgType(Type.getReturnType(interceptionDefinition.getMethodSignature()));
      }

      usedAdditionalIndex = interceptionDefinition.hasAdditionalIndex() || interceptionDefinition.hasAdditionalParameter();
      validateReturnType();
      replacementIndex = findReplacementIndex(interceptionDefinition);
      passConstantForEnter = interceptionDefinition.isPassConstantForEnter();
      passConstantForExit = interceptionDefinition.isPassConstantForExit();
      passConstantForException = interceptionDefinition.isPassConstantForException();
    }
  }

  /**
   * Appends one OBJECT type per extra type name after the resolved enter types; the names
   * themselves are not used.
   */
  private void addExtraTypes(InterceptionDefinition interceptionDefinition) {
    String[] extraTypes = interceptionDefinition.getExtraTypes();
    if (extraTypes != null && extraTypes.length > 0) {
      ArgType[] newEnterTypes = new ArgType[enterTypes.length + extraTypes.length];
      System.arraycopy(enterTypes, 0, newEnterTypes, 0, enterTypes.length);

      for (int i = enterTypes.length; i < newEnterTypes.length; ++i) {
        newEnterTypes[i] = ArgType.OBJECT;
      }

      enterTypes = newEnterTypes;
    }

  }

  /**
   * Maps the replacement parameter index to its position in the enter list; e.g. enter parameters
   * {0, 2, 3} with replacement parameter 2 gives 1. A replacement parameter missing from the list
   * throws.
   */
  private static int findReplacementIndex(InterceptionDefinition interceptionDefinition) {
    int replacementIndex = -1;
    if (interceptionDefinition.getReplacementParameter() > -1) {
      for(int i = 0; i < interceptionDefinition.getEnterParameters().length; ++i) {
        if (interceptionDefinition.getEnterParameters()[i] == interceptionDefinition.getReplacementParameter()) {
          replacementIndex = i;
          break;
        }
      }

      if (replacementIndex < 0) {
        throw new DefinitionException("did not find replacement parameter in enter parameter list");
      }
    }

    return replacementIndex;
  }

  /**
   * A null index list becomes a single OBJECT and an empty list becomes no types. Any other list
   * needs a signature, or a DefinitionException naming this definition is thrown.
   */
  private ArgType[] resolveTypes(int[] indices, String signature, InterceptionDefinition.SignatureMatch position) {
    if (indices == null) {
      return new ArgType[]{ArgType.OBJECT};
    } else if (indices.length == 0) {
      return new ArgType[0];
    } else if (signature != null) {
      ArgType[] types = new ArgType[indices.length];
      if (position == InterceptionDefinition.SignatureMatch.ENDS_WITH) {
        Type[] enterTypes = Type.getArgumentTypes("(" + signature);

        for(int i = 0; i < indices.length; ++i) {
          int idx = indices[i];
          if (idx >= 0) {
            throw new DefinitionException("signature endsWith can only be used with negative parameter indices");
          }

          types[i] = toArgType(enterTypes[enterTypes.length + idx]);
        }
      } else {
        // For STARTS_WITH the signature is the opening part of the descriptor, so ")V" closes it;
        // otherwise it must be a full method descriptor. An index beyond the parameters raises
        // ArrayIndexOutOfBoundsException rather than DefinitionException.
        Type[] enterTypes = Type.getArgumentTypes(signature + (position == InterceptionDefinition.SignatureMatch.STARTS_WITH ? ")V" : ""));

        for(int i = 0; i < indices.length; ++i) {
          types[i] = toArgType(enterTypes[indices[i]]);
        }
      }

      return types;
    } else {
      throw new DefinitionException("undefined types for " + name);
    }
  }

  private ArgType toArgType(Type type) {
    // ASM sorts 9 and 10, arrays and objects, all collapse to OBJECT; other sorts go through
    // fromDescriptor.
    return type.getSort() == 9 || type.getSort() == 10 ? ArgType.OBJECT : ArgType.fromDescriptor(type.getDescriptor());
  }

  /**
   * Most fields here are true when their bit is set. enterUsed, exitUsed, exceptionUsed and
   * contextForEnter are the reverse: they are true when their bits are clear.
   */
  private void initFlags(long flags, boolean hasContext) {
    if ((flags & 2048L) > 0L && (flags & 16384L) > 0L) {
      throw new DefinitionException("invalid flags for " + name);
    } else {
      enterUsed = (flags & 1024L) == 0L;
      exitUsed = (flags & 2048L) == 0L;
      // The mask spans the bit tested in the conflict check above plus one more, so either bit
      // clears exceptionUsed.
      exceptionUsed = (flags & 20480L) == 0L;
      // UNKNOWN marks a return value still to be resolved, and is set only while exit is used and
      // a further bit is clear.
      returnType = (flags & 256L) == 0L && exitUsed ? ArgType.UNKNOWN : null;
      thisForExit = (flags & 65536L) != 0L;
      thisForEnter = (flags & 34359738368L) != 0L;
      thisForException = (flags & 1099511627776L) != 0L;
      withThrowable = (flags & 68719476736L) != 0L;
      replaceReturn = (flags & 268435456L) != 0L;
      classObjectForEnter = (flags & 4294967296L) != 0L;
      classObjectForExit = (flags & 8589934592L) != 0L;
      classObjectForException = (flags & 17179869184L) != 0L;
      // Without a context, all three context flags keep their default false.
      if (hasContext) {
        contextForEnter = (flags & 549755813888L) == 0L;
        contextForExit = (flags & 137438953472L) != 0L;
        contextForException = (flags & 274877906944L) != 0L;
      }

      // This bit forces an OBJECT return type, but it is valid only when a return value is
      // expected.
      if ((flags & 131072L) > 0L) {
        if (returnType == null) {
          throw new DefinitionException("invalid flags for " + name);
        } else {
          returnType = ArgType.OBJECT;
        }
      }
    }
  }

  /**
   * Enter always takes constants here, while exit and exception keep false, and
   * usedAdditionalIndex stays false.
   */
  public TargetDefinition(ProbeSpec pd) {
    name = pd.getName();
    initFlags(pd.getFlags(), pd.getContextMode() != 0);
    enterTypes = pd.getEnterTypes();
    exitTypes = pd.getExitTypes();
    // An UNKNOWN from the flags is replaced by the spec's return type; a VOID from the spec is
    // then cleared and an UNKNOWN rejected by validateReturnType.
    if (returnType == ArgType.UNKNOWN) {
      returnType = pd.getReturnType();
    }

    replacementIndex = pd.getReplacementIndex();
    passConstantForEnter = true;
    validateReturnType();
  }

  /**
   * Patch definitions skip initFlags. Enter and exit share one type array, only exit is marked
   * used, and there is no return value, this, throwable or class object. The passConstant fields
   * stay false, yet isPassConstantFor answers true for PATCH regardless.
   */
  public TargetDefinition(PatchSpec ps) {
    patch = true;
    name = ps.getName();
    enterTypes = ps.getTypes();
    exitTypes = ps.getTypes();
    replacementIndex = ps.getReplacementIndex();
    contextForEnter = contextForExit = contextForException = ps.isPassContext();
    classObjectForEnter = classObjectForExit = classObjectForException = false;
    returnType = null;
    enterUsed = false;
    exitUsed = true;
    exceptionUsed = false;
    thisForEnter = thisForExit = thisForException = false;
    withThrowable = replaceReturn = usedAdditionalIndex = false;
  }

  /**
   * VOID is folded to null so callers test a single value for "no return value".
   */
  private void validateReturnType() {
    if (returnType == ArgType.UNKNOWN) {
      throw new DefinitionException("undefined return type for " + name);
    } else {
      if (returnType == ArgType.VOID) {
        returnType = null;
      }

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

  public boolean isThisForExit() {
    return thisForExit;
  }

  public boolean isThisForException() {
    return thisForException;
  }

  public boolean isThisForEnter() {
    return thisForEnter;
  }

  public boolean isWithThrowable() {
    return withThrowable;
  }

  public boolean isPatch() {
    return patch;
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
    if (this == o) {
      return true;
    } else if (o != null && this.getClass() == o.getClass()) {
      TargetDefinition that = (TargetDefinition)o;
      return matches(that);
    } else {
      return false;
    }
  }

  /**
   * Type arrays are compared element-wise and returnType by reference.
   */
  public boolean matches(TargetDefinition that) {
    if (!name.equals(that.name)) {
      return false;
    } else if (enterUsed != that.enterUsed) {
      return false;
    } else if (exitUsed != that.exitUsed) {
      return false;
    } else if (exceptionUsed != that.exceptionUsed) {
      return false;
    } else if (thisForEnter != that.thisForEnter) {
      return false;
    } else if (thisForExit != that.thisForExit) {
      return false;
    } else if (thisForException != that.thisForException) {
      return false;
    } else if (usedAdditionalIndex != that.usedAdditionalIndex) {
      return false;
    } else if (patch != that.patch) {
      return false;
    }  else if (replaceReturn != that.replaceReturn) {
      return false;
    }  else if (withThrowable != that.withThrowable) {
      return false;
    } else if (classObjectForEnter != that.classObjectForEnter) {
      return false;
    } else if (classObjectForExit != that.classObjectForExit) {
      return false;
    } else if (classObjectForException != that.classObjectForException) {
      return false;
    } else if (contextForEnter != that.contextForEnter) {
      return false;
    } else if (contextForExit != that.contextForExit) {
      return false;
    } else if (contextForException != that.contextForException) {
      return false;
    } else if (passConstantForEnter != that.passConstantForEnter) {
      return false;
    } else if (passConstantForExit != that.passConstantForExit) {
      return false;
    } else if (passConstantForException != that.passConstantForException) {
      return false;
    } else if (replacementIndex != that.replacementIndex) {
      return false;
    } else if (!Arrays.equals(enterTypes, that.enterTypes)) {
      return false;
    } else if (!Arrays.equals(exitTypes, that.exitTypes)) {
      return false;
    } else {
      return returnType == that.returnType;
    }
  }

  @Override
  public int hashCode() {
    // Only fields that matches also compares feed in, so definitions equal under equals get equal
    // hashes.
    int result = name.hashCode();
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
    return "TargetDefinition{name='" + name + '\'' + ", enterUsed=" + enterUsed + ", exitUsed=" + exitUsed + ", exceptionUsed=" + exceptionUsed + ", thisForEnter=" + thisForEnter + ", thisForExit=" + thisForExit + ", thisForException=" + thisForException + ", usedAdditionalIndex=" + usedAdditionalIndex + ", patch=" + patch + ", replaceReturn=" + replaceReturn +", withThrowable=" + withThrowable + ", classObjectForEnter=" + classObjectForEnter + ", classObjectForExit=" + classObjectForExit + ", classObjectForException=" + classObjectForException + ", contextForEnter=" + contextForEnter + ", contextForExit=" + contextForExit + ", contextForException=" + contextForException + ", passConstantForEnter=" + passConstantForEnter + ", passConstantForExit=" + passConstantForExit + ", passConstantForException=" + passConstantForException + ", replacementIndex=" + replacementIndex + ", enterTypes=" + Arrays.toString(enterTypes) + ", exitTypes=" + Arrays.toString(exitTypes) + ", returnType=" + returnType + '}';
  }

  /**
   * PATCH and any other unlisted phase never take a class object.
   */
  public boolean isClassObjectFor(HookPhase phase) {
    switch(phase) {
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
   * ENTER and every unlisted phase, including PATCH, use the enter flag, which a PatchSpec sets
   * from its pass-context setting.
   */
  public boolean isContextFor(HookPhase phase) {
    switch(phase) {
      case EXIT:
        return contextForExit;
      case EXCEPTION:
        return contextForException;
      default:
        return contextForEnter;
    }
  }

  /**
   * Unlisted phases, including PATCH, always take the constant, so generateProbe never folds the
   * hint into their method name.
   */
  public boolean isPassConstantFor(HookPhase phase) {
    switch(phase) {
      case ENTER:
        return passConstantForEnter;
      case EXIT:
        return passConstantForExit;
      case EXCEPTION:
        return passConstantForException;
      default:
        return true;
    }
  }
}
