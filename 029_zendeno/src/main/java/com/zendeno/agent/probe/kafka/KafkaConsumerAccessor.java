/*
 * Gives probe code access to Kafka client objects passed as plain Object: single consumer records,
 * their headers and metadata, and whole poll results. Probe code therefore calls these methods
 * instead of Kafka classes directly. KafkaProbe and ConsumerRecordWrapper use the raw record
 * getters, and KafkaProbe uses getCount and isEmpty on batches.
 */
package com.zendeno.agent.probe.kafka;

public interface KafkaConsumerAccessor {
    /**
     * A slash-separated JVM internal class name, not a dotted Java name.
     */
    String callbackClassName = "com/zendeno/agent/callee/KafkaCallback";

    String describe(Object consumerRecord);
    byte[] getHeaderValue(Object consumerRecord, String key);
    Object getHeaders(Object consumerRecord);
    Object getRecordMetadata(Object consumerRecord);
    int getLeaderEpoch(Object consumerRecord);
    int getHeaderCount(Object headers);
    int getRecordCount(Object consumerRecords);
    boolean isEmpty(Object consumerRecords);
    int getCount(Object consumerRecords);
    Object invokeCallback(Object callback, Object exception, Object metadata);

    // methods for raw access to the consumer record
    String topic(Object consumerRecord);
    int partition(Object consumerRecord);
    int offset(Object consumerRecord);
    byte[] lastHeaderValue(Object consumerRecord, String headerKey);
    Object key(Object consumerRecord);
    Object value(Object consumerRecord);
    int serializedKeySize(Object consumerRecord);
    int serializedValueSize(Object consumerRecord);
}
