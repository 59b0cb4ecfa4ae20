/*
 * Configures the Kafka probe, naming KafkaProducerRecord as its record class.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaProducerRecord;

public class KafkaRecordProbe extends KafkaConfigBase {
    @Override
    protected Class<?> getRecordClass() {
        return KafkaProducerRecord.class;
    }
}
