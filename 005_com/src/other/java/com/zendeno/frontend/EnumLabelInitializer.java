/*
 * Registers localized label functions with EnumLabelRegistry for five enum types: URL split type,
 * RMI split type, HTTP client hotspot type, timing phase and tracking type. Each function maps
 * every constant it handles to a FrontendMessages text. A constant without a case falls out of the
 * switch and triggers an IllegalStateException carrying the constant's name, so a constant added
 * to one of these enums needs a matching case here.
 */
package com.zendeno.frontend;

import com.zendeno.agent.EnumLabelRegistry;
import com.zendeno.agent.probe.hbase.httpclient.HttpHotspotType;
import com.zendeno.agent.probe.hbase.httpclient.HttpTimingPhase;
import com.zendeno.agent.probe.hbase.httpclient.HttpTrackingType;
import com.zendeno.agent.probe.hbase.rmi.RmiSplitType;
import com.zendeno.agent.probe.hbase.url.UrlSplitType;

public class EnumLabelInitializer {
    public static void registerEnumLabels() {
        EnumLabelRegistry.register(UrlSplitType.class, urlSplitType -> {
            switch (urlSplitType) {
                case PATH:
                    return FrontendMessages.getMessage("url.split.type.path");
                case SCRIPT_GENERIC:
                    return FrontendMessages.getMessage("url.split.type.script.generic");
                case SCRIPT_SERVLET:
                    return FrontendMessages.getMessage("url.split.type.script.servlet");
            }
            // This is reached only for a URL split type with no case above. The exception message
            // is the constant's name, which identifies the unmapped constant.
            throw new IllegalStateException(urlSplitType.name());
        });

        EnumLabelRegistry.register(RmiSplitType.class, rmiSplitType -> {
            switch (rmiSplitType) {
                case IP:
                    return FrontendMessages.getMessage("rmi.split.type.ip");
                case IP_AND_PORT:
                    return FrontendMessages.getMessage("rmi.split.type.ip.and.port");
            }
            throw new IllegalStateException(rmiSplitType.name());
        });

        EnumLabelRegistry.register(HttpHotspotType.class, httpHotspotType -> {
            switch (httpHotspotType) {
                case WITHOUT_QUERY:
                    return FrontendMessages.getMessage("http.client.hotspot.type.without.query");
                // HttpHotspotType and HttpTrackingType both have a SCRIPT constant, but each maps
                // to its own message key.
                case SCRIPT:
                    return FrontendMessages.getMessage("http.client.hotspot.type.script");
            }
            throw new IllegalStateException(httpHotspotType.name());
        });

        EnumLabelRegistry.register(HttpTimingPhase.class, httpTimingPhase -> {
            switch (httpTimingPhase) {
                case INITIAL_RESPONSE:
                    return FrontendMessages.getMessage("http.client.timing.initial.response");
                case BODY_CONSUMED:
                    return FrontendMessages.getMessage("http.client.timing.body.consumed");
            }
            throw new IllegalStateException(httpTimingPhase.name());
        });

        EnumLabelRegistry.register(HttpTrackingType.class, httpTrackingType -> {
            switch (httpTrackingType) {
                case ALL:
                    return FrontendMessages.getMessage("http.client.tracking.type.all");
                case SCRIPT:
                    return FrontendMessages.getMessage("http.client.tracking.type.script");
            }
            throw new IllegalStateException(httpTrackingType.name());
        });
    }

    /**
     * The private constructor means the class is used only through its static registerEnumLabels
     * method.
     */
    private EnumLabelInitializer() {
    }
}
