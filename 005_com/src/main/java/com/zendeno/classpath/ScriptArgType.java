package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;

/**
 * A parameter of a script method, or its return value: a name and a type. A parameter flagged as
 * new line starts a new line in the parameter description of the script dialog.
 */
public class ScriptArgType {
    private final String name;
    private final ClassWrapper type;
    private final boolean newLine;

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
