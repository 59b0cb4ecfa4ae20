/*
 * Like the consumer record view but with no offset, and with a metadata object beside the
 * underlying record.
 */
package com.zendeno.api.agent;

public interface KafkaProducerRecord {
    String topic();

    int partition();

    byte[] lastHeaderValue(String header);

    Object key();

    Object value();

    int serializedKeySize();

    int serializedValueSize();

    Object producerRecord();

    Object metadata();
}
