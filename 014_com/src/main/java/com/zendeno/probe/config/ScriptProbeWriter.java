/*
 * Compiles every held script probe through a ConfigWriter, wrapping each probe's numbered method
 * sections in its own "Script Probe" section.
 */
package com.zendeno.probe.config;

import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

public class ScriptProbeWriter extends ScriptProbeContainer {
    public void writeScriptProbes(ConfigWriter writer) throws IOException, CompileException {
        for (ScriptProbe scriptProbe : getScriptProbes()) {
            writer.beginSection("Script Probe");
            scriptProbe.writeMethods(writer);
            writer.endSection();
        }
    }
}
