/*
 * Exposes a received record's topic, partition, offset, key, value, last header bytes, serialized
 * sizes and underlying record object.
 */
package com.zendeno.api.agent;

public interface KafkaConsumerRecord {
    String topic();

    int partition();

    int offset();

    Object key();

    Object value();

    byte[] lastHeaderValue(String header);

    int serializedKeySize();

    int serializedValueSize();

    Object consumerRecord();
}
