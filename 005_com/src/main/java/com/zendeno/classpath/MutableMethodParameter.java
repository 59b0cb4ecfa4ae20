/*
 * Makes the protected name and expanded setters public, so callers such as
 * ScriptMethod.uniquifyNames can rename a parameter, and turns it back into a plain
 * ResolvedMethodParameter.
 */
package com.zendeno.classpath;

import com.welneria.codegen.TypeRef;

public class MutableMethodParameter extends ResolvedMethodParameter {
    public MutableMethodParameter(TypeRef type, ClassTypeResolver resolver) {
        super(type, resolver);
    }

    public MutableMethodParameter(String name, TypeRef type, ClassTypeResolver resolver) {
        super(name, type, resolver);
    }

    public void setUniqueName(String uniqueName) {
        super.setName(uniqueName);
    }

    public void setExpandedFlag(boolean expanded) {
        super.setExpanded(expanded);
    }

    public ResolvedMethodParameter copyAsResolved() {
        // The copy keeps the name, type, resolver and flag, but because equals compares classes it
        // never equals this object.
        ResolvedMethodParameter param = new ResolvedMethodParameter(getName(), getType(), getResolver());
        param.setExpanded(isExpanded());
        return param;
    }
}
