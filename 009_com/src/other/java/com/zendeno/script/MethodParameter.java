/*
 * Describes one named, typed parameter of a generated script method, with shared constants for the
 * common implicit parameters: the current object, thread, class, class loader and script context.
 * When no name is given, one is taken from the type's variable name. Subclasses can rename or
 * retype a parameter through the protected setters, and copies are made with clone.
 */
package com.zendeno.script;

import com.welneria.codeeditor.compiler.TypeInfo;
import com.zendeno.api.agent.ScriptContext;

public class MethodParameter implements Cloneable {
    public static final String CURRENT_OBJECT_NAME = "currentObject";
    public static final MethodParameter CURRENT_OBJECT =
        new MethodParameter("currentObject", TypeInfo.OBJECT);
    public static final MethodParameter THREAD =
        new MethodParameter("t", TypeInfo.THREAD);
    public static final MethodParameter CLASS =
        new MethodParameter("c", TypeInfo.CLASS);
    public static final MethodParameter CLASS_LOADER =
        new MethodParameter("classLoader", TypeInfo.CLASS_LOADER);
    public static final MethodParameter SCRIPT_CONTEXT =
        new MethodParameter("scriptContext", new TypeInfo(
            ScriptContext.class));

    private String name;
    private TypeInfo type;
    private boolean nameGenerated;

    public MethodParameter(TypeInfo type) {
        this(null, type);
    }

    public MethodParameter(String name, TypeInfo type) {
        this.name = name;
        this.type = type;
        // A null name is replaced from the type, which must then be non-null; nameGenerated stays
        // false either way.
        if (name == null) {
            generateName();
        }
    }

    public String getName() {
        return name;
    }

    protected final void setName(String name) {
        this.name = name;
    }

    public boolean isNameGenerated() {
        return nameGenerated;
    }

    protected final void setNameGenerated(boolean nameGenerated) {
        this.nameGenerated = nameGenerated;
    }

    /**
     * The clone keeps the runtime class, name and type, and differs only in having nameGenerated
     * set.
     */
    public MethodParameter copyWithGeneratedName() {
        MethodParameter copy = cloneParameter();
        copy.setNameGenerated(true);
        return copy;
    }


    public TypeInfo getType() {
        return type;
    }

    protected void setType(TypeInfo type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MethodParameter{" +
            "'" + name + "'" +
            ": " + type +
            "}";
    }

    protected void generateName() {
        name = type.getVariableName();
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        MethodParameter that = (MethodParameter) other;
        // Equality needs the same class, type and name; nameGenerated is ignored, and a null name
        // or type makes equals and hashCode throw NullPointerException.
        if (!type.equals(that.type)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    private MethodParameter cloneParameter() {
        MethodParameter result;
        try {
            // Object.clone makes a shallow copy of the same runtime class; the class implements
            // Cloneable, so the checked exception is only rethrown unchecked.
            result = (MethodParameter) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
