/*
 * Holds the Kafka probe settings that config subclasses share: how hotspot names and event names
 * are chosen, and whether stream-thread records are recorded. It loads these from XML or a generic
 * object and writes them back as labels. It also describes the two user scripts to the script
 * framework: their keys, parameter lists, return type, class and whether each is active. Each
 * script is exposed only while its name type is SCRIPT, so KafkaProbe runs a script only when that
 * mode is chosen. Subclasses supply the record class that scripts receive as their second
 * parameter.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.EventNameScript;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public abstract class KafkaConfigBase extends ProbeConfiguration {
    /**
     * These two public keys are the only script keys reported by getScriptKeys. Any other key
     * given to the per-script methods below is treated as the event script.
     */
    public static final String hotspotScriptKey = "hotspotScript";
    public static final String eventScriptKey = "eventScript";

    private static final String hotspotNameTypeKey = "hotspotNameType";
    private static final String eventNameTypeKey = "eventNameType";
    private static final String recordStreamsKey = "recordStreams";

    private static final HotspotNameType defaultHotspotNameType = HotspotNameType.TOPIC;
    private HotspotNameType hotspotNameType = defaultHotspotNameType;
    private static final EventNameType defaultEventNameType = EventNameType.HOTSPOT;
    private EventNameType eventNameType = defaultEventNameType;

    public static final boolean defaultRecordStreams = false;
    private boolean recordStreams = defaultRecordStreams;

    /**
     * Its class name becomes the declared type of the "record" script parameter in
     * getScriptParameterTypes.
     */
    protected abstract Class<?> getRecordClass();

    public EventNameType getEventNameType() {
        return eventNameType;
    }

    public void setEventNameType(EventNameType eventNameType) {
        this.eventNameType = eventNameType;
    }

    public HotspotNameType getHotspotNameType() {
        return hotspotNameType;
    }

    public void setHotspotNameType(HotspotNameType hotspotNameType) {
        this.hotspotNameType = hotspotNameType;
    }

    public boolean isRecordStreams() {
        return recordStreams;
    }

    public void setRecordStreams(boolean recordStreams) {
        this.recordStreams = recordStreams;
    }

    /**
     * Returns null for the TOPIC type, and KafkaProbe then names records by topic.
     */
    public RequestResolverScript getHotspotScript() {
        if (getHotspotNameType() == HotspotNameType.SCRIPT) {
            return (RequestResolverScript) getScript(hotspotScriptKey);
        }
        return null;
    }

    /**
     * Returns null for the HOTSPOT type, so no event script runs and event names follow the
     * hotspot name.
     */
    public EventNameScript getEventScript() {
        if (getEventNameType() == EventNameType.SCRIPT) {
            return (EventNameScript) getScript(eventScriptKey);
        }
        return null;
    }

    @Override
    public void readXml(XMLElement xmlElement) throws IOException {
        super.readXml(xmlElement);

        // An absent attribute reads as "", which matches no label, so the current field value is
        // kept rather than reset to the default.
        hotspotNameType = HotspotNameType.parseOrDefault(xmlElement.getStringAttribute(hotspotNameTypeKey, ""), hotspotNameType);
        eventNameType = EventNameType.parseOrDefault(xmlElement.getStringAttribute(eventNameTypeKey, ""), eventNameType);
        recordStreams = xmlElement.getBooleanAttribute(recordStreamsKey, recordStreams);
    }

    @Override
    public void readFrom(Object o) {
        // Uses the same fallback as readXml: a missing or unrecognised value keeps what the field
        // already holds.
        hotspotNameType = HotspotNameType.parseOrDefault(getStringValue(o, hotspotNameTypeKey, ""), hotspotNameType);
        eventNameType = EventNameType.parseOrDefault(getStringValue(o, eventNameTypeKey, ""), eventNameType);
        recordStreams = getBooleanValue(o, recordStreamsKey, recordStreams);
    }

    @Override
    public void writeTo(Object o) {
        // Labels are written, not display names, because readFrom and readXml parse values back
        // with parseOrDefault by label.
        putStringValue(o, hotspotNameTypeKey, hotspotNameType.getLabel(), defaultHotspotNameType.getLabel());
        putStringValue(o, eventNameTypeKey, eventNameType.getLabel(), defaultEventNameType.getLabel());
        putBooleanValue(o, recordStreamsKey, recordStreams, defaultRecordStreams);
    }

    @Override
    public String[] getScriptKeys() {
        return new String[] {hotspotScriptKey, eventScriptKey};
    }

    @Override
    public String[] getScriptParameterTypes(String s) {
        if (s.equals(hotspotScriptKey)) {
            return new String[]{ScriptContext.class.getName(), getRecordClass().getName()};
        }
        return new String[]{ScriptContext.class.getName(), getRecordClass().getName(), String.class.getName()};
    }

    /**
     * These names pair by position with the types returned above, so the two methods must change
     * together.
     */
    @Override
    public String[] getScriptParameterNames(String s) {
        if (s.equals(hotspotScriptKey)) {
            return new String[]{"scriptContext", "record"};
        }
        return new String[]{"scriptContext", "record", "hotspotName"};
    }

    @Override
    public Class getScriptReturnType(String s) {
        return String.class;
    }

    @Override
    public Class getScriptClass(String s) {
        if (s.equals(hotspotScriptKey)) {
            return RequestResolverScript.class;
        }
        return EventNameScript.class;
    }

    /**
     * Mirrors getHotspotScript and getEventScript, so a script counts as active exactly when its
     * getter would return it.
     */
    @Override
    public boolean isScriptActive(String s) {
        if (s.equals(hotspotScriptKey)) {
            return hotspotNameType == HotspotNameType.SCRIPT;
        }
        return eventNameType == EventNameType.SCRIPT;
    }

    /**
     * Requires the exact same runtime class and compares only the three fields declared here.
     * Subclasses chain to this method and add their own fields.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        KafkaConfigBase that = (KafkaConfigBase) o;
        return hotspotNameType == that.hotspotNameType &&
                eventNameType == that.eventNameType &&
                recordStreams == that.recordStreams;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, using the usual 31-multiplier
        // combination.
        int result = hotspotNameType.hashCode();
        result = 31 * result + eventNameType.hashCode();
        result = 31 * result + (recordStreams ? 1 : 0);
        return result;
    }
}
