/*
 * Holds the settings of one probe, identified by name, and stores them to and from XML elements.
 * The name drives the rest: it selects a ProbeType that sizes the recordSpecial flags, and a
 * Probe2 definition from ConfigElements. Each property name and script name the definition
 * declares gets a ScriptEntry or ScriptListEntry. readSettings rebuilds all of this from the name
 * before reading values into it. runScripts later turns each enabled script entry into a
 * MethodDescriptor2 written through a ConfigWriter.
 */
package com.zendeno.probe.config;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.app.ide.script.CompileException;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.ProbeType;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.classpath.ScriptListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class ProbeConfig extends PathListSupport implements Cloneable {

    private String name = "";
    private boolean enabled;
    private boolean recordEvents;
    private boolean[] recordSpecial;
    private Probe2 probeDefinition;
    private Map<String, ScriptEntry> scriptConfigs;
    private Map<String, ScriptListEntry> scriptListConfigs;
    private boolean annotatePayloads;

    public ProbeConfig() {
    }

    /**
     * Sizes the flag array from the ProbeType matching the name. If no type matches, recordSpecial
     * keeps its previous value, which is null on a fresh instance, so setRecordSpecial needs a
     * name that matches a ProbeType.
     */
    private void initRecordSpecial() {
        final ProbeType probeType = ProbeType.findByName(name);
        if (probeType != null) {
            recordSpecial = new boolean[probeType.getJdbcValue()];
        }
    }

    // Creates one script config per script the probe definition declares
    private void setProbeDefinition(Probe2 probeDefinition) {
        this.probeDefinition = probeDefinition;
        // Both maps are rebuilt on every call, dropping any entries read earlier, so the
        // definition must be set before script settings are read. Property names become
        // ScriptEntry values and script names become ScriptListEntry values; a name repeated in an
        // array keeps only its last entry.
        scriptConfigs = new HashMap<>();
        scriptListConfigs = new HashMap<>();
        if (this.probeDefinition != null) {
            String[] scripts = this.probeDefinition.getPropertyNames();
            if (scripts != null) {
                for (String name : scripts) {
                    ScriptEntry se = new ScriptEntry("script", "ProbeScript", name);
                    scriptConfigs.put(name, se);
                }
            }
            String[] scriptListArray = this.probeDefinition.getScriptNames();
            if (scriptListArray != null) {
                for (String name : scriptListArray) {
                    ScriptListEntry se = new ScriptListEntry("script", "ProbeScript", name);
                    scriptListConfigs.put(name, se);
                }
            }
        }
    }

    public ProbeConfig(String probeName, boolean enabled) {
        // The name must be set first because both the flag array and the probe definition are
        // looked up by it.
        this.name = probeName;
        this.enabled = enabled;
        initRecordSpecial();
        setProbeDefinition(ConfigElements.createProbe(name));
    }

    @Override
    public void readSettings(Element e) {
        // The name is read before anything else because the flag array, the definition and both
        // script maps are rebuilt from it in the following steps.
        name = readString(e, "name", name);
        initRecordSpecial();
        enabled = readBoolean(e, "enabled", enabled);
        setProbeDefinition(ConfigElements.createProbe(name));
        if (probeDefinition != null) {
            probeDefinition.readFrom(e);
        }
        // Each script's settings live in a child element named after the script, so a script named
        // "sql" reads the child <sql>. A missing child leaves that entry at its defaults.
        for (Map.Entry<String, ScriptEntry> entry : scriptConfigs.entrySet()) {
            Element c = e.getChild(entry.getKey());
            if (c != null) {
                entry.getValue().readSettings(c);
            }
        }
        for (Map.Entry<String, ScriptListEntry> entry : scriptListConfigs.entrySet()) {
            Element c = e.getChild(entry.getKey());
            if (c != null) {
                entry.getValue().readSettings(c);
            }
        }
        recordEvents = readBoolean(e, "events", recordEvents);
        annotatePayloads = readBoolean(e, "annotatePayloads", annotatePayloads);
        // Runs after initRecordSpecial, so the read values go into the freshly sized array for the
        // current name.
        readBooleanArray(e, "recordSpecial", recordSpecial);
    }

    @Override
    public void writeSettings(Element e) {
        // Everything is written under a new "probe" child of e, with one further child per script
        // entry, named after its script.
        Element pe = new Element("probe");
        writeValue(pe, "name", name);
        writeValue(pe, "enabled", enabled);
        if (probeDefinition != null) {
            probeDefinition.writeTo(pe);
        }
        for (Map.Entry<String, ScriptEntry> entry : scriptConfigs.entrySet()) {
            Element child = new Element(entry.getKey());
            entry.getValue().writeSettings(child);
            pe.addContent(child);
        }
        for (Map.Entry<String, ScriptListEntry> entry : scriptListConfigs.entrySet()) {
            Element child = new Element(entry.getKey());
            entry.getValue().writeSettings(child);
            pe.addContent(child);
        }
        e.addContent(pe);
        writeValue(pe, "events", recordEvents);
        writeValue(pe, "annotatePayloads", annotatePayloads);
        writeBooleanArray(pe, "recordSpecial", recordSpecial);
    }


    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Probe2 getProbeDefinition() {
        return probeDefinition;
    }

    public ScriptEntry getScriptConfig(String scriptName) {
        return scriptConfigs.get(scriptName);
    }

    public ScriptListEntry getScriptListConfig(String scriptName) {
        return scriptListConfigs.get(scriptName);
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public ProbeConfig setAnnotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
        return this;
    }

    public ProbeConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public ProbeConfig setRecordEvents(boolean recordEvents) {
        this.recordEvents = recordEvents;
        return this;
    }

    public ProbeConfig setRecordSpecial(boolean val, int idx) {
        recordSpecial[idx] = val;
        return this;
    }

    public boolean[] getRecordSpecial() {
        return recordSpecial;
    }

    /**
     * Pairs argument types and names by index, so the definition must return at least as many
     * names as types, and a non-null probe definition is required. The result carries the script's
     * return type from getArgumentType, the given driver class list and the definition's default
     * script.
     */
    public MethodDescriptor2 createScriptCall(String scriptName, List<String> dbDriverClasses) {
        List<ScriptArgType> list = new ArrayList<>();
        Class desc[] = probeDefinition.getArgumentTypes(scriptName);
        String args[] = probeDefinition.getArgumentNames(scriptName);
        for (int i = 0; i < desc.length; i++) {
            ClassWrapper c;
            try {
                Class<?> clazz = desc[i];
                c = new ClassWrapper(clazz);
            } catch (Throwable e) {
                c = new ClassWrapper(desc[i]);
            }
            list.add(new ScriptArgType(args[i], c));
        }
        return new MethodDescriptor2(new ClassWrapper(probeDefinition.getArgumentType(scriptName)), list,
                dbDriverClasses).setDefaultScript(probeDefinition.getDefaultScript(scriptName));
    }

    public void runScripts(ConfigWriter writer) throws IOException, CompileException {
        // Only scripts for which the definition reports isRequestResolverEnabled are written.
        // Entries are visited in HashMap order, so their order in the output is not fixed.
        for (Map.Entry<String, ScriptEntry> entry : scriptConfigs.entrySet()) {
            String scriptName = entry.getKey();
            if (getProbeDefinition().isRequestResolverEnabled(scriptName)) {
                MethodDescriptor2 script = createScriptCall(scriptName, writer.getClassPathEntries());
                entry.getValue().writeScript(script, writer);
            }
        }
        for (Map.Entry<String, ScriptListEntry> entry : scriptListConfigs.entrySet()) {
            String scriptName = entry.getKey();
            if (getProbeDefinition().isRequestResolverEnabled(scriptName)) {
                MethodDescriptor2 script = createScriptCall(scriptName, writer.getClassPathEntries());
                entry.getValue().writeScript(script, writer);
            }
        }
    }

    public ProbeConfig copy() {
        try {
            // super.clone copies fields shallowly, so both script maps are replaced with new maps
            // of copied entries, keeping edits on the copy away from the original. The probe
            // definition and the recordSpecial array are still shared. If cloning is refused, the
            // trace is printed and null is returned.
            final ProbeConfig copy = (ProbeConfig) super.clone();
            copy.scriptConfigs = new HashMap<>();
            for (Map.Entry<String, ScriptEntry> entry : scriptConfigs.entrySet()) {
                copy.scriptConfigs.put(entry.getKey(), entry.getValue().copy());
            }
            copy.scriptListConfigs = new HashMap<>();
            for (Map.Entry<String, ScriptListEntry> entry : scriptListConfigs.entrySet()) {
                copy.scriptListConfigs.put(entry.getKey(), entry.getValue().copy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the name, the definition and the three flags; the script configs and
        // recordSpecial are not part of equality.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProbeConfig that = (ProbeConfig) o;

        if (enabled != that.enabled) return false;
        if (recordEvents != that.recordEvents) return false;
        if (annotatePayloads != that.annotatePayloads) return false;
        if (probeDefinition != null ? !probeDefinition.equals(that.probeDefinition) : that.probeDefinition != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the name, which agrees with equals because equal configs always have equal
        // names.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Routes clone through copy so that callers of clone also get separate script maps.
        return copy();
    }

    public String getShortName() {
        if (name == null) {
            return "<unknown>";
        }
        // Keeps the text after the last dot, so "a.b.Servlet" gives "Servlet", while a name
        // without a dot is returned whole.
        final int i = name.lastIndexOf('.');
        if (i > -1) {
            return name.substring(i + 1);
        } else {
            return name;
        }
    }

    @Override
    public String toString() {
        return "ProbeConfig{" +
                "probeName='" + name + '\'' +
                ", enabled=" + enabled +
                ", recordEvents=" + recordEvents +
                ", configuration=" + probeDefinition +
                ", scriptConfigs=" + scriptConfigs +
                ", scriptListConfigs=" + scriptListConfigs +
                '}';
    }

}
