/*
 * Ties a method parameter to the script method that owns it, so that a non-primitive type name can
 * be resolved through that method.
 */
package com.zendeno.script;

import com.welneria.codeeditor.compiler.TypeInfo;

public class ResolvedMethodParameter extends MethodParameter {
    private ScriptMethod method;

    public ResolvedMethodParameter(TypeInfo type, ScriptMethod method) {
        super(type);
        this.method = method;
    }

    public ResolvedMethodParameter(String name, TypeInfo type, ScriptMethod method) {
        super(name, type);
        this.method = method;
    }

    public void resolveType() {
        Class primitiveType = getType().getTypeClass();
        // Primitive types need no lookup; for any other type the method is prepared first, then
        // the stored type is replaced by the one the method resolves from its name.
        if (primitiveType != null && primitiveType.isPrimitive()) {
            return;
        }
        method.prepare();
        setType(method.resolveType(getType().getTypeName()).getType());
    }

    protected ScriptMethod getMethod() {
        return method;
    }
}
