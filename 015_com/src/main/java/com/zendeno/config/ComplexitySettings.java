package com.zendeno.config;

import com.welneria.script.model.ScriptMode;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.config.scripts.ClassFilterEntry;
import com.zendeno.config.scripts.ComplexityMethodSettings;
import com.zendeno.config.scripts.ScriptSettingsBase;

/**
 * Script settings for complexity methods, backed by ComplexityScript in complexity mode.
 */
public class ComplexitySettings extends ScriptSettingsBase {
    public ComplexityMethodSettings createSettings() {
        return new ComplexityMethodSettings();
    }

    @Override
    protected Class<?> getScriptClass() {
        return ComplexityScript.class;
    }

    @Override
    protected ScriptMode getScriptMode() {
        return ScriptMode.COMPLEXITY;
    }

    @Override
    public ClassFilterEntry getSettings() {
        return this.createSettings();
    }
}
