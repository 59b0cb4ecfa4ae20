/*
 * Holds an ordered list of Telemetry objects and maps it to XML as one telemetry child element per
 * entry, in list order; diffFeatures compares two lists to report which kinds of change separate
 * them.
 */
package com.zendeno.config;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.config.telemetry.Telemetry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jdom2.Element;

/**
 * Wrapper for a list of {@link Telemetry} instances.
 */
public class TelemetryList extends ConditionalSettings {
    private List<Telemetry> telemetries = new ArrayList<Telemetry>();

    public List<Telemetry> getTelemetries() {
        return telemetries;
    }

    public void setTelemetries(List<Telemetry> telemetries) {
        this.telemetries = telemetries;
    }

    @Override
    public void readXml(Element e) {
        // Appends to the current list without clearing it, so reading into a used instance keeps
        // its old entries.
        List<Element> telemetryElements = (List<Element>) e.getChildren("telemetry");
        for (Element e2: telemetryElements) {
            Telemetry i = new Telemetry();
            i.readXml(e2);
            telemetries.add(i);
        }
    }

    @Override
    public void writeXml(Element e) {
        for (Telemetry i: telemetries) {
            Element e2 = new Element("telemetry");
            i.writeXml(e2);
            e.addContent(e2);
        }
    }

    @Override
    protected boolean isActive() {
        return telemetries.isEmpty();
    }

    /**
     * Lists of different length yield only CUSTOM_TELEMETRIES without looking at entries, e.g. 2
     * against 3 entries. Equal lengths compare entries by index and combine the kinds each pair
     * reports, so an empty result means no pair reported a change.
     */
    public EnumSet<ChangeKind> diffFeatures(TelemetryList other) {
        if (telemetries.size() != other.telemetries.size()) {
            return EnumSet.of(ChangeKind.CUSTOM_TELEMETRIES);
        }
        EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);
        for (int i=0; i<telemetries.size(); i++) {
            result.addAll(telemetries.get(i).diffFeatures(other.telemetries.get(i)));
        }
        return result;
    }
}
