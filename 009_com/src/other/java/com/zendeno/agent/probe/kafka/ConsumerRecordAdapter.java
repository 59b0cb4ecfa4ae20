/*
 * Presents a raw consumer record to resolver scripts by forwarding each KafkaConsumerRecord getter
 * to a ConsumerRecordAccessor that reads the record's real type. One instance is reused per
 * thread: bind swaps in the record and accessor before each script call.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaConsumerRecord;

/**
 * Exposes a consumer record to request resolver scripts through the KafkaConsumerRecord interface.
 */
public class ConsumerRecordAdapter implements KafkaConsumerRecord {
    private Object record;
    private ConsumerRecordAccessor accessor;
    
    /**
     * Must run before any getter, because until then every getter except consumerRecord
     * dereferences a null accessor and throws NullPointerException.
     */
    public void bind(Object record, ConsumerRecordAccessor accessor) {
        this.record = record;
        this.accessor = accessor;
    }

    @Override
    public String topic() {
        return accessor.getTopic(record);
    }
    
    @Override
    public int partition() {
        return accessor.getPartition(record);
    }
    
    @Override
    public int offset() {
        return accessor.getOffset(record);
    }

    @Override
    public byte[] lastHeaderValue(String key) {
        return accessor.getLastHeaderValue(record, key);
    }

    @Override
    public Object key() {
        return accessor.getKey(record);
    }
    
    @Override
    public Object value() {
        return accessor.getValue(record);
    }

    @Override
    public int serializedKeySize() {
        return accessor.getSerializedKeySize(record);
    }

    @Override
    public int serializedValueSize() {
        return accessor.getSerializedValueSize(record);
    }

    @Override
    public Object consumerRecord() {
        return record;
    }
}
