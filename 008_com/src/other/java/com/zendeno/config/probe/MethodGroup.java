/*
 * Named group of method signatures paired with script hook settings. In XML, the group element
 * holds the name attribute, a "methods" child for the signature selection, and the hook settings
 * written straight into it. writeScript generates the hook scripts against the common signature of
 * the selected methods.
 */
package com.zendeno.config.probe;

import com.app.ide.script.CompileException;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.interception.hook.ScriptHooks;
import com.zendeno.model.ConfigNode;
import com.zendeno.classpath.ConfigWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class MethodGroup extends ConfigNode {

    private String name = "";
    private MethodSelection methodList;
    private ScriptHooks settings;

    public MethodGroup() {
        methodList = new MethodSelection();
        settings = new ScriptHooks();
    }

    /**
     * Uses the given settings object as it is and wraps the method list in a new MethodSelection.
     */
    public MethodGroup(List<MethodSignature> methods, ScriptHooks settings) {
        this.settings = settings;
        this.methodList = new MethodSelection(methods);
    }

    public ScriptHooks getSettings() {
        return settings;
    }


    public List<MethodSignature> getMethods() {
        return methodList.getMethods();
    }

    public void setMethods(List<MethodSignature> methods) {
        // Delegates to the current selection object, so after setMethodList the new selection
        // receives the methods.
        methodList.setMethods(methods);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        fireStringChange("name", this.name, name);
        this.name = name;
    }

    public MethodSelection getMethodList() {
        return methodList;
    }

    public void setMethodList(MethodSelection methodList) {
        this.methodList = methodList;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);

        name = readString(element, "name", name);

        readMethods(element);

        settings.readXml(element);
    }

    private void readMethods(Element element) {
        Element child = element.getChild("methods");
        // Without a "methods" child, the existing selection is kept rather than cleared.
        if (child == null) {
            return;
        }

        methodList.readXml(child);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);

        writeString(element, "name", name);

        // The selection always gets its own "methods" child, the name readMethods looks for.
        Element methodsElement = new Element("methods");
        methodList.writeXml(methodsElement);
        element.addContent(methodsElement);

        // Settings share the group element with the name attribute and the methods child, so their
        // names must differ from "name" and "methods".
        settings.writeXml(element);
    }

    @Override
    public String toString() {
        return name;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
        settings.removeChangeListener(listener);
    }

    /**
     * Also registers on the settings so hook edits reach the same listener; methodList gets no
     * listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
        settings.addChangeListener(listener);
    }


    public void writeScript(ConfigWriter exportWriter) throws IOException, CompileException {
        // Scripts are generated from the one signature that MethodSelection.commonSignature
        // derives for all selected methods.
        settings.generateScripts(MethodSelection.commonSignature(methodList.getMethods()), true, exportWriter);
    }


}
