/*
 * Pairs a parameter with a ClassTypeResolver, so that its type can later be replaced by the
 * resolver's result for the same source name.
 */
package com.zendeno.classpath;

import com.welneria.codegen.TypeRef;

public class ResolvedMethodParameter extends MethodParameter {
    private ClassTypeResolver resolver;

    public ResolvedMethodParameter(TypeRef parameterType, ClassTypeResolver resolver) {
        super(parameterType);
        this.resolver = resolver;
    }

    public ResolvedMethodParameter(String parameterName, TypeRef type, ClassTypeResolver resolver) {
        super(parameterName, type);
        this.resolver = resolver;
    }

    public void resolve() {
        Class cls = getType().getRawClass();
        // Primitive types need no lookup, while a null raw class falls through to the resolver.
        if (cls != null && cls.isPrimitive()) {
            return;
        }
        // The resolver is refreshed before every lookup, and it must be non-null for any
        // non-primitive type.
        resolver.refresh();
        setType(resolver.resolveClass(getType().getSourceName()).getType());
    }

    protected ClassTypeResolver getResolver() {
        return resolver;
    }
}
