/*
 * Makes the generated eval class implement a given interface with a single method, and appends
 * that method with parameters p0, p1 and so on. Its body calls eval with one argument for each
 * eval parameter. When varargs is set, eval parameters at or past the interface's last parameter
 * are read from that final array parameter. Equality and hashing use only the interface.
 */
package com.welneria.codeeditor.completion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class EvalDelegateGenerator implements MethodGenerator {

    private final Class iface;
    private final boolean varargs;

    public EvalDelegateGenerator(Class iface, boolean varargs) {
        this.iface = iface;
        this.varargs = varargs;
    }

    @Override
    public Class[] getInterfaces() {
        return new Class[]{iface};
    }

    @Override
    public boolean supportsVarargs() {
        return false;
    }

    @Override
    public void appendMethod(StringBuilder code, String eval_name, ClassWrapper returnType, List<ClassWrapper> parameterTypes) {
        Method[] methods = iface.getMethods();
        // getMethods includes inherited public methods, and anything other than exactly one of
        // them throws.
        if (methods.length != 1) {
            throw new IllegalArgumentException(iface.getName());
        }

        Method method0 = methods[0];
        Class[] paramTypes = method0.getParameterTypes();
        if (!varargs) {
            // Without varargs, eval may not take more parameters than the interface method has.
            if (parameterTypes.size() > paramTypes.length) {
                throw new IllegalArgumentException(iface.getName() + ": " + Arrays.toString(paramTypes) + " != " + parameterTypes);
            }
        }

        if (ParameterUtil.hasGenericParameters(parameterTypes)) {
            code.append("@SuppressWarnings(\"unchecked\") ");
        }

        //Add typed convenience method
        code.append("  public ").append(method0.getReturnType().getCanonicalName()).append(" ").append(method0.getName());
        code.append("(");
        int lastParamIdx = paramTypes.length - 1;
        for (int i = 0; i < paramTypes.length; i++) {
            code.append(paramTypes[i].getCanonicalName()).append(" p").append(i);
            if (i < lastParamIdx) {
                code.append(", ");
            }
        }
        code.append(") throws Exception {\n");
        code.append("    ");
        // Whether to return is decided by eval's return type, but the cast uses the interface
        // method's return type.
        if (!returnType.equals(ClassWrapper.VOID)) {
            code.append("return (").append(method0.getReturnType().getCanonicalName()).append(")");
        }
        code.append("eval(");
        for (int i = 0; i < parameterTypes.size(); i++) {
            String pName = argExpression(lastParamIdx, i);
            ParameterUtil.appendParameter(code, parameterTypes.get(i), pName);
            if (i < parameterTypes.size() - 1) {
                code.append(", ");
            }
        }

        code.append(");\n");
        code.append("\n");
        code.append("  }\n");
    }

    private String argExpression(int lastParamIdx, int i) {
        String pName;
        // For example, with interface parameters (Object p0, Object[] p1) lastParamIdx is 1, so
        // three eval parameters map to p0, p1[0] and p1[1].
        if (varargs && i >= lastParamIdx) {
            pName = "p" + lastParamIdx + "[" + (i - lastParamIdx) + "]";
        } else {
            pName = "p" + i;
        }
        return pName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EvalDelegateGenerator that = (EvalDelegateGenerator) o;

        if (!iface.equals(that.iface)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return iface.hashCode();
    }

}
