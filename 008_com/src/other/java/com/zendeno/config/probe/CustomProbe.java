/*
 * User-defined probe configuration: a name, a description, a recursion flag, a list of method
 * groups, and two scripts (one for meta data, one for telemetry data). readXml and writeXml carry
 * the whole tree in one element, with method groups as "methodGroup" children and the scripts
 * writing into that same element. writeScripts exports the scripts section by section, compiling
 * each against its signature template. duplicate clones the probe under a new session id. Listener
 * registration is forwarded to both scripts, so script edits reach the same listeners as the
 * probe's own changes.
 */
package com.zendeno.config.probe;

import com.app.ide.script.CompileException;
import com.app.ide.script.TypeWrapper;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.ConfigNode;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.ScriptConfig;
import com.zendeno.script.signature.ScriptDescriptor;
import com.zendeno.model.script.SignatureTemplate;
import com.zendeno.classpath.ConfigWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class CustomProbe extends ConfigNode implements Cloneable {

    /**
     * Signature of the meta data script: it returns void and takes one parameter named metaData of
     * type ProbeMetaData, which the default source below calls into.
     */
    public static final SignatureTemplate META_DATA_TYPE = new SignatureTemplate(TypeWrapper.VOID_TYPE, Arrays.asList(new Instruction("metaData", new TypeWrapper(ProbeMetaData.class))));

    /**
     * Signature of the telemetry script: void, with the shared probe context instruction followed
     * by an int array parameter named data.
     */
    public static final SignatureTemplate TELEMETRY_DATA_TYPE = new SignatureTemplate(TypeWrapper.VOID_TYPE, Arrays.asList(Instruction.probeContext, new Instruction("data", new TypeWrapper(int[].class))));

    private ScriptConfig metaDataScript;
    private ScriptDescriptor telemetryDataScript;

    /**
     * Holds the single "Default" group after construction. readXml replaces the contents and
     * leaves the list empty if the element has no methodGroup children.
     */
    private List<MethodGroup> methodGroups;

    private boolean ignoreRecursiveCalls;

    private String name = "";
    private String description = "";

    public CustomProbe() {
        methodGroups = new ArrayList<MethodGroup>();
        MethodGroup methodGroup = new MethodGroup();
        methodGroup.setName("Default");
        methodGroups.add(methodGroup);

        metaDataScript = new ScriptConfig("metaDataScript", "RunScriptMetaData", "Probe configuration");
        // Default meta data source. It calls methods on the metaData parameter declared by
        // META_DATA_TYPE, so renaming that parameter would break this text.
        metaDataScript.setSource("" +
                "// Note: Name and description are set automatically \n" +
                "\n" +
                "// With this call, you can start recording automatically\n" +
                "metaData.recordOnStartup(true);\n" +
                "\n" +
                "// This will enable on the events view\n" +
                "// Note: You still have have to generate events in the method interceptions\n" +
                "metaData.events(true);\n" +
                "\n" +
                "// This will enable the telemetry view\n" +
                "// Note: You still have have to publish telemetry values in the telemetry script\n" +
                "metaData.telemetry(true);\n" +
                "metaData.addCustomTelemetry(\"My telemetry\", Unit.PLAIN, 1f);\n" +
                "\n" +
                "// This will enable the control objects and the time line view\n" +
                "// Note: You still have to create control objects in the method interceptions\n" +
                "metaData.controlObjectView(true);\n" +
                "\n" +
                "\n" +
                "// This will annotate data into the call tree view ane enable the hot spots view\n" +
                "// Note: You still have to create payloads in the method interceptions\n" +
                "metaData.payload(true);\n" +
                "metaData.payloadName(\"My payload\");");

        telemetryDataScript = new ScriptDescriptor("telemetryDataScript", "RunScriptTelemetryData", "Telemetry data");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        fireStringChange("name", this.name, name);
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        fireStringChange("description", this.description, description);
        this.description = description;
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls) {
        fireBooleanChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public List<MethodGroup> getMethodGroups() {
        return methodGroups;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list
     * change this probe.
     */
    public void setMethodGroups(List<MethodGroup> methodGroups) {
        this.methodGroups = methodGroups;
    }

    public ScriptConfig getMetaDataScript() {
        return metaDataScript;
    }

    public ScriptDescriptor getTelemetryDataScript() {
        return telemetryDataScript;
    }

    @Override
    public void writeXml(Element element) {
        // Groups are written in list order, each under its own "methodGroup" child, which readXml
        // looks up by that name.
        for (MethodGroup configMethodGroup : methodGroups) {
            Element methodGroup = new Element("methodGroup");
            configMethodGroup.writeXml(methodGroup);
            element.addContent(methodGroup);
        }

        // Both scripts write into the probe element itself rather than into a child, so their
        // attribute and child names must not clash with name, description or ignoreRecursiveCalls.
        metaDataScript.writeXml(element);
        telemetryDataScript.writeXml(element);

        writeString(element, "name", name);
        writeString(element, "description", description);
        writeBoolean(element, "ignoreRecursiveCalls", ignoreRecursiveCalls);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readXml(Element element) {
        // Clearing first means that reading into an existing probe replaces its groups, including
        // the default one, instead of appending.
        methodGroups.clear();
        for (Element methodGroup : (List<Element>) element.getChildren("methodGroup")) {
            MethodGroup newMethodGroup = new MethodGroup();
            newMethodGroup.readXml(methodGroup);
            methodGroups.add(newMethodGroup);
        }

        metaDataScript.readXml(element);
        telemetryDataScript.readXml(element);

        name = readString(element, "name", name);
        description = readString(element, "description", description);
        // Each simple attribute keeps its current value when it is absent from the element.
        ignoreRecursiveCalls = readBoolean(element, "ignoreRecursiveCalls", ignoreRecursiveCalls);
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);

        metaDataScript.addChangeListener(listener);
        telemetryDataScript.addChangeListener(listener);
    }

    @Override
    public void removeNamedChangeListener(String name, PropertyChangeListener listener) {
        // Unregisters from the scripts with removeChangeListener, whatever property name is given
        // for this probe.
        super.removeNamedChangeListener(name, listener);
        metaDataScript.removeChangeListener(listener);
        telemetryDataScript.removeChangeListener(listener);
    }

    public void writeScripts(ConfigWriter exportWriter) throws IOException, CompileException {
        exportWriter.beginSection("Meta Data");
        // Each template is instantiated against the writer's class path entries before the script
        // is compiled and written, which may throw CompileException.
        metaDataScript.writeScript(META_DATA_TYPE.instantiate(exportWriter.getClassPathEntries()), exportWriter);
        exportWriter.endSection();

        exportWriter.beginSection("Telemetry Data");
        telemetryDataScript.writeScript(TELEMETRY_DATA_TYPE.instantiate(exportWriter.getClassPathEntries()), exportWriter);

        // Group sections are numbered from 1, so the first group is written under "Method Group
        // 1".
        for (int i = 0; i < methodGroups.size(); i++) {
            MethodGroup methodGroup = methodGroups.get(i);
            exportWriter.beginSection("Method Group " + (i + 1));
            methodGroup.writeScript(exportWriter);
            exportWriter.endSection();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
        metaDataScript.addChangeListener(listener);
        telemetryDataScript.addChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
        metaDataScript.removeChangeListener(listener);
        telemetryDataScript.removeChangeListener(listener);
    }

    /**
     * Gives the clone a new id from ConfigManager, and returns null if clone throws
     * CloneNotSupportedException.
     */
    public CustomProbe duplicate() {
        CustomProbe copy;
        try {
            copy = (CustomProbe) clone();
            copy.setId(ConfigManager.getInstance().newSessionId());
            return copy;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
