/*
 * Marks a method as a script entry point under the probe type "RunScriptEnter" and compiles its
 * script. emitInvocation asks ScriptMethodList to build a method that returns a String, generated
 * as a single ProbeScript method. The script is then compiled into that method. The compile
 * context's source helper is passed for two parameters of that call.
 */
package com.zendeno.b.probe;

import com.welneria.codegen.CodegenException;
import com.welneria.codegen.SingleMethodGenerator;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.settings.signature.MethodScriptConfig;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.classpath.CompileContext;
import com.zendeno.settings.classpath.ScriptMethod;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.backend.MessageBundle;

import java.io.IOException;

public class ScriptEntryPoint extends MethodScriptConfig {

    public ScriptEntryPoint() {
    }

    public ScriptEntryPoint(MethodDescriptor2 traceMethod) {
        super(traceMethod);
    }

    @Override
    protected String getProbeType() {
        return "RunScriptEnter";
    }

    @Override
    protected String getTitle() {
        // The title text comes from the message bundle, so its wording depends on the loaded
        // locale resources.
        return MessageBundle.getMessage("method.entry.origin.title");
    }

    public void emitInvocation(CompileContext compileContext) throws IOException, CodegenException {
        ScriptMethod probeMethod = ScriptMethodList.compileScript(this,
                compileContext,
                compileContext.getSourceHelper(),
                compileContext.getSourceHelper(),
                TypeRef.STRING_TYPE,
                new SingleMethodGenerator(ProbeScript.class, true));
        getScript().compile(probeMethod, compileContext);
    }
}
