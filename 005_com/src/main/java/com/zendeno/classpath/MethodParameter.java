/*
 * Describes one parameter of a generated script method as a name plus a TypeRef, with shared
 * instances for the current object, a throwable, a class, a class loader and the script context.
 * When no name is given, the constructor derives one from the type. asExpanded returns a copy
 * flagged as expanded and leaves the original unchanged, while subclasses change name, type and
 * flag through the protected setters.
 */
package com.zendeno.classpath;

import com.welneria.codegen.TypeRef;
import com.zendeno.api.agent.ScriptContext;

public class MethodParameter implements Cloneable {
    public static final MethodParameter CURRENT_OBJECT_PARAM = new MethodParameter("currentObject", TypeRef.OBJECT_TYPE);
    public static final MethodParameter TARGET_PARAM = new MethodParameter("t", TypeRef.THROWABLE_TYPE);
    public static final MethodParameter CLASS_PARAM = new MethodParameter("c", TypeRef.CLASS_TYPE);
    public static final MethodParameter CLASS_LOADER_PARAM = new MethodParameter("classLoader", TypeRef.CLASS_LOADER_TYPE);
    public static final MethodParameter SCRIPT_CONTEXT_PARAM = new MethodParameter("scriptContext", new TypeRef(ScriptContext.class));

    private String name;
    private TypeRef type;
    private boolean expanded;

    public MethodParameter(TypeRef parameterType) {
        this(null, parameterType);
    }

    public MethodParameter(String parameterName, TypeRef type) {
        this.name = parameterName;
        this.type = type;

        // A null name is replaced by type.toVariableName(), so the type must be non-null whenever
        // the name is omitted.
        if (parameterName == null) {
            initNameFromType();
        }
    }

    public String getName() {
        return name;
    }

    protected final void setName(String name) {
        this.name = name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public MethodParameter asExpanded() {
        // The clone is a field-by-field copy of this object and keeps its runtime subclass.
        MethodParameter param = cloneParam();
        param.setExpanded(true);
        return param;
    }

    public TypeRef getType() {
        return type;
    }

    protected void setType(TypeRef type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MethodParameter{'" + name + "': " + type + '}';
    }

    protected void initNameFromType() {
        name = type.toVariableName();
    }

    @Override
    public boolean equals(Object o) {
        // the expanded flag is not part of equals/hashCode
        if (this == o) return true;
        // Because classes are compared, a subclass instance never equals a base instance that has
        // the same name and type.
        if (o == null || getClass() != o.getClass()) return false;

        MethodParameter param = (MethodParameter) o;

        if (!type.equals(param.type)) return false;
        if (!name.equals(param.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; both must be non-null here and in equals, since each
        // is dereferenced directly.
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    private MethodParameter cloneParam() {
        try {
            return (MethodParameter) clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable, and wrapping it unchecked
            // spares callers a try block.
            throw new RuntimeException(e);
        }
    }
}
