/*
 * Registers display labels for probe configuration enums with EnumLabels, each provider mapping an
 * enum constant to a localized frontend message. The class keeps no state of its own, and its
 * private constructor prevents instances. Several SCRIPT constants in different enums use the
 * "hotspot.type.script" key, so they show the same text.
 */
package com.zendeno.frontend;

import com.zendeno.agent.probe.config.httpclient.HttpClientTiming;
import com.zendeno.agent.probe.config.httpclient.HttpClientTrackingType;
import com.zendeno.agent.probe.config.rmi.RmiSplitType;
import com.zendeno.agent.probe.config.servlet.UrlSplitType;

public class ProbeLabelRegistry {
    public static void registerLabelProviders() {
        // These switch expressions have no default branch, so a constant added to any of these
        // enums stops compilation until it gets a label here.
        com.zendeno.agent.EnumLabels.register(UrlSplitType.class, splitType ->
        switch (splitType) {
            case SCRIPT_SERVLET -> FrontendMessages.getMessage("url.split.type.script.servlet.radio");
            case SCRIPT_GENERIC -> FrontendMessages.getMessage("url.split.type.script.generic.radio");
            case PATH -> FrontendMessages.getMessage("url.split.type.path.radio");
        });
        com.zendeno.agent.EnumLabels.register(RmiSplitType.class, rmiSplitType ->
                switch (rmiSplitType) {
                    case IP -> FrontendMessages.getMessage("rmi.split.type.ip.radio");
                    case IP_AND_PORT -> FrontendMessages.getMessage("rmi.split.type.ip.and.port.radio");
                });
        com.zendeno.agent.EnumLabels.register(com.zendeno.agent.probe.config.httpclient.HttpClientHotspotType.class, hotspotType ->
        switch (hotspotType) {
            case SCRIPT -> FrontendMessages.getMessage("hotspot.type.script");
            case WITHOUT_QUERY -> FrontendMessages.getMessage("http.client.hotspot.type.without.query");
        });
        // From here on the switch picks only the key, and the lookup follows it; the label is the
        // same as with the inline form above.
        com.zendeno.agent.EnumLabels.register(HttpClientTiming.class, timingType -> {
            String key = switch (timingType) {
                case INITIAL_RESPONSE -> "http.client.timing.initial.response";
                case BODY_CONSUMED  -> "http.client.timing.body.consumed";
            };
            return FrontendMessages.getMessage(key);
        });
        com.zendeno.agent.EnumLabels.register(HttpClientTrackingType.class, trackingType -> {
            String key = switch (trackingType) {
                case ALL -> "http.client.tracking.type.all";
                // SCRIPT uses the same key as the hotspot type's SCRIPT above, as do the two Kafka
                // SCRIPT constants below.
                case SCRIPT -> "hotspot.type.script";
            };
            return FrontendMessages.getMessage(key);
        });
        com.zendeno.agent.EnumLabels.register(com.zendeno.agent.probe.config.kafka.KafkaHotspotNameType.class, kafkaType -> {
            String key = switch (kafkaType) {
                case TOPIC -> "kafka.hotspot.name.type.topic";
                case SCRIPT -> "hotspot.type.script";
            };
            return FrontendMessages.getMessage(key);
        });
        com.zendeno.agent.EnumLabels.register(com.zendeno.agent.probe.kafka.NameSource.class, nameSource -> {
            String key = switch (nameSource) {
                case HOTSPOT -> "kafka.event.name.type.hotspot";
                case SCRIPT -> "hotspot.type.script";
            };
            return FrontendMessages.getMessage(key);
        });
        com.zendeno.agent.EnumLabels.register(com.zendeno.agent.probe.config.kafka.KafkaSplitType.class, splitType -> {
            String key = switch (splitType) {
                case PROBE_RECORDING -> "kafka.split.type.probe.recording";
                case ALWAYS  -> "kafka.split.type.always";
            };
            return FrontendMessages.getMessage(key);
        });
    }

    private ProbeLabelRegistry() {
    }
}
