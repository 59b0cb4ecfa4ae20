/*
 * Presents a raw Kafka consumer record, held as a plain Object, through the KafkaConsumerRecord
 * interface. Each getter forwards to a KafkaConsumerAccessor together with the bound record. bind
 * must run before any getter, because until then the accessor is null and every call throws
 * NullPointerException.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaConsumerRecord;

public class ConsumerRecordWrapper implements KafkaConsumerRecord {
    private Object record;
    private KafkaConsumerAccessor accessor;

    /**
     * Replaces both the record and the accessor. KafkaProbe's ThreadState reuses one wrapper per
     * thread this way, so a reference kept after a script call will later show a different record.
     */
    public void bind(Object consumerRecord, KafkaConsumerAccessor accessor) {
        this.record = consumerRecord;
        this.accessor = accessor;
    }

    @Override
    public String topic() {
        return accessor.topic(record);
    }

    @Override
    public int partition() {
        return accessor.partition(record);
    }

    @Override
    public int offset() {
        return accessor.offset(record);
    }

    @Override
    public byte[] lastHeaderValue(String headerKey) {
        return accessor.lastHeaderValue(record, headerKey);
    }

    @Override
    public Object key() {
        return accessor.key(record);
    }

    @Override
    public Object value() {
        return accessor.value(record);
    }

    @Override
    public int serializedKeySize() {
        return accessor.serializedKeySize(record);
    }

    @Override
    public int serializedValueSize() {
        return accessor.serializedValueSize(record);
    }

    @Override
    public Object consumerRecord() {
        return record;
    }
}
