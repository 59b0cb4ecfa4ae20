/*
 * Holds a return type, an ordered parameter list and exception names, and builds from them a text
 * signature of the return and parameter type names. The signature is built on the first
 * getSignature call and then cached. The fields have no setters, so the cache does not go stale
 * through this class. equals and hashCode cover all three fields.
 */
package com.zendeno.script.signature;

import com.app.ide.script.TypeWrapper;

import java.util.Collections;
import java.util.List;

/**
 * The signature of a script method: its return type, parameters and exception names.
 */
public class InstructionKind {

    /**
     * Empty immutable list of method parameters.
     */
    public static final List<Instruction> emptyList = Collections.emptyList();

    private TypeWrapper returnType;

    private List<Instruction> methodParameters;

    private List<String> exceptionNames;

    private String signature;

    public InstructionKind(TypeWrapper returnType, List<Instruction> methodParameters, List<String> exceptionNames) {
        this.returnType = returnType;
        // Wrapped in a read-only view, so callers of getMethodParameters cannot change it; the
        // list passed in must be non-null.
        this.methodParameters = Collections.unmodifiableList(methodParameters);
        this.exceptionNames = exceptionNames;
    }

    public TypeWrapper getReturnType() {
        return returnType;
    }

    public List<Instruction> getMethodParameters() {
        return methodParameters;
    }

    public List<String> getExceptionNames() {
        return exceptionNames;
    }

    /**
     * Parameter names are left out. For example, return type name int with parameter type names
     * String and long gives int <method>(String,long). Kinds that differ only in parameter names
     * therefore share a signature, while equals tells them apart.
     */
    public String getSignature() {
        if (signature == null) {
            StringBuilder buf = new StringBuilder();
            buf.append(returnType.getTypeName());
            buf.append(" <method>(");
            for (int i = 0; i < methodParameters.size(); i++) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(methodParameters.get(i).getType().getTypeName());
            }
            buf.append(")");
            signature = buf.toString();
        }

        return signature;
    }

    @Override
    public String toString() {
        return "ScriptMethod{" +
                "returnType=" + returnType +
                ", methodParameters=" + methodParameters +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstructionKind that = (InstructionKind) o;

        if (!exceptionNames.equals(that.exceptionNames)) return false;
        if (!methodParameters.equals(that.methodParameters)) return false;
        if (!returnType.equals(that.returnType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = returnType.hashCode();
        result = 31 * result + methodParameters.hashCode();
        result = 31 * result + exceptionNames.hashCode();
        return result;
    }
}
