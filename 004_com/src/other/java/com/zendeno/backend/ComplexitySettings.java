/*
 * Script-based settings for complexity analysis: it ties the base class to the ComplexityScript
 * class and the COMPLEXITY script kind, and createConfig returns a fresh ComplexityConfig on each
 * call.
 */
package com.zendeno.backend;

import com.welneria.bundle.script.ScriptKind;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.backend.script.ComplexityConfig;
import com.zendeno.backend.script.Config;
import com.zendeno.backend.script.ScriptConfigBase;

public class ComplexitySettings extends ScriptConfigBase {
    public ComplexityConfig newComplexityConfig() {
        return new ComplexityConfig();
    }

    @Override
    protected Class<?> getScriptClass() {
        return ComplexityScript.class;
    }

    @Override
    protected ScriptKind getScriptKind() {
        return ScriptKind.COMPLEXITY;
    }

    @Override
    public Config createConfig() {
        return newComplexityConfig();
    }
}
