/*
 * Stores a user-defined script probe: a name, a description, a recursion flag and an ordered list
 * of entry-point methods, each saved as a "method" child element. The setters fire change
 * notifications with the old and new value before storing, and the add and remove methods pass
 * listeners through to the base class. emitMethods compiles each entry point in list order and
 * labels it in the compile context by its one-based position. Copying goes through the base self()
 * method.
 */
package com.zendeno.b.probe;

import com.welneria.codegen.CodegenException;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.classpath.CompileContext;
import com.zendeno.settings.AbstractPathSettings;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ScriptProbe extends AbstractPathSettings {

    /**
     * Order matters: it sets the persisted order of method elements and the numbering used by
     * emitMethods.
     */
    private List<ScriptEntryPoint> scriptMethods = new ArrayList<ScriptEntryPoint>();
    private boolean ignoreRecursiveCalls = false;

    private String name = "";
    private String description = "";

    public ScriptProbe() {
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        // Notifies before assigning so listeners receive both the previous and the new value.
        notifyStringChange("name", name, n);
        this.name = n;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        notifyStringChange("description", this.description, description);
        this.description = description;
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls) {
        notifyBooleanChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public List<ScriptEntryPoint> getScriptMethods() {
        return scriptMethods;
    }

    public void setScriptMethods(List<ScriptEntryPoint> scriptMethods) {
        this.scriptMethods = scriptMethods;
    }

    @Override
    public void writeSettings(Element element) {
        for (ScriptEntryPoint scriptEntryPoint : scriptMethods) {
            Element methodElement = new Element("method");
            scriptEntryPoint.writeSettings(methodElement);
            element.addContent(methodElement);
        }
        writeAttribute(element, "name", name);
        writeAttribute(element, "description", description);
        // The recursion flag is stored under the attribute name "annotatePayloads", and
        // readSettings reads it back from the same name.
        writeBoolean(element, "annotatePayloads", ignoreRecursiveCalls);
    }

    @Override
    public void readSettings(Element element) {
        // Existing entry points are discarded, so reading replaces the list instead of appending
        // to it.
        scriptMethods.clear();
        List<Element> methodList = (List<Element>) element.getChildren("method");
        for (Element methodElement : methodList) {
            ScriptEntryPoint scriptEntryPoint = new ScriptEntryPoint();
            scriptEntryPoint.readSettings(methodElement);
            scriptMethods.add(scriptEntryPoint);
        }
        // Missing attributes keep the current value, so a partial element does not blank the name
        // or description.
        name = readString(element, "name", name);
        description = readString(element, "description", description);
        this.ignoreRecursiveCalls = readBoolean(element, "annotatePayloads", ignoreRecursiveCalls);
    }

    public void emitMethods(CompileContext compileContext) throws IOException, CodegenException {
        for (int i=0; i<scriptMethods.size(); i++) {
            // Labels are one-based, so the first entry compiles as "Method 1"; the pop after each
            // call keeps the name stack balanced for the next entry.
            compileContext.pushName("Method " + (i+1));
            scriptMethods.get(i).emitInvocation(compileContext);
            compileContext.popName();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        addChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        removeChangeListener(pcl);
    }

    public ScriptProbe cloneScriptProbe() {
        // Calls the base self() directly; self() here routes back to this method, so calling super
        // avoids endless recursion.
        return (ScriptProbe) super.self();
    }

    @Override
    public AbstractPathSettings self() {
        return cloneScriptProbe();
    }

    @Override
    public XmlSettings copy() {
        return cloneScriptProbe();
    }

}
