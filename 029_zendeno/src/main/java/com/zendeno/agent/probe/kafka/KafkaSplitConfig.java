/*
 * Extends the Kafka settings with a split flag and a split mode, which KafkaProbe.setConfiguration
 * reads to decide when consumed records are wrapped in interceptions. Scripts for this
 * configuration receive a KafkaConsumerRecord, the interface that ConsumerRecordWrapper
 * implements. The two extra settings are loaded and stored after the base settings, with the
 * current value as fallback, like the base class.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.KafkaConsumerRecord;

import java.io.IOException;

public class KafkaSplitConfig extends KafkaConfigBase {
    private static final String splitKey = "split";
    private static final String splitTypeKey = "splitType";

    public static final RecordingMode defaultSplitMode = RecordingMode.PROBE_RECORDING;
    public static final boolean defaultSplit = true;

    private boolean split = defaultSplit;
    private RecordingMode splitMode = defaultSplitMode;

    @Override
    protected Class<?> getRecordClass() {
        return KafkaConsumerRecord.class;
    }

    @Override
    public void readXml(XMLElement xmlElement) throws IOException {
        super.readXml(xmlElement);

        split = xmlElement.getBooleanAttribute(splitKey, split);
        // The current splitMode is passed as the fallback, so an absent attribute keeps it.
        splitMode = RecordingMode.fromString(xmlElement.getStringAttribute(splitTypeKey, ""), splitMode);
    }

    @Override
    public void readFrom(Object o) {
        super.readFrom(o);

        split = getBooleanValue(o, splitKey, split);
        // An absent or unrecognised value keeps the current split settings.
        splitMode = RecordingMode.fromString(getStringValue(o, splitTypeKey, ""), splitMode);
    }

    @Override
    public void writeTo(Object o) {
        super.writeTo(o);

        putBooleanValue(o, splitKey, split, defaultSplit);
        // The mode is stored by getValue, the same form that fromString reads back.
        putStringValue(o, splitTypeKey, splitMode.getValue(), defaultSplitMode.getValue());
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public RecordingMode getSplitMode() {
        return splitMode;
    }

    public void setSplitMode(RecordingMode splitMode) {
        this.splitMode = splitMode;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals returns false unless o has exactly this runtime class, so the cast below
        // cannot fail.
        if (!super.equals(o)) return false;
        KafkaSplitConfig that = (KafkaSplitConfig) o;
        return split == that.split &&
                splitMode == that.splitMode;
    }

    @Override
    public int hashCode() {
        // Extends the base hash with the same two fields that equals adds.
        int result = super.hashCode();
        result = 31 * result + Boolean.hashCode(split);
        result = 31 * result + splitMode.hashCode();
        return result;
    }
}
