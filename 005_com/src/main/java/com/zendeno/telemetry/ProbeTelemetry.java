/*
 * Points a telemetry group at one telemetry of a probe, identified by probe ID and telemetry
 * index, instead of holding lines of its own. Setters fire change notifications with the old and
 * new values. The settings methods persist both fields on top of the group attributes. The
 * signature combines the two fields, so two references to the same probe telemetry produce the
 * same signature whatever their names.
 */
package com.zendeno.telemetry;

import com.zendeno.backend.MessageBundle;

import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * A probe telemetry refers to a telemetry of a probe by probe ID and telemetry index. It has no lines.
 */
public class ProbeTelemetry extends TelemetryGroup {

    public static final String PROBE_TYPE = "probe";

    private static final String PROBE_ID_ATTRIBUTE = "probeId";
    private static final String TELEMETRY_INDEX_ATTRIBUTE = "telemetryIndex";

    private String probeId = "";
    private int telemetryIndex = 0;


    public ProbeTelemetry() {
    }

    @Override
    public List<TelemetryLine> getLines() {
        // A probe reference carries no lines, so callers iterating lines get nothing here.
        return Collections.emptyList();
    }

    @Override
    public String getTypeName() {
        return PROBE_TYPE;
    }

    public String getProbeId() {
        return probeId;
    }

    public void setProbeId(String probeId) {
        String old = this.probeId;
        this.probeId = probeId;
        notifyStringChange(PROBE_ID_ATTRIBUTE, old, probeId);
    }

    public int getTelemetryIndex() {
        return telemetryIndex;
    }

    public void setTelemetryIndex(int telemetryIndex) {
        int old = this.telemetryIndex;
        this.telemetryIndex = telemetryIndex;
        notifyIntChange(TELEMETRY_INDEX_ATTRIBUTE, old, telemetryIndex);
    }

    @Override
    public String getLabel() {
        return MessageBundle.getMessage("probe.telemetry.label");
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, PROBE_ID_ATTRIBUTE, probeId);
        writeInt(element, TELEMETRY_INDEX_ATTRIBUTE, telemetryIndex);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // The current field values are passed to the read helpers as fallbacks.
        probeId = readString(element, PROBE_ID_ATTRIBUTE, probeId);
        telemetryIndex = readInt(element, TELEMETRY_INDEX_ATTRIBUTE, telemetryIndex);
    }

    @Override
    protected String defaultName() {
        return "";
    }

    @Override
    public String getSignature() {
        // Example: probe ID "cpu" with index 2 gives "Pcpu#2".
        return "P" + probeId + "#" + telemetryIndex;
    }

}
