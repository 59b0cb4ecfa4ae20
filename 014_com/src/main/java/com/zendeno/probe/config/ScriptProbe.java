/*
 * Models one script probe: a name, a description, a payload annotation flag and an ordered list of
 * method-entry scripts, with change notifications for the editable fields. Settings are stored as
 * one "method" child per script plus name, description and flag values, and reading replaces the
 * list. writeMethods compiles the scripts in list order through a ConfigWriter.
 */
package com.zendeno.probe.config;

import com.app.ide.script.CompileException;
import com.welneria.framework.util.ModelObject;
import com.zendeno.settings.PathListSupport;
import com.zendeno.classpath.ConfigWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ScriptProbe extends PathListSupport {
    private List<MethodEntryScript> methods = new ArrayList<>();
    private boolean annotatePayloads;
    private String name = "";
    private String description = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The notification carries both the old and the new value, so it is sent before the field
        // is overwritten.
        notifyStringChange("name", this.name, name);
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        notifyStringChange("description", this.description, description);
        this.description = description;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public void setAnnotatePayloads(boolean annotatePayloads) {
        notifyBooleanChange("ignoreRecursiveCalls", this.annotatePayloads, annotatePayloads);
        this.annotatePayloads = annotatePayloads;
    }

    public List<MethodEntryScript> getMethods() {
        return methods;
    }

    /**
     * The given list is kept as is, and getMethods returns that same list, so outside changes to
     * it show up here.
     */
    public void setMethods(List<MethodEntryScript> methods) {
        this.methods = methods;
    }

    @Override
    public void writeSettings(Element e) {
        for (MethodEntryScript method : methods) {
            Element p = new Element("method");
            method.writeSettings(p);
            e.addContent(p);
        }
        writeValue(e, "name", name);
        writeValue(e, "description", description);
        writeValue(e, "annotatePayloads", annotatePayloads);
    }

    @Override
    public void readSettings(Element e) {
        // Clearing first makes a read replace the current scripts instead of appending to them.
        methods.clear();
        for (Element me : (List<Element>) e.getChildren("method")) {
            MethodEntryScript s = new MethodEntryScript();
            s.readSettings(me);
            methods.add(s);
        }
        name = readString(e, "name", name);
        description = readString(e, "description", description);
        annotatePayloads = readBoolean(e, "annotatePayloads", annotatePayloads);
    }

    public void writeMethods(ConfigWriter writer) throws IOException, CompileException {
        for (int i = 0; i < methods.size(); i++) {
            // Sections are numbered from one, so the first script is written under "Method 1".
            writer.beginSection("Method " + (i + 1));
            MethodEntryScript method = methods.get(i);
            method.runScript(writer);
            writer.endSection();
        }
    }

    public void addChangeListener(PropertyChangeListener l) {
        addPropertyChangeListener(l);
    }

    public void removeChangeListener(PropertyChangeListener l) {
        removePropertyChangeListener(l);
    }

    /**
     * Calls the superclass asPathList directly because asPathList is overridden here to call copy,
     * which would otherwise recurse without end.
     */
    public ScriptProbe copy() {
        return (ScriptProbe) super.asPathList();
    }

    @Override
    public PathListSupport asPathList() {
        return copy();
    }

    @Override
    public ModelObject asModelObject() {
        return copy();
    }
}
