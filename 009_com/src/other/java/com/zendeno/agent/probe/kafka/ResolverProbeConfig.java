/*
 * Holds the naming choices for Kafka hotspots and events plus the stream recording switch, reading
 * them from XML attributes or a property object and writing them back with save. hotspotScript and
 * eventScript return a script only when the matching name type is SCRIPT, so the probe sees null
 * otherwise. equals and hashCode cover only the three fields declared here.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Naming and stream recording settings for Kafka probes.
 */
public class ResolverProbeConfig extends ProbeSettings {
    public final static String HOTSPOT_SCRIPT_KEY = "hotspotScript";
    public final static String EVENT_SCRIPT_KEY = "eventScript";

    private final static String HOTSPOT_NAME_TYPE_KEY = "hotspotNameType";
    private final static String EVENT_NAME_TYPE_KEY = "eventNameType";
    private static final String RECORD_STREAMS_KEY = "recordStreams";

    /**
     * Defaults are also passed to save as the default values for each key.
     */
    private final static HotspotNameSource DEFAULT_HOTSPOT_NAME_TYPE = HotspotNameSource.TOPIC;
    private HotspotNameSource hotspotNameType = DEFAULT_HOTSPOT_NAME_TYPE;
    
    private final static NameSource DEFAULT_EVENT_NAME_TYPE = NameSource.HOTSPOT;
    private NameSource eventNameType = DEFAULT_EVENT_NAME_TYPE;
    
    public final static boolean ENABLED_DEFAULT = false;
    private boolean recordStreams = ENABLED_DEFAULT;

    public NameSource getEventNameType() {
        return eventNameType;
    }

    public void setEventNameType(NameSource eventNameType) {
        this.eventNameType = eventNameType;
    }

    public HotspotNameSource getHotspotNameType() {
        return hotspotNameType;
    }

    public void setHotspotNameType(HotspotNameSource hotspotNameType) {
        this.hotspotNameType = hotspotNameType;
    }
    
    public boolean isRecordStreams() {
        return recordStreams;
    }

    public void setRecordStreams(boolean recordStreams) {
        this.recordStreams = recordStreams;
    }

    /**
     * @return the request resolver script used to name hotspots or null if scripts are not used.
     */
    public RequestResolverScript hotspotScript() {
        if (getHotspotNameType() == HotspotNameSource.SCRIPT) {
            // Looks the script up under HOTSPOT_SCRIPT_KEY; the cast assumes the stored script is
            // a RequestResolverScript, as scriptType declares.
            return (RequestResolverScript) getScript(HOTSPOT_SCRIPT_KEY);
        }
        return null;
    }

    /**
     * @return the request resolver script used to name events or null if scripts are not used.
     */
    public RequestResolverScript eventScript() {
        if (getEventNameType() == NameSource.SCRIPT) {
            return (RequestResolverScript) getScript(EVENT_SCRIPT_KEY);
        }
        return null;
    }

    @Override
    public void loadFromXml(XMLElement xml) throws IOException {
        super.loadFromXml(xml);
        hotspotNameType = HotspotNameSource.fromLabel(xml.getStringAttribute(HOTSPOT_NAME_TYPE_KEY, ""), hotspotNameType);
        // NameSource.fromLabel keeps the current value when the attribute matches no label, so a
        // missing or unknown attribute changes nothing.
        eventNameType = NameSource.fromLabel(xml.getStringAttribute(EVENT_NAME_TYPE_KEY, ""), eventNameType);
        // The current value is the default, so a missing attribute keeps it.
        recordStreams = xml.getBooleanAttribute(RECORD_STREAMS_KEY, recordStreams);
    }

    @Override
    public void load(Object props) {
        hotspotNameType = HotspotNameSource.fromLabel(readString(props, HOTSPOT_NAME_TYPE_KEY, ""), hotspotNameType);
        eventNameType = NameSource.fromLabel(readString(props, EVENT_NAME_TYPE_KEY, ""), eventNameType);
        // As in loadFromXml, the current values act as fallbacks for missing entries.
        recordStreams = readBoolean(props, RECORD_STREAMS_KEY, recordStreams);
    }

    @Override
    public void save(Object props) {
        // Labels are written rather than enum names, so load and fromLabel can read them back.
        writeString(props, HOTSPOT_NAME_TYPE_KEY, hotspotNameType.getLabel(), DEFAULT_HOTSPOT_NAME_TYPE.getLabel());
        writeString(props, EVENT_NAME_TYPE_KEY, eventNameType.getLabel(), DEFAULT_EVENT_NAME_TYPE.getLabel());
        writeBoolean(props, RECORD_STREAMS_KEY, recordStreams, ENABLED_DEFAULT);
    }

    @Override
    public String[] scriptKeys() {
        return new String[] {HOTSPOT_SCRIPT_KEY, EVENT_SCRIPT_KEY };
    }

    @Override
    public String[] contextKeys(String scriptKey) {
        // Both scripts receive the same two context names, whatever the script key.
        return new String[] { "scriptContext", "record" };
    }

    @Override
    public Class keyType(String scriptKey) {
        return String.class;
    }

    @Override
    public Class scriptType(String scriptKey) {
        return RequestResolverScript.class;
    }

    @Override
    public boolean isScriptEnabled(String scriptKey) {
        // Any key other than HOTSPOT_SCRIPT_KEY is treated as the event script key.
        if (scriptKey.equals(HOTSPOT_SCRIPT_KEY)) {
            return hotspotNameType == HotspotNameSource.SCRIPT;
        } else {
            return eventNameType == NameSource.SCRIPT;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Classes are compared exactly, so an instance of a subclass is never equal to one of this
        // class.
        if (obj == null || getClass() != obj.getClass()) return false;
        ResolverProbeConfig other = (ResolverProbeConfig) obj;
        return hotspotNameType == other.hotspotNameType
            && eventNameType == other.eventNameType
            && recordStreams == other.recordStreams;
    }

    @Override
    public int hashCode() {
        // Combines the two enum hashes with base 31 and adds 1 when stream recording is on.
        return 31 * (31 * hotspotNameType.hashCode() + eventNameType.hashCode()) + (recordStreams ? 1: 0);
    }
}
