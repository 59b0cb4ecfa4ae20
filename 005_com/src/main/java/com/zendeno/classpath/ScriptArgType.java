package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.zendeno.api.agent.ScriptContext;

/**
 * A parameter of a script method, or its return value: a name and a type. A parameter flagged as
 * new line starts a new line in the parameter description of the script dialog.
 */
public class ScriptArgType {
    public static final ScriptArgType SCRIPT_CONTEXT = new ScriptArgType("scriptContext", new ClassWrapper(ScriptContext.class));
    public static final ScriptArgType OBJECT = new ScriptArgType("currentObject", ClassWrapper.OBJECT);
    public static final ScriptArgType CLASS = new ScriptArgType("c", ClassWrapper.CLASS);
    public static final ScriptArgType EXCEPTION = new ScriptArgType("t", ClassWrapper.THROWABLE);

    private String name;
    private final ClassWrapper type;
    private final boolean newLine;

    /**
     * The name is derived from the type, for example "string" for String.
     */
    public ScriptArgType(ClassWrapper type) {
        this(type.getVariableName(), type);
    }

    public ScriptArgType(String name, ClassWrapper type) {
        this(name, type, false);
    }

    public ScriptArgType(String name, ClassWrapper type, boolean newLine) {
        this.name = name;
        this.type = type;
        this.newLine = newLine;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Gives the parameter the default name derived from its type.
     */
    public void resolve() {
        name = type.getVariableName();
    }

    public ScriptArgType copy() {
        return new ScriptArgType(name, type, newLine);
    }

    public ClassWrapper getType() {
        return type;
    }

    /**
     * The type as it is written in source; an unresolved type keeps the name it was given.
     */
    public String getTypeName() {
        return type.isResolved() ? type.getSourceName() : type.getName2();
    }

    public boolean isNewLine() {
        return newLine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptArgType that = (ScriptArgType) o;
        return newLine == that.newLine && java.util.Objects.equals(name, that.name) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, type, newLine);
    }

    @Override
    public String toString() {
        return getTypeName() + " " + name;
    }
}
