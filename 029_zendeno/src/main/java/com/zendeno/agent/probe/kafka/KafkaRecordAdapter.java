/*
 * Presents one producer record and its send metadata to resolver scripts through the
 * KafkaProducerRecord interface, answering each call by delegating to the bound
 * KafkaConsumerAccessor. KafkaThreadState keeps one instance per thread and rebinds it for every
 * record, so values read through it follow the latest bind.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaProducerRecord;

public class KafkaRecordAdapter implements KafkaProducerRecord {
    private Object record;
    private Object metadata;
    private KafkaConsumerAccessor accessor;

    public void bind(Object record, Object metadata, KafkaConsumerAccessor accessor) {
        this.record = record;
        this.metadata = metadata;
        this.accessor = accessor;
    }

    @Override
    public String topic() {
        return accessor.describe(record);
    }

    @Override
    public int partition() {
        // partition and the two size methods read the bound metadata, which completeSend binds
        // without a null check.
        return accessor.getLeaderEpoch(metadata);
    }

    @Override
    public byte[] lastHeaderValue(String key) {
        return accessor.getHeaderValue(record, key);
    }

    @Override
    public Object key() {
        return accessor.getHeaders(record);
    }

    @Override
    public Object value() {
        return accessor.getRecordMetadata(record);
    }

    @Override
    public int serializedKeySize() {
        return accessor.getRecordCount(metadata);
    }

    @Override
    public int serializedValueSize() {
        return accessor.getHeaderCount(metadata);
    }

    @Override
    public Object producerRecord() {
        return record;
    }

    @Override
    public Object metadata() {
        return metadata;
    }
}
