/*
 * A script-backed method collection whose entries are ComplexityMethod objects, compiled against
 * ComplexityScript with the ClassWrapper.LONG template.
 */
package com.zendeno.config;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;

public class ComplexitySettings extends ScriptedMethodCollection {
    public ComplexityMethod createSettings() {
        return new ComplexityMethod();
    }

    @Override
    protected Class<?> getScriptClass() {
        return ComplexityScript.class;
    }

    @Override
    protected ClassWrapper getScriptTemplate() {
        return ClassWrapper.LONG;
    }

    @Override
    public MethodSignature createMethod() {
        return this.createSettings();
    }
}
