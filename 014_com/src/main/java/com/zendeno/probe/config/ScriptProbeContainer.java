/*
 * Holds an ordered list of script probes and stores each one as a "scriptProbe" child element
 * after the superclass settings.
 */
package com.zendeno.probe.config;

import com.zendeno.settings.PathListSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ScriptProbeContainer extends PathListSupport {
    private List<ScriptProbe> scriptProbes = new ArrayList<>();

    public List<ScriptProbe> getScriptProbes() {
        return scriptProbes;
    }

    public void setScriptProbes(List<ScriptProbe> scriptProbes) {
        this.scriptProbes = scriptProbes;
    }

    @Override
    public void writeSettings(Element e) {
        super.writeSettings(e);
        for (ScriptProbe scriptProbe : scriptProbes) {
            Element p = new Element("scriptProbe");
            scriptProbe.writeSettings(p);
            e.addContent(p);
        }
    }

    @Override
    public void readSettings(Element e) {
        super.readSettings(e);
        // Reading clears the list first, then builds one ScriptProbe from every child element of
        // e, whatever that child is named.
        scriptProbes.clear();
        for (Object child : e.getChildren()) {
            ScriptProbe scriptProbe = new ScriptProbe();
            scriptProbe.readSettings((Element) child);
            scriptProbes.add(scriptProbe);
        }
    }
}
