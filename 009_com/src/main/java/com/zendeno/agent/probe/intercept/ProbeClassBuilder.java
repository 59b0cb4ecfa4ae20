/*
 * Generates, with ASM, a class holding one static probe field and one static bridge method per
 * probe phase, each of which forwards its arguments to a method of that probe. The constructor
 * opens the class and declares the field. Each generateProbe call checks a target method against a
 * TargetDefinition for one phase and adds one bridge. finish must be called last to close the
 * class and obtain its bytes. Inside each bridge, a null probe field yields a default return, and
 * any Throwable from the call is passed to the probe's handleThrowable before that same default
 * return.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.spec.ArgType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class ProbeClassBuilder {
  public static final String OBJECT_DESC = "Ljava/lang/Object;";
  public static final String CLASS_DESC = "Ljava/lang/Class;";
  public static final String THROWABLE_DESC = "Ljava/lang/Throwable;";
  /**
   * Internal, slash-separated name of the generated class; every bridge reads the probe field from
   * this owner.
   */
  protected final String className;
  protected final String probeClassName;
  /**
   * Descriptor of the static probe field, shared by the field declaration and every GETSTATIC the
   * bridges emit.
   */
  private final String probeDescriptor;
  private final ClassWriter classWriter;

  protected ProbeClassBuilder(String className, String probeClassName) {
    this.className = className.replace('.', '/');
    this.probeClassName = probeClassName.replace('.', '/');
    this.probeDescriptor = "L" + this.probeClassName + ";";
    // Flag 1 asks ASM to compute max stack and max locals, which is why each bridge ends with
    // visitMaxs(0, 0).
    this.classWriter = new ClassWriter(1);
    this.classWriter.visit(49, 49, this.className, (String)null, "java/lang/Object", (String[])null);
    // The probe field is public static and is given no initial value here, so every bridge has to
    // test it for null before calling through it.
    this.classWriter.visitField(9, "probe", this.probeDescriptor, (String)null, (Object)null);
  }

  /**
   * Only methods added before this call end up in the returned bytes, so every generateProbe call
   * must come first.
   */
  protected byte[] finish() {
    this.classWriter.visitEnd();
    return this.classWriter.toByteArray();
  }

  /**
   * Picks the bridge return type from the phase. It is Object for an enter replacement or an exit
   * return replacement, and the replaced argument's type for a patch with a replacement. Otherwise
   * it is void. A mismatch with the target's declared return type throws DefinitionException,
   * which is rethrown with the phase name added as context.
   */
  public void generateProbe(Method targetMethod, String probeClassSuffix, Object staticTypeHint, HookPhase probePart, TargetDefinition pd) throws IOException {
    try {
      // When a hint is given but this phase takes no constant, the hint only makes the method name
      // distinct, e.g. suffix "foo" with hint 3 becomes "foo_3", and nothing is pushed.
      if (staticTypeHint != null && !pd.isPassConstantFor(probePart)) {
        probeClassSuffix = probeClassSuffix + "_" + staticTypeHint;
        staticTypeHint = null;
      }

      List<Type> targetMethodArgTypes = Arrays.asList(Type.getArgumentTypes(targetMethod));
      int replacementVarIndex = -1;
      boolean returnFirstArg = false;
      Type returnValue = Type.VOID_TYPE;
      if (pd.replacementIndex > -1 && probePart == HookPhase.ENTER) {
        if (!targetMethod.getReturnType().equals(Object.class)) {
          throw new DefinitionException("target method with replacement parameter must return Object");
        }

        // The replacement position counts only enter parameters, so it is shifted past any leading
        // context, class-object and this arguments; e.g. replacementIndex 1 with context and this
        // becomes 3, later used as a local slot.
        replacementVarIndex = pd.replacementIndex + (pd.isContextFor(probePart) ? 1 : 0) + (pd.isClassObjectFor(probePart) ? 1 : 0) + (pd.thisForEnter ? 1 : 0);
        returnValue = Type.getType(Object.class);
      } else if (pd.replaceReturn && probePart == HookPhase.EXIT) {
        if (!targetMethod.getReturnType().equals(Object.class)) {
          throw new DefinitionException("target method with return replacement must return Object");
        }

        // On a missing probe or a failure, the bridge returns argument 0 unchanged, the slot
        // verifyArgTypes checks as the return value.
        returnFirstArg = true;
        returnValue = Type.getType(Object.class);
      } else if (probePart == HookPhase.PATCH && pd.replacementIndex > -1) {
        // A patch has no class-object or this slot, so only the context argument shifts the index.
        replacementVarIndex = pd.replacementIndex + (pd.isContextFor(probePart) ? 1 : 0);
        returnValue = targetMethodArgTypes.get(replacementVarIndex);
        if (!Type.getReturnType(targetMethod).equals(returnValue)) {
          throw new DefinitionException("target method must return " + returnValue);
        }
      } else if (!targetMethod.getReturnType().equals(Void.TYPE)) {
        throw new DefinitionException("target method must return void");
      }

      // When the constant is passed, the target's first parameter is dropped from the bridge
      // signature, because the LDC below supplies that parameter.
      List<Type> probeArgumentTypes = staticTypeHint == null ? targetMethodArgTypes : targetMethodArgTypes.subList(1, targetMethodArgTypes.size());
      ArgumentInfo[] argumentTypes = wrapArgs(probeArgumentTypes, probePart, pd);
      verifyArgTypes(probePart, pd, argumentTypes);
      String errorClassSuffix = staticTypeHint == null ? "" : "_" + staticTypeHint;
      String methodName = probePart.getPrefix() + probeClassSuffix + errorClassSuffix;
      String descriptor = buildDescriptor(argumentTypes, returnValue);
      MethodVisitor code = this.classWriter.visitMethod(9, methodName, descriptor, (String)null, (String[])null);
      code.visitCode();
      // The probe is loaded and duplicated; IFNONNULL consumes one copy and jumps to the call. A
      // null probe falls through to the default return with the other copy still on the stack,
      // which the return instruction discards.
      code.visitFieldInsn(178, this.className, "probe", this.probeDescriptor);
      Label tryStart = new Label();
      Label tryEnd = new Label();
      code.visitInsn(89);
      code.visitJumpInsn(199, tryStart);
      this.emitReturn(code, replacementVarIndex, returnFirstArg, (Type)returnValue);
      code.visitLabel(tryStart);
      if (staticTypeHint != null) {
        code.visitLdcInsn(staticTypeHint);
      }

      // Arguments are read from local slot 0 upward because the bridge is static; long and double
      // take two slots, hence the advance by getSize.
      int varIndex = 0;
      ArgumentInfo[] args = argumentTypes;
      int opcode = argumentTypes.length;

      for(int argIndex = 0; argIndex < opcode; ++argIndex) {
        ArgumentInfo ai = args[argIndex];
        code.visitVarInsn(ai.targetType.getOpcode(21), varIndex);
        // Arguments widened to Object in the bridge descriptor are cast back to the type the probe
        // method expects.
        if (!ai.targetType.equals(ai.probeType)) {
          code.visitTypeInsn(192, ai.probeType.getInternalName());
        }

        varIndex += ai.targetType.getSize();
      }

      Class<?> declaringClass = targetMethod.getDeclaringClass();
      // The opcode is INVOKEINTERFACE for an interface declaring class and INVOKEVIRTUAL
      // otherwise; the same value is reused for handleThrowable below.
      opcode = declaringClass.isInterface() ? 185 : 182;
      code.visitMethodInsn(opcode, declaringClass.getName().replace('.', '/'), targetMethod.getName(), Type.getType(targetMethod).getDescriptor(), declaringClass.isInterface());
      code.visitInsn(((Type)returnValue).getOpcode(172));
      code.visitLabel(tryEnd);
      // A null exception type catches every Throwable raised between the labels, covering the
      // constant push, argument loads, casts and the call itself.
      code.visitTryCatchBlock(tryStart, tryEnd, tryEnd, (String)null);
      code.visitFieldInsn(178, this.className, "probe", this.probeDescriptor);
      // With the throwable on the stack, loading probe and swapping places the receiver below the
      // throwable, as the invocation requires.
      code.visitInsn(95);
      code.visitMethodInsn(opcode, declaringClass.getName().replace('.', '/'), "handleThrowable", "(Ljava/lang/Throwable;)V", declaringClass.isInterface());
      this.emitReturn(code, replacementVarIndex, returnFirstArg, (Type)returnValue);
      code.visitMaxs(0, 0);
      code.visitEnd();
    } catch (DefinitionException e) {
      e.addContext(probePart.toString());
      throw e;
    }
  }

  /**
   * Emits the default return. A replacement returns the replacement argument, and a return
   * replacement returns argument 0. In every remaining case generateProbe has left the return type
   * void, so a bare RETURN is emitted.
   */
  private void emitReturn(MethodVisitor code, int replacementVarIndex, boolean returnFirstArg, Type returnValue) {
    if (replacementVarIndex > -1) {
      code.visitVarInsn(returnValue.getOpcode(21), replacementVarIndex);
    } else if (returnFirstArg) {
      code.visitVarInsn(returnValue.getOpcode(21), 0);
    }

    code.visitInsn(returnValue.getOpcode(172));
  }

  /**
   * The expected count is the leading fixed arguments, plus one per definition type, plus one for
   * the additional index. E.g. a class object, context and two enter types with an additional
   * index expects 5. Descriptors are compared only for the definition types, starting right after
   * the leading arguments; the trailing additional slot is not type-checked.
   */
  private static void verifyArgCount(ArgType[] definitionArgTypes, int initialCount, ArgumentInfo[] argumentTypes, boolean usedAdditionalIndex) {
    int definitionArgCount = initialCount + definitionArgTypes.length + (usedAdditionalIndex ? 1 : 0);
    if (argumentTypes.length != definitionArgCount) {
      throw new DefinitionException("wrong argument count (actual: " + argumentTypes.length + ", expected: " + definitionArgCount + ") " + usedAdditionalIndex + ", , " + initialCount + ", " + Arrays.toString(definitionArgTypes));
    } else {
      for(int i = 0; i < definitionArgTypes.length; ++i) {
        if (!argumentTypes[initialCount + i].targetType.getDescriptor().equals(definitionArgTypes[i].getDescriptor())) {
          throw new DefinitionException("wrong argument at " + i + " (" + argumentTypes[initialCount + i].targetType.getDescriptor() + ", " + definitionArgTypes[i].getDescriptor() + ")");
        }
      }

    }
  }

  /**
   * Each phase's leading arguments have a fixed order: enter takes class, context, this; exception
   * takes throwable, class, context, this; exit and patch take return value, class, context, this.
   * Each one present shifts the next position by one; e.g. an exit with a return value and a class
   * object expects the Class at index 1. The count is verified first, so the indexed lookups stay
   * in range.
   */
  private static void verifyArgTypes(HookPhase probePart, TargetDefinition pd, ArgumentInfo[] argumentTypes) {
    int hasContext = pd.isContextFor(probePart) ? 1 : 0;
    int hasClazz = pd.isClassObjectFor(probePart) ? 1 : 0;
    switch(probePart) {
      case ENTER:
        int requiredCount = (pd.isThisForEnter() ? 1 : 0) + hasClazz + hasContext;
        verifyArgCount(pd.getEnterTypes(), requiredCount, argumentTypes, pd.usedAdditionalIndex);
        if (pd.isClassObjectFor(probePart) && !argumentTypes[0].targetType.getDescriptor().equals("Ljava/lang/Class;")) {
          throw new DefinitionException("first enter argument must be a class");
        }

        if (pd.isContextFor(probePart) && !argumentTypes[hasClazz].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("argument " + hasClazz + " must be an object");
        }

        if (pd.isThisForEnter() && !argumentTypes[hasClazz + hasContext].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("enter argument " + (hasClazz + hasContext) + " must be an object");
        }
        break;
      case EXCEPTION:
        int hasThrowable = pd.isWithThrowable() ? 1 : 0;
        requiredCount = hasThrowable + (pd.isThisForException() ? 1 : 0) + hasContext + hasClazz;
        verifyArgCount(new ArgType[0], requiredCount, argumentTypes, pd.usedAdditionalIndex);
        if (hasThrowable > 0 && !argumentTypes[0].targetType.getDescriptor().equals("Ljava/lang/Throwable;")) {
          throw new DefinitionException("first exception argument must be a throwable");
        }

        if (pd.isClassObjectFor(probePart) && !argumentTypes[hasThrowable].targetType.getDescriptor().equals("Ljava/lang/Class;")) {
          throw new DefinitionException("exit argument " + hasThrowable + " must be a class");
        }

        if (pd.isContextFor(probePart) && !argumentTypes[hasThrowable + hasClazz].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("exception argument " + (hasThrowable + hasClazz) + " must be an object");
        }

        if (pd.isThisForException() && !argumentTypes[hasThrowable + hasClazz + hasContext].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("exception argument " + (hasThrowable + hasClazz + hasContext) + " must be an object");
        }
        break;
      // Exit and patch share this branch. A patch definition has no return type, no this and no
      // class object, so only its context and types are checked.
      default:
        int hasReturnValue = pd.getReturnType() != null ? 1 : 0;
        requiredCount = hasReturnValue + (pd.isThisForExit() ? 1 : 0) + hasContext + hasClazz;
        verifyArgCount(pd.getExitTypes(), requiredCount, argumentTypes, pd.usedAdditionalIndex);
        if (hasReturnValue > 0 && !argumentTypes[0].targetType.getDescriptor().equals(pd.getReturnType().getDescriptor())) {
          throw new DefinitionException("first exit argument must be an " + pd.getReturnType());
        }

        if (pd.isClassObjectFor(probePart) && !argumentTypes[hasReturnValue].targetType.getDescriptor().equals("Ljava/lang/Class;")) {
          throw new DefinitionException("exit argument " + hasReturnValue + " must be a class");
        }

        if (pd.isContextFor(probePart) && !argumentTypes[hasReturnValue + hasClazz].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("exit argument " + (hasReturnValue + hasClazz) + " must be an object " + argumentTypes[hasReturnValue + hasClazz].targetType.getDescriptor());
        }

        if (pd.isThisForExit() && !argumentTypes[hasReturnValue + hasClazz + hasContext].targetType.getDescriptor().equals("Ljava/lang/Object;")) {
          throw new DefinitionException("exit argument " + (hasReturnValue + hasClazz + hasContext) + " must be an object");
        }
    }

  }

  /**
   * Uses the widened target types, so reference parameters other than Object appear as Object; the
   * body casts them back.
   */
  private static String buildDescriptor(ArgumentInfo[] argTypes, Type returnType) {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    ArgumentInfo[] args = argTypes;
    int count = argTypes.length;

    for(int i = 0; i < count; ++i) {
      ArgumentInfo argType = args[i];
      sb.append(argType.targetType.getDescriptor());
    }

    sb.append(")");
    sb.append(returnType.getDescriptor());
    return sb.toString();
  }

  /**
   * Decides per argument whether a reference type may be widened to Object. Leading Class and
   * Throwable slots keep their exact types.
   */
  private static ArgumentInfo[] wrapArgs(List<Type> argTypes, HookPhase hookPhase, TargetDefinition pd) {
    ArgumentInfo[] argumentInfo = new ArgumentInfo[argTypes.size()];
    boolean nextContinuous = pd.isClassObjectFor(hookPhase);
    boolean nextIsFirst = !pd.isClassObjectFor(hookPhase);

    for(int i = 0; i < argTypes.size(); ++i) {
      switch(hookPhase) {
        case ENTER:
          // Only a leading Class argument, when the definition passes one, keeps its type.
          argumentInfo[i] = new ArgumentInfo(argTypes.get(i), i >= (nextContinuous ? 1 : 0));
          break;
        case EXCEPTION:
          // The leading throwable and class-object slots keep their types; everything after them
          // may be widened.
          argumentInfo[i] = new ArgumentInfo(argTypes.get(i), i >= (nextContinuous ? 1 : 0) + (pd.withThrowable ? 1 : 0));
          break;
        case PATCH:
          int contextIndex = pd.isContextFor(hookPhase) ? 1 : 0;
          // The context argument and arguments whose patch type is OBJECT are widened. The
          // short-circuit when i is 0 with a context keeps exitTypes from being read at -1.
          argumentInfo[i] = new ArgumentInfo(argTypes.get(i), i == 0 && pd.isContextFor(hookPhase) || pd.exitTypes[i - contextIndex] == ArgType.OBJECT);
          break;
        default:
          // Without a class object every argument is widened. With one, argument 0 is widened
          // unless it is a Class. Arguments after it stay exact up to and including the first
          // Class, and everything after that is widened; e.g. String, Class, Object becomes
          // Object, Class, Object.
          boolean isClass = !nextIsFirst && argTypes.get(i).getDescriptor().equals("Ljava/lang/Class;");
          argumentInfo[i] = new ArgumentInfo(argTypes.get(i), !isClass && i == 0 || nextIsFirst);
          if (!nextIsFirst) {
            nextIsFirst = isClass;
          }
      }
    }

    return argumentInfo;
  }

  /**
   * Pairs the type the probe method declares with the type used in the bridge descriptor; when
   * they differ, the bridge casts from the latter back to the former.
   */
  private static class ArgumentInfo {
    Type probeType;
    Type targetType;

    public ArgumentInfo(Type type, boolean leaveUntranformable) {
      this.probeType = type;
      // object and array types other than Object are passed as Object
      if (leaveUntranformable && (type.getSort() == 9 || type.getSort() == 10) && !type.getDescriptor().equals("Ljava/lang/Object;")) {
        this.targetType = Type.getType(Object.class);
      } else {
        this.targetType = type;
      }

    }

    @Override
    public String toString() {
      return "ArgumentInfo{probeType=" + this.probeType + ", targetType=" + this.targetType + '}';
    }
  }
}
