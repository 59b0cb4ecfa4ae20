package com.zendeno.probe.config;

import com.welneria.editor.source.ScriptCompileException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

public class ScriptProbeWriter extends ScriptProbeContainer {
    /**
     * Each probe gets its own "Script Probe" section, with its per-method sections nested inside.
     */
    public void writeScriptProbes(ConfigWriter writer) throws IOException, ScriptCompileException {
        for (ScriptProbe scriptProbe : getScriptProbes()) {
            writer.beginSection("Script Probe");
            scriptProbe.writeMethods(writer);
            writer.endSection();
        }
    }
}
