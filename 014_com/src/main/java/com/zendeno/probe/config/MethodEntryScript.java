/*
 * Describes a script that runs on method entry, with its own script name and display label, and
 * emits it as compiled configuration. runScript builds the script's signature from the writer's
 * class path entries and session provider, with a void return type and a ProbeScript-based eval
 * delegate. It then hands that signature to the stored script, which writes it through the same
 * writer.
 */
package com.zendeno.probe.config;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.EvalDelegateGenerator;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.viewfilter.method.MethodScript;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.MethodDescriptor2;

import java.io.IOException;

public class MethodEntryScript extends MethodScript {
    public MethodEntryScript() {
    }

    public MethodEntryScript(MethodInfo mi) {
        super(mi);
    }

    @Override
    protected String getScriptName() {
        return "RunScriptEnter";
    }

    @Override
    protected String getDisplayName() {
        return "On method entry";
    }

    public void runScript(ConfigWriter writer) throws IOException, CompileException {
        MethodDescriptor2 script = ScriptedMethodCollection.buildScriptClass(this, writer.getClassPathEntries(),
                writer.getSessionProvider(), writer.getSessionProvider(), ClassWrapper.VOID, new EvalDelegateGenerator(ProbeScript.class, true));
        this.getScript().writeScript(script, writer);
    }
}
