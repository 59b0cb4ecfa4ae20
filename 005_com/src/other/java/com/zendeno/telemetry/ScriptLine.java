/*
 * Defines a chart line whose value a script computes, holding its code in a ScriptConfig.
 * createTask describes the script as a method that returns long, takes a script context parameter
 * and is expanded against TelemetryScript. compile feeds that description and the context into the
 * config. Every copy path goes through deepCopy, which duplicates the config so that copies can be
 * edited independently.
 */
package com.zendeno.telemetry;

import com.welneria.codegen.CodegenException;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.agent.scripts.TelemetryScript;
import com.zendeno.classpath.CompileContext;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptMethod;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.backend.MessageBundle;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

import org.jdom2.Element;

/**
 * A telemetry line whose value is computed by a {@link TelemetryScript}.
 */
public class ScriptLine extends TelemetryLine {

    /**
     * Each line starts with its own config; deepCopy replaces the reference on copies so a copy
     * does not share the original's config.
     */
    private ScriptConfig scriptRef = new ScriptConfig("script", "RunScript", MessageBundle.getMessage("script.telemetry.origin.title"));

    public ScriptLine() {
    }

    public ScriptLine(String name) {
        super(name);
    }


    @Override
    public String getLabel() {
        return MessageBundle.getMessage("script.line.0.label", new Object[]{scriptRef.getCodeSummary()});
    }

    @Override
    public String getSignature() {
        // Uses the full code rather than the summary shown in the label, so any code edit changes
        // the signature.
        return "S#" + scriptRef.getCode();
    }

    public static ScriptMethod createTask(ClassPathSource origin) {
        return new ScriptMethod(TypeRef.LONG_TYPE,
                Collections.singletonList(MethodParameter.SCRIPT_CONTEXT_PARAM),
                origin
        ).withExpansionOf(TelemetryScript.class);
    }

    public ScriptConfig getScriptRef() {
        return scriptRef;
    }

    // --- Settings persistence ---------------------------------------------------------------------------------------

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        scriptRef.writeSettings(element);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        scriptRef.readSettings(element);
    }

    @Override
    public void compile(CompileContext context) throws IOException, CodegenException {
        // The context must also be a ClassPathSource, since it is cast to one to serve as the
        // script's origin; otherwise a ClassCastException is thrown.
        ScriptMethod script = createTask((ClassPathSource) context);
        scriptRef.compile(script, context);
    }

    public ScriptLine deepCopy() {
        // super.copyLine clones fields by reference, so the config is shared until the next line
        // swaps in a copy.
        ScriptLine copy = (ScriptLine) super.copyLine();
        copy.scriptRef = this.scriptRef.copy();
        return copy;
    }

    // --- TelemetryLine ------------------------------------------------------------------------------------------

    @Override
    public EnumSet<ChangeKind> applyTo(TelemetryItem other) {
        EnumSet<ChangeKind> changes = super.applyTo(other);

        if (other instanceof ScriptLine) {
            final ScriptLine s = (ScriptLine) other;
            // Differences in the script config are reported through the shared diff helper under
            // the CUSTOM_TELEMETRIES kind.
            changes.addAll(ConditionalScriptConfig.diff(ChangeKind.CUSTOM_TELEMETRIES, this.getScriptRef(), s.getScriptRef()));

        } else {
            changes.add(ChangeKind.CUSTOM_TELEMETRIES);
        }

        return changes;
    }

    @Override
    public TelemetryLine copyLine() {
        return deepCopy();
    }

    @Override
    public TelemetryItem copyItem() {
        return deepCopy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return deepCopy();
    }
}
