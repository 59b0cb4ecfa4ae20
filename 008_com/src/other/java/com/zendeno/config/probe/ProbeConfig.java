/*
 * Configuration of one probe, identified by a name that is also the key for loading its
 * ProbeDefinition through FileUtil. The definition decides which scripts exist: initScripts
 * creates one ScriptDescriptor per script name it reports. readXml, writeXml, writeScripts and
 * clone all work over that map. Flags for enabled, startup recording, events and payload
 * annotation go through XML attributes next to the definition's own data.
 */
package com.zendeno.config.probe;

import com.app.ide.script.CompileException;
import com.app.ide.script.TypeWrapper;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.model.ConfigNode;
import com.zendeno.model.ProbeType;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.script.signature.ScriptDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ProbeConfig extends ConfigNode implements Cloneable {

    private String name = "";
    private boolean enabled;
    private boolean recordOnStartup;
    private boolean recordEvents;
    private boolean annotatePayloads;

    private ProbeDefinition configuration;
    /**
     * Keyed by script name from the definition. It is null after the no-argument constructor until
     * readXml runs initScripts, so writeXml, writeScripts and clone need readXml first.
     */
    private Map<String, ScriptDescriptor> scriptConfigs;

    public ProbeConfig(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        // A matching ProbeType may adjust this config through configure before the definition and
        // scripts are loaded.
        ProbeType probeType = ProbeType.findByAgentClassName(name);
        if (probeType != null) {
            probeType.configure(this);
        }
        ProbeDefinition loadedConfiguration = FileUtil.loadProbeConfig(name);
        initScripts(loadedConfiguration);
    }

    public ProbeConfig() {
    }

    @Override
    public void writeXml(Element element) {
        // Everything goes into a new "probe" child. readXml reads attributes and script children
        // straight from the element it is given, so callers must pass that child back when
        // reading.
        Element probeElement = new Element("probe");

        writeString(probeElement, "name", name);
        writeBoolean(probeElement, "enabled", enabled);
        if (configuration != null) {
            configuration.writeXml(probeElement);
        }

        // Each script gets a child element named after its key, which readXml looks up with
        // getChild.
        for (Map.Entry<String, ScriptDescriptor> entry : scriptConfigs.entrySet()) {
            Element scriptElement = new Element(entry.getKey());
            entry.getValue().writeXml(scriptElement);
            probeElement.addContent(scriptElement);
        }

        element.addContent(probeElement);

        // These are written after the child is attached; they still land because probeElement is
        // the same object already added.
        writeBoolean(probeElement, "startProbeRecording", recordOnStartup);
        writeBoolean(probeElement, "events", recordEvents);
        writeBoolean(probeElement, "annotatePayloads", annotatePayloads);
    }

    @Override
    public void readXml(Element element) {
        name = readString(element, "name", name);
        enabled = readBoolean(element, "enabled", enabled);

        // Reloading the definition rebuilds the script map from scratch. Scripts from before this
        // call are dropped, and only those the definition names are then filled from XML.
        ProbeDefinition loadedConfiguration = FileUtil.loadProbeConfig(name);
        initScripts(loadedConfiguration);

        if (configuration != null) {
            configuration.readXml(element);
        }

        for (Map.Entry<String, ScriptDescriptor> entry : scriptConfigs.entrySet()) {
            Element scriptElement = element.getChild(entry.getKey());
            // Scripts with no matching child keep the fresh descriptors made by initScripts.
            if (scriptElement != null) {
                entry.getValue().readXml(scriptElement);
            }
        }

        recordOnStartup = readBoolean(element, "startProbeRecording", recordOnStartup);
        recordEvents = readBoolean(element, "events", recordEvents);
        annotatePayloads = readBoolean(element, "annotatePayloads", annotatePayloads);
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ProbeDefinition getConfiguration() {
        return configuration;
    }

    public ScriptDescriptor getScriptConfig(String key) {
        return scriptConfigs.get(key);
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public ProbeConfig setAnnotatePayloads(boolean value) {
        this.annotatePayloads = value;
        return this;
    }

    public ProbeConfig setEnabled(boolean value) {
        this.enabled = value;
        return this;
    }

    public boolean isRecordOnStartup() {
        return recordOnStartup;
    }

    public ProbeConfig setRecordOnStartup(boolean recordOnStartup) {
        this.recordOnStartup = recordOnStartup;
        return this;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public ProbeConfig setRecordEvents(boolean recordEvents) {
        this.recordEvents = recordEvents;
        return this;
    }

    /**
     * A null definition, or one without script names, leaves an empty map, so such a probe writes
     * and exports no scripts.
     */
    private void initScripts(ProbeDefinition probeConfig) {
        configuration = probeConfig;
        scriptConfigs = new HashMap<String, ScriptDescriptor>();
        if (configuration != null) {
            String[] scriptNames = probeConfig.getScriptNames();
            if (scriptNames != null) {
                for (String name1 : scriptNames) {
                    ScriptDescriptor scriptConfig = new ScriptDescriptor("script", "ProbeScript", name1);
                    scriptConfigs.put(name1, scriptConfig);
                }
            }
        }
    }

    /**
     * Pairs parameterTypes[i] with names[i] from the definition; for example, types int and String
     * with names a and b give parameters a:int and b:String. Requires a non-null configuration.
     * parameterNames goes into InstructionKind unchanged; writeScripts passes the writer's class
     * path entries there.
     */
    public InstructionKind buildMethodConfig(String key, List<String> parameterNames) {
        List<Instruction> parameters = new ArrayList<Instruction>();
        Class<?>[] parameterTypes = configuration.getParameterTypes(key);
        String[] names = configuration.getParameterNames(key);
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            parameters.add(new Instruction(names[i], new TypeWrapper(parameterType)));
        }

        return new InstructionKind(new TypeWrapper(configuration.getReturnType(key)), parameters, parameterNames);
    }

    public void writeScripts(ConfigWriter exportWriter) throws IOException, CompileException {
        for (Map.Entry<String, ScriptDescriptor> entry : scriptConfigs.entrySet()) {
            String key = entry.getKey();
            // Only keys for which the definition's hasScript returns true are compiled and
            // written.
            if (getConfiguration().hasScript(key)) {
                InstructionKind method = buildMethodConfig(key, exportWriter.getClassPathEntries());
                entry.getValue().writeScript(method, exportWriter);
            }
        }
    }

    @Override
    public ProbeConfig clone() {
        try {
            // After super.clone, the script map is replaced by a new map of cloned descriptors, so
            // the copy's scripts are separate from the original's. configuration is not re-copied
            // here.
            ProbeConfig newConfig = (ProbeConfig) super.clone();

            newConfig.scriptConfigs = new HashMap<String, ScriptDescriptor>();
            for (Map.Entry<String, ScriptDescriptor> entry : scriptConfigs.entrySet()) {
                newConfig.scriptConfigs.put(entry.getKey(), entry.getValue().clone());
            }

            return newConfig;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares the four flags, the definition and the name. scriptConfigs takes no part, so
     * configs that differ only in script contents are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProbeConfig that = (ProbeConfig) o;

        if (enabled != that.enabled) {
            return false;
        }
        if (recordEvents != that.recordEvents) {
            return false;
        }
        if (annotatePayloads != that.annotatePayloads) {
            return false;
        }
        if (recordOnStartup != that.recordOnStartup) {
            return false;
        }
        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the name, which equals also requires to match, so equal configs always hash
        // alike.
        return name != null ? name.hashCode() : 0;
    }

    /**
     * Returns the part after the last dot, so "a.b.MyProbe" gives "MyProbe". A name without dots
     * comes back whole, and a null name gives "<unknown>".
     */
    public String getSimpleName() {
        if (name == null) {
            return "<unknown>";
        }

        int i = name.lastIndexOf('.');
        if (i > -1) {
            return name.substring(i + 1);
        }
        return name;
    }

    @Override
    public String toString() {
        return "ProbeConfig{" +
                "probeName='" + name + '\'' +
                ", enabled=" + enabled +
                ", recordOnStartup=" + recordOnStartup +
                ", recordEvents=" + recordEvents +
                ", configuration=" + configuration +
                ", scriptConfigs=" + scriptConfigs +
                '}';
    }
}
