/*
 * Defines a telemetry line whose values come from a user script held in a ScriptEntry. The entry
 * writes its settings into the line's own XML element, after the inherited settings. execute
 * builds a method descriptor from the config writer's class path entries and asks the entry to
 * write the script with it. Every copy path ends in copyScript, which gives the copy its own
 * entry.
 */
package com.zendeno.settings.telemetry;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.app.ide.script.CompileException;
import com.zendeno.agent.scripts.TelemetryScript;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptEntry;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

public class ScriptLine extends TelemetryDefinition {
    /**
     * Each instance starts with its own entry; getKey and getLabel read the entry's id and title,
     * so they change whenever the entry's data does.
     */
    private ScriptEntry script = new ScriptEntry("script", "RunScript", "Script Telemetry");
    
    public ScriptLine() {
    }

    public ScriptLine(String name) {
        super(name);
    }

    @Override
    public String getLabel() {
        return "Script line \"" + script.getTitle() + "\"";
    }

    @Override
    public String getKey() {
        // The key depends only on the script id, so two script lines with the same id compare
        // equal even if their names differ.
        return "S#" + script.getId();
    }

    /**
     * Built anew on each call from the class path entries given by the caller. The script takes a
     * single ScriptContext argument.
     */
    public static MethodDescriptor2 buildScript(List<String> classPathEntries) {
        return new MethodDescriptor2(
                ClassWrapper.LONG, 
                Collections.singletonList(ScriptArgType.SCRIPT_CONTEXT),
                classPathEntries)
            .withInterface(TelemetryScript.class);
    }

    public ScriptEntry getScript() {
        return script;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        script.writeSettings(element);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        script.readSettings(element);
    }

    public void execute(ConfigWriter configWriter) throws IOException, CompileException {
        MethodDescriptor2 descriptor = buildScript(configWriter.getClassPathEntries());
        script.writeScript(descriptor, configWriter);
    }
    
    public ScriptLine copyScript() {
        // The inherited copy is built through clone, which would leave both lines pointing at the
        // same ScriptEntry; assigning script.copy() to the copy separates them.
        ScriptLine copy = (ScriptLine) super.copyLine();
        copy.script = script.copy();
        return copy;
    }
    
    @Override
    public TelemetryDefinition copyLine() {
        return copyScript();
    }
    
    /**
     * clone and copyLine both route through copyScript, so each copy path replaces the entry in
     * the same way.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyScript();
    }
}
