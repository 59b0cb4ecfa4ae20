/*
 * Adds public setters for the name and its generated flag to a resolved parameter, so the name can
 * be edited, and turns the result back into a plain resolved parameter.
 */
package com.zendeno.script;

import com.welneria.codeeditor.compiler.TypeInfo;

public class MutableMethodParameter extends ResolvedMethodParameter {
    public MutableMethodParameter(TypeInfo type, ScriptMethod method) {
        super(type, method);
    }

    public MutableMethodParameter(String name, TypeInfo type, ScriptMethod method) {
        super(name, type, method);
    }

    public void changeName(String name) {
        super.setName(name);
    }

    public void changeNameGenerated(boolean nameGenerated) {
        super.setNameGenerated(nameGenerated);
    }

    public ResolvedMethodParameter toResolvedParameter() {
        ResolvedMethodParameter result = new ResolvedMethodParameter(getName(),
            getType(), getMethod());
        // The three-argument constructor leaves the flag false, so it is copied over explicitly.
        result.setNameGenerated(isNameGenerated());
        return result;
    }
}
