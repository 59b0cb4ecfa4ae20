/*
 * Stores an ordered list of ScriptProbes beneath the settings written by ConditionalSettings,
 * which are handled first on both write and read. Reading clears the list and rebuilds it from the
 * element's child elements in order, so the list is replaced rather than merged.
 */
package com.zendeno.b.probe;

import com.zendeno.settings.ConditionalSettings;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Holds a list of {@link ScriptProbe}s, each stored as a
 * "scriptProbe" child element.
 */
public class ScriptProbeGroup extends ConditionalSettings {

    private List<ScriptProbe> scriptProbes = new ArrayList<ScriptProbe>();

    public ScriptProbeGroup() {
    }

    public List<ScriptProbe> getValues() {
        return scriptProbes;
    }

    public void setValues(List<ScriptProbe> scriptProbes) {
        this.scriptProbes = scriptProbes;
    }

    @Override
    public void writeSettings(Element element) {
        // Base settings are written first, before the probe children.
        super.writeSettings(element);
        for (ScriptProbe scriptProbe : scriptProbes) {
            Element scriptElement = new Element("scriptProbe");
            scriptProbe.writeSettings(scriptElement);
            element.addContent(scriptElement);
        }    
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // The list is cleared in place, so any list passed to setValues is emptied and refilled
        // here.
        scriptProbes.clear();
        // Every child element is taken, whatever its name, and each one is read as a ScriptProbe.
        List<Element> scriptProbeList = element.getChildren();
        for (Element scriptProbeElement : scriptProbeList) {
            ScriptProbe scriptProbe = new ScriptProbe();
            scriptProbe.readSettings(scriptProbeElement);
            scriptProbes.add(scriptProbe);
        }
    }

    @Override
    protected boolean isEnabled() {
        return scriptProbes.isEmpty();
    }
}
