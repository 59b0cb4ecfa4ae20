/*
 * Describes the method that a script class implements: its return type, parameter list, class path
 * source and an optional expansion generator. Callers can resolve parameter types with
 * expandParameters, make duplicate names distinct with uniquifyNames and attach an expansion, then
 * pass the method to ScriptClassGenerator. Equality covers the class path entries, parameters,
 * return type and expansion.
 */
package com.zendeno.classpath;

import com.welneria.codegen.SingleMethodGenerator;
import com.welneria.codegen.SourceGenerator;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.scripts.ExpandParameter;
import com.zendeno.settings.ClassPathSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScriptMethod {
    private TypeRef returnType;
    private List<MethodParameter> methodParameters;
    private ClassPathSource classPathProvider;
    /**
     * Built on the first getSignature call and never cleared afterwards.
     */
    private String signature;
    private SourceGenerator expansion;

    public ScriptMethod(TypeRef returnType, List<MethodParameter> methodParameters, ClassPathSource classPathProvider) {
        this.returnType = returnType;
        // The list cannot be changed through this object, but the parameters in it can still be
        // renamed or re-typed.
        this.methodParameters = Collections.unmodifiableList(methodParameters);
        this.classPathProvider = classPathProvider;
    }

    public SourceGenerator getExpansion() {
        return expansion;
    }

    public boolean isExpanded() {
        // A method counts as expanded only when an expansion exists and reports varargs.
        return expansion != null && expansion.isVarArgs();
    }

    public ScriptMethod withExpansionOf(Class<?> cls) {
        // The second constructor argument is true exactly when the class carries the
        // ExpandParameter annotation.
        return setExpansion(new SingleMethodGenerator(cls,
                cls.getAnnotation(ExpandParameter.class) != null));
    }

    public ScriptMethod setExpansion(SourceGenerator expansion) {
        this.expansion = expansion;
        return this;
    }

    public TypeRef getReturnType() {
        return returnType;
    }

    public List<MethodParameter> getMethodParameters() {
        return methodParameters;
    }

    public void expandParameters() {
        for (MethodParameter param : methodParameters) {
            // Only ResolvedMethodParameter instances, including MutableMethodParameter, get their
            // types resolved; all other parameters keep their types.
            if (param instanceof ResolvedMethodParameter) {
                ((ResolvedMethodParameter) param).resolve();
            }
        }
    }

    public List<String> getClassPath() {
        return classPathProvider.getClassPathEntries();
    }

    public ScriptMethod uniquifyNames() {
        Map<String, List<MethodParameter>> nameToParameterMap = new HashMap<>();

        for (MethodParameter param : methodParameters) {
            // Parameters are grouped by their current name, keeping list order within each group.
            nameToParameterMap.computeIfAbsent(param.getName(), (k) -> new ArrayList<>()).add(param);
        }

        for (Map.Entry<String, List<MethodParameter>> entry : nameToParameterMap.entrySet()) {
            String name = entry.getKey();
            List<MethodParameter> params = entry.getValue();
            // If three parameters are all named "s", the mutable ones become "s1", "s2" and "s3".
            // The counter advances only for mutable parameters, so if only the second and third
            // are mutable they become "s1" and "s2" while the first stays "s". A name used once is
            // left alone.
            if (params.size() > 1) {
                int cnt = 0;
                for (MethodParameter param : params) {
                    if (param instanceof MutableMethodParameter) {
                        ((MutableMethodParameter) param).setUniqueName(name + ++cnt);
                    }
                }
            }
        }

        return this;
    }

    // lazily builds a signature from the return type and the parameter types
    public String getSignature() {
        // Because the result is cached, types changed later by expandParameters do not appear. For
        // example, a return type "void" with parameter types "String" and "int" gives "void
        // <method>(String,int)".
        if (signature == null) {
            StringBuilder buf = new StringBuilder();
            buf.append(returnType.getSourceName());
            buf.append(' ');
            buf.append("<method>");
            buf.append('(');

            for (int i = 0; i < methodParameters.size(); i++) {
                if (i > 0) {
                    buf.append(',');
                }

                MethodParameter param = methodParameters.get(i);
                buf.append(param.getType().getSourceName());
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

        ScriptMethod that = (ScriptMethod) o;

        // Compares the entry lists returned by the providers, not the provider objects themselves.
        if (!getClassPath().equals(that.getClassPath())) return false;
        if (!methodParameters.equals(that.methodParameters)) return false;
        if (!returnType.equals(that.returnType)) return false;
        if (!Objects.equals(expansion, that.expansion)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = returnType.hashCode();
        result = 31 * result + methodParameters.hashCode();
        result = 31 * result + classPathProvider.hashCode();
        result = 31 * result + (expansion != null ? expansion.hashCode() : 0);
        return result;
    }
}
