/*
 * Persists a named, keyed set of script probes as XML and copies its probes into another
 * collection. getKey assigns an id on first use, so saving always records one, and loading keeps
 * the current id when the attribute is absent. duplicateInto round-trips through the saved text,
 * so the copies come from a fresh load rather than from the live objects.
 */
package com.zendeno.b.probe;

import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ValueListHolder;

import org.jdom2.Element;

public class NamedProbe extends ScriptProbeGroup implements ValueListHolder<ScriptProbe> {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private String id = null;
    private String name = "";

    public NamedProbe() {
    }

    @Override
    public String getKey() {
        // The id is allocated lazily, so a probe that is never saved or asked for its key never
        // takes a session id.
        if (this.id == null) {
            this.id = ConfigManager.getInstance().newSessionId();
        }
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        // Written through getKey, so the first save of an unsaved probe creates its id here.
        writeAttribute(element, ID_KEY, getKey());
        writeAttribute(element, NAME_KEY, name);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // The current value is passed as the default, so an element without an id attribute leaves
        // an existing id as it is, or null.
        this.id = readString(element, ID_KEY, id);
        this.name = readString(element, NAME_KEY, name);
    }

    @Override
    public String toString() {
        return name;
    }

    // copies the probes through their serialized form and hands the copies to the target
    public void duplicateInto(ScriptProbeCollection probes) {
        // The temporary NamedProbe is dropped after loading; only its ScriptProbe list is passed
        // on to the target.
        String xml = saveToString();
        NamedProbe newProbe = new NamedProbe();
        newProbe.loadFromString(xml);
        probes.addScriptProbes(newProbe.getValues());
    }
}
