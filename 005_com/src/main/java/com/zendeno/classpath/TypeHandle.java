package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;

/**
 * A parameter type found while parsing a descriptor. Without a name it takes the name derived
 * from its type when it is resolved.
 */
public class TypeHandle extends ScriptArgType {
    private boolean nonNull;

    public TypeHandle(ClassWrapper type) {
        super(null, type);
    }

    public TypeHandle(String name, ClassWrapper type) {
        super(name, type);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    public void setNonNull(boolean nonNull) {
        this.nonNull = nonNull;
    }

    /**
     * A plain parameter with this name and type, so later renames of this handle do not reach it.
     */
    public ScriptArgType toArgType() {
        return copy();
    }
}
