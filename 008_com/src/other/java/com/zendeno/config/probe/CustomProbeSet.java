/*
 * Named probe list with an id; it adds id and name attributes to the XML written by
 * CustomProbeList. The id is created lazily from a new session id the first time it is requested,
 * including during writeXml.
 */
package com.zendeno.config.probe;

import com.zendeno.config.ConfigManager;
import com.zendeno.model.NamedItem;

import org.jdom.Element;

public class CustomProbeSet extends CustomProbeList implements NamedItem<CustomProbe> {

    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";

    private String id = null;
    private String name = "";

    @Override
    public String getId() {
        if (id == null) {
            id = ConfigManager.getInstance().newSessionId();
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
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, ID_ATTRIBUTE, getId());
        writeString(element, NAME_ATTRIBUTE, name);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // A stored id replaces the lazy one. If the attribute is absent, a null id stays null
        // until getId creates it.
        id = readString(element, ID_ATTRIBUTE, id);
        name = readString(element, NAME_ATTRIBUTE, name);
    }

    @Override
    public String toString() {
        return name;
    }

    public void applyTo(CustomProbeExporter exporter) {
        String id = ConfigManager.getInstance().newSessionId();
        // The new set has no probes, so the exporter is handed an empty list belonging to a set
        // with a fresh id.
        CustomProbeSet clone = new CustomProbeSet();
        clone.setId(id);

        exporter.setCustomProbes(clone.getCustomProbes());
    }
}
