/*
 * Provides a scripted method collection whose scripts use the SplitScript class and the string
 * template ClassWrapper.STRING. createMethod delegates to createOptions, so every new entry is a
 * fresh SplitMethod.
 */
package com.zendeno.settings;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;
import com.zendeno.viewfilter.method.SplitMethod;

public class SplitScriptConfig extends ScriptedMethodCollection {

    public SplitMethod createOptions() {
        return new SplitMethod();
    }

    @Override
    protected Class<?> getScriptClass() {
        return SplitScript.class;
    }

    @Override
    protected ClassWrapper getScriptTemplate() {
        return ClassWrapper.STRING;
    }

    @Override
    public MethodSignature createMethod() {
        return createOptions();
    }
}
