package com.zendeno.config;

import com.welneria.codegen.TypeRef;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.b.a.signature.ComplexityScriptMethod;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.b.a.signature.ScriptMethodList;

/**
 * Script settings for complexity methods, backed by ComplexityScript in complexity mode.
 */
public class ComplexitySettings extends ScriptMethodList {
    public ComplexityScriptMethod createSettings() {
        return new ComplexityScriptMethod();
    }

    @Override
    protected Class<?> getScriptClass() {
        return ComplexityScript.class;
    }

    @Override
    protected TypeRef getSignatureFactory() {
        return TypeRef.LONG_TYPE;
    }

    @Override
    public MethodSpec newEntry() {
        return this.createSettings();
    }
}
