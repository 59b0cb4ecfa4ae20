/*
 * Holds the per-probe settings for one named probe: the on/off switch, event recording, payload
 * annotation, special recording flags and the scripts the probe's ProbeConfiguration declares.
 * setConfiguration rebuilds the script maps from that configuration's key lists, and readSettings
 * calls it before filling them from XML. instrumentScripts builds a ScriptMethod for each key that
 * needs compilation and compiles the matching script or group into it. emitScripts then writes the
 * enabled scripts through the configuration. diff compares two instances and reports which kinds
 * of change separate them, and isModified compares against a freshly built default.
 */
package com.zendeno.b.probe;

import com.welneria.codegen.CodegenException;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.agent.config.ScriptXmlUtil;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.classpath.CompileContext;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptConfigGroup;
import com.zendeno.settings.classpath.ScriptMethod;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.Probe2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

public class ProbeConfig extends AbstractPathSettings implements Cloneable {
    private static final boolean DEBUG = false;
    private static final boolean TRACE = false;
    private String probeName = "";

    private boolean enabled = true;

    private boolean recordEvents = false;
    private boolean annotatePayloads = false;
    /**
     * One flag per slot, sized by the matching Probe2's priority, or null when no Probe2 matches
     * the name.
     */
    private boolean recordSpecial[];

    private ProbeConfiguration configuration;

    /**
     * Keyed by the script labels from the configuration; both maps stay empty when there is no
     * configuration.
     */
    private Map<String, ConditionalScriptConfig> scriptConfigs;
    private Map<String, ScriptConfigGroup> scriptListConfigs;

    public ProbeConfig(String probeName) {
        this.probeName = probeName;
        // probeName must already be set, because the flag array size is looked up by that name.
        this.recordSpecial = newRecordSpecialFlags();
        setConfiguration(ScriptXmlUtil.findConfiguration(probeName));
    }

    /**
     * Leaves the script maps null until readSettings runs setConfiguration.
     */
    public ProbeConfig() {
    }

    @Override
    public void writeSettings(Element element) {
        Element probeElement = new Element("probe");
        writeAttribute(probeElement, "name", probeName);
        // Attributes are written only when they differ from their defaults, so for example
        // enabled=true produces no attribute.
        writeBooleanIfChanged(probeElement, "enabled", enabled, true);

        if (configuration != null) {
            configuration.writeSettings(probeElement);
        }

        for (Map.Entry<String, ConditionalScriptConfig> scriptConfigEntry : scriptConfigs.entrySet()) {
            ConditionalScriptConfig scriptConfig = scriptConfigEntry.getValue();
            // Empty scripts are left out of the XML unless expanded mode asks for every slot to be
            // written.
            if (!scriptConfig.getScriptText().isEmpty() || isExpandedMode()) {
                Element scriptConfigElement = new Element(scriptConfigEntry.getKey());
                scriptConfig.writeSettings(scriptConfigElement);
                probeElement.addContent(scriptConfigElement);
            }
        }

        for (Map.Entry<String, ScriptConfigGroup> scriptListConfigEntry : scriptListConfigs.entrySet()) {
            ScriptConfigGroup scriptConfigList = scriptListConfigEntry.getValue();
            if (!scriptConfigList.getEntries().isEmpty() || isExpandedMode()) {
                Element scriptListElement = new Element(scriptListConfigEntry.getKey());
                scriptConfigList.writeSettings(scriptListElement);
                probeElement.addContent(scriptListElement);
            }
        }

        // The probe element is attached before the remaining attributes are set; they still end up
        // on the same element.
        element.addContent(probeElement);

        writeBooleanIfChanged(probeElement, "events", recordEvents, false);
        writeBooleanIfChanged(probeElement, "annotatePayloads", annotatePayloads, false);
        // The default for comparison is a freshly sized all-false array, so only changed flags are
        // stored.
        writeBooleanArrayIfChanged(probeElement, "recordSpecial", recordSpecial, newRecordSpecialFlags());
    }

    @Override
    public void readSettings(Element element) {
        // The name is normalized first because the flag array size and the configuration lookup
        // below both depend on it.
        this.probeName = ProbeConfiguration.normalizeProbeName(readString(element, "name", probeName));
        this.recordSpecial = newRecordSpecialFlags();
        this.enabled = readBoolean(element, "enabled", enabled);

        // Replaces both script maps with new empty entries for this probe's labels, dropping
        // whatever was read before.
        setConfiguration(ScriptXmlUtil.findConfiguration(probeName));
        if (configuration != null) {
            configuration.readSettings(element);
        }

        for (Map.Entry<String, ConditionalScriptConfig> scriptConfigEntry : scriptConfigs.entrySet()) {
            // A label with no child element keeps the fresh default from setConfiguration.
            Element scriptConfigElement = element.getChild(scriptConfigEntry.getKey());
            if (scriptConfigElement != null) {
                scriptConfigEntry.getValue().readSettings(scriptConfigElement);
            }
        }

        for (Map.Entry<String, ScriptConfigGroup> scriptListConfigEntry : scriptListConfigs.entrySet()) {
            Element scriptListElement = element.getChild(scriptListConfigEntry.getKey());
            if (scriptListElement != null) {
                scriptListConfigEntry.getValue().readSettings(scriptListElement);
            }
        }

        this.recordEvents = readBoolean(element, "events", recordEvents);
        this.annotatePayloads = readBoolean(element, "annotatePayloads", annotatePayloads);
        // Fills the array built above in place; its length comes from the probe name, not from the
        // XML.
        readBooleanArray(element, "recordSpecial", recordSpecial);
    }

    public String getProbeName() {
        return probeName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ProbeConfiguration getConfiguration() {
        return configuration;
    }

    public ConditionalScriptConfig getScriptConfig(String key) {
        return scriptConfigs.get(key);
    }

    public ScriptConfigGroup getScriptListConfig(String key) {
        return scriptListConfigs.get(key);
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

    public ProbeConfig setRecordSpecial(boolean recordSpecial, int index) {
        // index must be below the Probe2 priority for this name; an unknown name leaves the array
        // null and this call throws.
        this.recordSpecial[index] = recordSpecial;
        return this;
    }

    public boolean[] getRecordSpecial() {
        return recordSpecial;
    }

    /**
     * Both maps are always replaced, even when the configuration is null, so callers never see
     * entries left from an earlier configuration.
     */
    private void setConfiguration(ProbeConfiguration configuration) {
        this.configuration = configuration;
        this.scriptConfigs = new HashMap<String, ConditionalScriptConfig>();
        this.scriptListConfigs = new HashMap<String, ScriptConfigGroup>();

        if (this.configuration == null) {
            return;
        }

        String[] scriptLabels = configuration.getScriptKeys();
        // A configuration that returns null for either key list simply gets no entries of that
        // kind.
        if (scriptLabels != null) {
            for (String label : scriptLabels) {
                ConditionalScriptConfig scriptConfig = new ConditionalScriptConfig("script", "ProbeScript", label);
                scriptConfigs.put(label, scriptConfig);
            }
        }

        String[] scriptListLabels = configuration.getScriptListKeys();
        if (scriptListLabels != null) {
            for (String label : scriptListLabels) {
                ScriptConfigGroup scriptConfigList = new ScriptConfigGroup("script", "ProbeScript", label);
                scriptListConfigs.put(label, scriptConfigList);
            }
        }
    }

    /**
     * Builds the Java signature a script for this key is compiled into: return type, parameters
     * and expansion all come from the configuration. paramNames must be at least as long as
     * paramTypes, since it is indexed in the same loop.
     */
    public ScriptMethod createProbeMethod(String key, ClassPathSource classPathSource) {
        List<MethodParameter> params = new ArrayList<MethodParameter>();
        String[] paramTypes = configuration.getParameterTypes(key);
        String[] paramNames = configuration.getParameterNames(key);
        for (int i = 0; i < paramTypes.length; i++) {
            TypeRef typeRef;
            try {
                // Class.forName only succeeds for classes visible to this class loader; anything
                // else, including linkage errors, falls back to a by-name TypeRef.
                typeRef = new TypeRef(Class.forName(paramTypes[i]));
            } catch (Throwable t) {
                // unknown classes are referenced by name only
                typeRef = new TypeRef(paramTypes[i]);
            }
            params.add(new MethodParameter(paramNames[i], typeRef));
        }
        return new ScriptMethod(
            new TypeRef(configuration.getReturnType(key)),
            params,
            classPathSource
        ).withExpansionOf(
            configuration.getExpansion(key)
        );
    }

    /**
     * Only keys the configuration marks as needing compilation are compiled. The maps only have
     * entries when a configuration exists, so getConfiguration() is non-null whenever a loop body
     * runs.
     */
    public void instrumentScripts(CompileContext compileContext) throws IOException, CodegenException {
        for (Map.Entry<String, ConditionalScriptConfig> scriptConfigEntry : scriptConfigs.entrySet()) {
            String key = scriptConfigEntry.getKey();
            if (getConfiguration().needsCompilation(key)) {
                // The CompileContext is passed as the ClassPathSource for the generated method.
                ScriptMethod probeMethod = createProbeMethod(key, compileContext);
                scriptConfigEntry.getValue().compile(probeMethod, compileContext);
            }
        }

        for (Map.Entry<String, ScriptConfigGroup> scriptListConfigEntry : scriptListConfigs.entrySet()) {
            String key = scriptListConfigEntry.getKey();
            if (getConfiguration().needsCompilation(key)) {
                ScriptMethod probeMethod = createProbeMethod(key, compileContext);
                scriptListConfigEntry.getValue().compile(probeMethod, compileContext);
            }
        }
    }

    /**
     * Writes the getCompiledScript output of each enabled script; entries whose key needs
     * compilation are compiled by instrumentScripts.
     */
    public void emitScripts(CompileContext compileContext) throws IOException {
        for (Map.Entry<String, ConditionalScriptConfig> scriptConfigEntry : scriptConfigs.entrySet()) {
            emitScript(scriptConfigEntry.getKey(), scriptConfigEntry.getValue(), compileContext);
        }

        for (Map.Entry<String, ScriptConfigGroup> scriptListConfigEntry : scriptListConfigs.entrySet()) {
            ScriptConfigGroup scriptConfigList = scriptListConfigEntry.getValue();
            // A disabled group suppresses all its entries; inside an enabled group each entry is
            // still checked on its own by emitScript.
            if (scriptConfigList.isEnabled()) {
                for (ConditionalScriptConfig scriptConfig : scriptConfigList.getEntries()) {
                    emitScript(scriptListConfigEntry.getKey(), scriptConfig, compileContext);
                }
            }
        }
    }

    private void emitScript(String key, ConditionalScriptConfig scriptConfig, CompileContext compileContext) throws IOException {
        if (scriptConfig.isEnabled()) {
            getConfiguration().writeScript(key, scriptConfig.getCompiledScript(), compileContext.getOutputDir());
        }
    }

    /**
     * Deep-copies both script maps so edits to the copy's scripts do not reach this instance; the
     * recordSpecial array and configuration fields are not replaced here. Returns null if cloning
     * is refused.
     */
    public ProbeConfig copyProbeConfig() {
        try {
            ProbeConfig probeConfig = (ProbeConfig) super.clone();

            probeConfig.scriptConfigs = new HashMap<String, ConditionalScriptConfig>();
            for (Map.Entry<String, ConditionalScriptConfig> scriptConfigEntry : scriptConfigs.entrySet()) {
                probeConfig.scriptConfigs.put(scriptConfigEntry.getKey(), scriptConfigEntry.getValue().copyConditional());
            }

            probeConfig.scriptListConfigs = new HashMap<String, ScriptConfigGroup>();
            for (Map.Entry<String, ScriptConfigGroup> scriptListConfigEntry : scriptListConfigs.entrySet()) {
                probeConfig.scriptListConfigs.put(scriptListConfigEntry.getKey(), scriptListConfigEntry.getValue().copyGroup());
            }

            return probeConfig;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSimpleName() {
        if (probeName == null) {
            return "<unknown>";
        }
        // For "a.b.Probe" the last dot is at index 3, so this returns "Probe"; a name without a
        // dot is returned whole.
        int index = probeName.lastIndexOf('.');
        if (index > -1) {
            return probeName.substring(index + 1);
        } else {
            return probeName;
        }
    }

    /**
     * Compares against a fresh instance built from the same name, so any setting away from its
     * default counts as a change.
     */
    public boolean isModified() {
        ProbeConfig old = new ProbeConfig(probeName);
        return !old.equals(this);
    }

    private boolean[] newRecordSpecialFlags() {
        Probe2 probe = Probe2.findByKey(this.probeName);
        // Returns null when no Probe2 matches the name; that null array then compares equal to
        // another null array in equals and diff.
        return probe != null ? new boolean[probe.getPriority()] : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeConfig that = (ProbeConfig) o;

        if (this.enabled != that.enabled) return false;
        if (this.recordEvents != that.recordEvents) return false;
        if (this.annotatePayloads != that.annotatePayloads) return false;
        if (this.probeName != null ? !this.probeName.equals(that.probeName) : that.probeName != null) return false;
        if (!Arrays.equals(this.recordSpecial, that.recordSpecial)) return false;
        if (this.configuration != null ? !this.configuration.equals(that.configuration) : that.configuration != null) return false;
        if (this.scriptConfigs != null ? !this.scriptConfigs.equals(that.scriptConfigs) : that.scriptConfigs != null) return false;
        return this.scriptListConfigs != null ? this.scriptListConfigs.equals(that.scriptListConfigs) : that.scriptListConfigs == null;
    }

    @Override
    public int hashCode() {
        // Hashes only the name; equal instances always share a name, so this agrees with equals.
        return this.probeName != null ? this.probeName.hashCode(): 0;
    }

    @Override
    public String toString() {
        return "ProbeConfig{"
            + "probeName='" + probeName + '\''
            + ", enabled=" + enabled
            + ", recordEvents=" + recordEvents
            + ", configuration=" + configuration
            + ", scriptConfigs=" + scriptConfigs
            + ", scriptListConfigs=" + scriptListConfigs
            + '}';
    }

    /**
     * Collects every kind of change between two configs. Event or special-flag differences add
     * PROBE_EVENT_RECORDING, and enabled, annotation or name differences add CORE. Script and
     * group diffs run over the union of both key sets, so a label present on one side only is
     * compared against null.
     */
    public static EnumSet<ChangeKind> diff(ProbeConfig first, ProbeConfig second) {
        EnumSet<ChangeKind> changes = EnumSet.noneOf(ChangeKind.class);

        if (first.recordEvents != second.recordEvents ||
                !Arrays.equals(first.recordSpecial, second.recordSpecial))
        {
            changes.add(ChangeKind.PROBE_EVENT_RECORDING);
        }

        if (first.enabled != second.enabled
                || first.annotatePayloads != second.annotatePayloads
                || !Objects.equals(first.probeName, second.probeName))
        {
            changes.add(ChangeKind.CORE);
        }

        Map<String, ConditionalScriptConfig> aSingles = (first.scriptConfigs != null) ?
                first.scriptConfigs : Collections.emptyMap();
        Map<String, ConditionalScriptConfig> bSingles = (second.scriptConfigs != null) ?
                second.scriptConfigs : Collections.emptyMap();
        Set<String> singleKeys = Stream.concat(
                aSingles.keySet().stream(),
                bSingles.keySet().stream()).collect(Collectors.toSet()
        );
        for (String key : singleKeys) {
            ConditionalScriptConfig aSingle = aSingles.get(key);
            ConditionalScriptConfig bSingle = bSingles.get(key);
            changes.addAll(ConditionalScriptConfig.diff(ChangeKind.CORE, aSingle, bSingle));
        }

        Map<String, ScriptConfigGroup> aLists =
                (first.scriptListConfigs != null) ? first.scriptListConfigs : Collections.emptyMap();
        Map<String, ScriptConfigGroup> bLists =
                (second.scriptListConfigs != null) ? second.scriptListConfigs : Collections.emptyMap();
        Set<String> listKeys = Stream.concat(
                aLists.keySet().stream(),
                bLists.keySet().stream()).collect(Collectors.toSet());
        for (String key : listKeys) {
            ScriptConfigGroup aList = aLists.get(key);
            ScriptConfigGroup bList = bLists.get(key);
            changes.addAll(ScriptConfigGroup.diff(ChangeKind.CORE, aList, bList));
        }

        // A missing configuration is looked up again by name, so a config built without one still
        // diffs against the current definition.
        ProbeConfiguration aConfig = resolveConfig(first.getProbeName(), first.getConfiguration());
        ProbeConfiguration bConfig = resolveConfig(second.getProbeName(), second.getConfiguration());
        if (aConfig != null && bConfig != null) {
            changes.addAll(aConfig.diff(bConfig));
        } else if (aConfig != bConfig) {
            changes.add(ChangeKind.CORE);
        }

        return changes;
    }

    private static ProbeConfiguration resolveConfig(String probeName, ProbeConfiguration configuration) {
        if (configuration != null) return configuration;

        return ScriptXmlUtil.findConfiguration(probeName);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Unlike the usual Object.clone contract, this returns null instead of throwing when the
        // copy fails.
        return copyProbeConfig();
    }

}
