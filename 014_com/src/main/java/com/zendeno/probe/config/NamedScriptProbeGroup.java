/*
 * Gives a list of script probes a persistent id and a display name, and exposes the list as the
 * items of an ItemListHolder. Settings are written by the container first, then the id and name
 * values, and reading follows the same order.
 */
package com.zendeno.probe.config;

import com.zendeno.settings.ItemListHolder;
import com.zendeno.settings.ProfilerConfig;

import java.util.List;

import org.jdom2.Element;

public class NamedScriptProbeGroup extends ScriptProbeContainer implements ItemListHolder<ScriptProbe> {

    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";

    private String probeId = null;
    private String probeName = "";

    /**
     * The id is taken from the profiler's session id sequence on the first request and then kept,
     * so writeSettings always saves one. A value read from settings replaces it.
     */
    @Override
    public String getKey() {
        if (probeId == null) {
            probeId = ProfilerConfig.getInstance().nextSessionId();
        }

        return probeId;
    }

    @Override
    public String getName() {
        return probeName;
    }

    @Override
    public void setName(String name) {
        probeName = name;
    }

    @Override
    public void writeSettings(Element e) {
        super.writeSettings(e);
        writeValue(e, ID_ATTRIBUTE, getKey());
        writeValue(e, NAME_ATTRIBUTE, probeName);
    }

    @Override
    public void readSettings(Element e) {
        super.readSettings(e);
        probeId = readString(e, ID_ATTRIBUTE, probeId);
        probeName = readString(e, NAME_ATTRIBUTE, probeName);
    }

    @Override
    public List<ScriptProbe> getItems() {
        return getScriptProbes();
    }

    @Override
    public void setItems(List<ScriptProbe> list) {
        setScriptProbes(list);
    }

    @Override
    public String toString() {
        return probeName;
    }

    public void exportTo(ScriptProbeWriter scriptWriter) {
        // copy through the serialized form so the writer gets its own probe instances
        String xml = toXmlString();

        NamedScriptProbeGroup single = new NamedScriptProbeGroup();

        single.fromXmlString(xml);

        scriptWriter.setScriptProbes(single.getScriptProbes());
    }
}
