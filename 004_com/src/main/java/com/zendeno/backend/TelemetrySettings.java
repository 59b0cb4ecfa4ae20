/*
 * Holds the list of telemetry entries, reading and writing each as a telemetry child element and
 * comparing two lists to find which telemetry types differ.
 */
package com.zendeno.backend;

import com.zendeno.agent.telemetry.TelemetryType;
import com.zendeno.backend.telemetry.TelemetryEntry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jdom2.Element;

public class TelemetrySettings extends ConfigNode {
    private List<TelemetryEntry> telemetries = new ArrayList<>();

    public List<TelemetryEntry> getTelemetries() {
        return telemetries;
    }

    public void setTelemetries(List<TelemetryEntry> telemetries) {
        this.telemetries = telemetries;
    }

    @Override
    public void readXml(Element parent) {
        // Appends to the current list without clearing it first, so the list's prior contents stay
        // in front of the entries read here.
        for (Element child : parent.getChildren("telemetry")) {
            TelemetryEntry telemetryEntry = new TelemetryEntry();
            telemetryEntry.readXml(child);
            telemetries.add(telemetryEntry);
        }
    }

    @Override
    public void writeXml(Element parent) {
        for (TelemetryEntry telemetry : telemetries) {
            Element telemetryElement = new Element("telemetry");
            telemetry.writeXml(telemetryElement);
            parent.addContent(telemetryElement);
        }
    }

    @Override
    protected boolean hasNoTelemetries() {
        return telemetries.isEmpty();
    }

    /**
     * Entries are compared by position, so the same entries in another order count as differences;
     * a size mismatch, e.g. 2 against 3 entries, short-circuits to just CUSTOM_TELEMETRIES.
     */
    public EnumSet<TelemetryType> compareTelemetries(TelemetrySettings settings) {
        if (telemetries.size() != settings.telemetries.size()) {
            return EnumSet.of(TelemetryType.CUSTOM_TELEMETRIES);
        }

        EnumSet<TelemetryType> different = EnumSet.noneOf(TelemetryType.class);
        for (int i = 0; i < telemetries.size(); i++) {
            different.addAll(telemetries.get(i).compareWith(settings.telemetries.get(i)));
        }

        return different;
    }
}
