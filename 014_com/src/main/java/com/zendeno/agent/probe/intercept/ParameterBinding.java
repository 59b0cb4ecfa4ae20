/*
 * Classifies one parameter of an interception method by its ASM type and annotations, then checks
 * it against the intercepted method's spec. The constructor fixes the BindingKind and, for
 * PARAMETER, the index. validate must then be called with the InterceptedMethod. It compares the
 * declared type with what the spec says the bound value will be. For reference types it accepts
 * either that exact type or java.lang.Object. The order value is only stored here and is set and
 * read by callers.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.proxy.TypeConstants;
import com.zendeno.agent.probe.scan.DescriptorUtil;
import com.zendeno.api.probe.injected.ProbeContext;
import com.zendeno.api.probe.injected.parameter.DeclaringClass;
import com.zendeno.api.probe.injected.parameter.ExceptionValue;
import com.zendeno.api.probe.injected.parameter.Parameter;
import com.zendeno.api.probe.injected.parameter.ReturnValue;
import com.zendeno.api.probe.injected.parameter.ThisValue;

import java.lang.annotation.Annotation;
import java.util.List;

import org.objectweb.asm.Type;

public class ParameterBinding {
    private static final Type PROBE_CONTEXT_TYPE = Type.getType(ProbeContext.class);

    private final BindingKind kind;
    /**
     * Only meaningful for PARAMETER bindings; for every other kind it keeps its default of 0.
     */
    private int parameterIndex;
    private final Type type;
    private int order;

    ParameterBinding(Type type, List<Annotation> annotations) throws ProbeConfigException {
        this.type = type;

        // The ProbeContext check comes before the annotation scan, so a ProbeContext parameter is
        // CONTEXT whatever annotations it carries.
        if (type.equals(PROBE_CONTEXT_TYPE)) {
            kind = BindingKind.CONTEXT;
            return;
        }

        BindingKind bindingKind = null;

        // When several recognized annotations are present, the last one in the list decides the
        // kind. For example, @Parameter(1) followed by @ReturnValue yields RETURN, with
        // parameterIndex still left at 1. Unrecognized annotations are ignored, and if none is
        // recognized the constructor throws.
        for(Annotation annotation : annotations) {
            if (annotation instanceof Parameter) {
                bindingKind = BindingKind.PARAMETER;
                parameterIndex = ((Parameter) annotation).value();
            }
            else if (annotation instanceof ReturnValue) {
                bindingKind = BindingKind.RETURN;
            }
            else if (annotation instanceof ThisValue) {
                bindingKind = BindingKind.THIS;
            }
            else if (annotation instanceof ExceptionValue) {
                bindingKind = BindingKind.EXCEPTION;
            }
            else if (annotation instanceof DeclaringClass) {
                bindingKind = BindingKind.DECLARING_CLASS;
            }
        }

        if (bindingKind == null) {
            throw new ProbeConfigException("unknown parameter in interception method (" + type + ", " + annotations + ")");
        }

        kind = bindingKind;
    }

    void validate(InterceptedMethod interceptedMethod) throws ProbeConfigException {
        if (kind == BindingKind.PARAMETER) {
            // The index must be below the number of declared parameter types. With two parameter
            // types, index 1 passes and index 2 throws.
            if (interceptedMethod.getMethodSpec().parameterTypes().length <= parameterIndex) {
                throw new ProbeConfigException("Parameter index " + parameterIndex + " is too large for the parameters defined in the " +
                    interceptedMethod.getAnnotationName() + " annotation.");
            }

            validateTypeName(interceptedMethod.getMethodSpec().parameterTypes()[parameterIndex]);
        }
        else if (kind == BindingKind.RETURN) {
            validateTypeName(interceptedMethod.getMethodSpec().returnType());
        }
        else if (kind == BindingKind.EXCEPTION) {
            // Only the exact Throwable type is accepted, so a parameter declared as a subclass is
            // rejected.
            if (!type.equals(TypeConstants.THROWABLE_TYPE)) {
                throw new ProbeConfigException("Type for " + ExceptionValue.class.getSimpleName() + " must be java.lang.Throwable");
            }
        }
        else if (kind == BindingKind.DECLARING_CLASS) {
            if (!type.equals(TypeConstants.CLASS_TYPE)) {
                throw new ProbeConfigException("Type for " + DeclaringClass.class.getSimpleName() + " must be java.lang.Class");
            }
        }
        else if (kind == BindingKind.THIS) {
            // With an empty class name in the spec, the parameter type must be java.lang.Object.
            // With a class name, the declared type is checked against it by validateTypeName.
            if (interceptedMethod.getMethodSpec().className().length() == 0) {
                if (!type.equals(TypeConstants.OBJECT_TYPE) && !type.getClassName().equals(interceptedMethod.getMethodSpec().className())) {
                    if (interceptedMethod.getMethodSpec().className().length() == 0) {
                        throw new ProbeConfigException("Type for " + ThisValue.class.getSimpleName() + " must be java.lang.Object");
                    }
                    else {
                        throw new ProbeConfigException("Type for " + ThisValue.class.getSimpleName() + " must be java.lang.Object or " + interceptedMethod.getMethodSpec().className());
                    }
                }
            }
            else {
                validateTypeName(interceptedMethod.getMethodSpec().className());
            }
        }
    }

    /**
     * The expected type name is turned into a JVM descriptor. An exact descriptor match passes. An
     * Object-typed parameter also passes when the expected descriptor starts with "L" or "[" (an
     * object or array type). For example, an expected "I" with an actual "Ljava/lang/Object;" is
     * rejected with the "either ... or java.lang.Object" message. An expected Object with any
     * other actual type gets the "must use java.lang.Object" message.
     */
    private void validateTypeName(String typeName) throws ProbeConfigException {
        String expectedDescriptor = DescriptorUtil.getTypeDescriptor(typeName);
        String actualDescriptor = type.getDescriptor();

        boolean isObjectType = expectedDescriptor.startsWith("L") || expectedDescriptor.startsWith("[");

        if (!expectedDescriptor.equals(actualDescriptor)) {
            if (!isObjectType || !actualDescriptor.equals("Ljava/lang/Object;")) {
                if (isObjectType && expectedDescriptor.equals("Ljava/lang/Object;")) {
                    throw new ProbeConfigException("Parameter type " + type.getClassName() + " cannot be used for " +
                        typeName + ". \nYou must use java.lang.Object.");
                }
                else {
                    throw new ProbeConfigException("Parameter type " + type.getClassName() + " cannot be used for " +
                        typeName + ". \nYou can either use " + typeName + " or java.lang.Object.");
                }
            }
        }
    }

    public BindingKind getKind() {
        return kind;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public Type getType() {
        return type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
