/*
 * Supplies localized display labels for five agent enum types and installs them into EnumNames.
 * registerEnumLabels hands EnumNames one method reference per type, so no label is resolved until
 * a name is asked for. Each overload maps a constant to a message key and reads it through
 * FrontendMessages. A constant without its own case fails fast with IllegalStateException carrying
 * the constant's name, so a new constant needs both a case here and a key in the bundle.
 */
package com.zendeno.frontend;

import com.zendeno.agent.EnumNames;
import com.zendeno.agent.probe.apache5.SplitType;
import com.zendeno.agent.probe.httpclient.UrlMode;
import com.zendeno.agent.probe.httpclient.ResponseTiming;
import com.zendeno.agent.probe.httpclient.TrackingMode;
import com.zendeno.agent.probe.servlet.SplitResolution;

public class EnumLabels {
    /**
     * Private constructor: the class only holds static helpers.
     */
    private EnumLabels() {
    }

    /**
     * Called from FrontendUi.initializeUi. The compiler picks the getEnumLabel overload whose
     * parameter type matches each registered class.
     */
    public static void registerEnumLabels() {
        EnumNames.register(SplitResolution.class, EnumLabels::getEnumLabel);
        EnumNames.register(SplitType.class, EnumLabels::getEnumLabel);
        EnumNames.register(UrlMode.class, EnumLabels::getEnumLabel);
        EnumNames.register(ResponseTiming.class, EnumLabels::getEnumLabel);
        EnumNames.register(TrackingMode.class, EnumLabels::getEnumLabel);
    }

    static String getEnumLabel(SplitResolution splitResolution) {
        switch (splitResolution) {
        case PATH:
            return FrontendMessages.getMessage("url.split.type.path");
        case SCRIPT_SERVLET:
            return FrontendMessages.getMessage("url.split.type.script.servlet");
        case SCRIPT_GENERIC:
            return FrontendMessages.getMessage("url.split.type.script.generic");
        // The message carries the constant's name, e.g. a new constant X fails as
        // IllegalStateException("X"), which shows which case is missing.
        default:
            throw new IllegalStateException(splitResolution.name());
        }
    }

    static String getEnumLabel(SplitType splitType) {
        switch (splitType) {
        case IP:
            return FrontendMessages.getMessage("rmi.split.type.ip");
        case IP_AND_PORT:
            return FrontendMessages.getMessage("rmi.split.type.ip.and.port");
        default:
            throw new IllegalStateException(splitType.name());
        }
    }

    static String getEnumLabel(UrlMode hotspotType) {
        switch (hotspotType) {
        case WITHOUT_QUERY:
            return FrontendMessages.getMessage("http.client.hotspot.type.without.query");
        case SCRIPT:
            return FrontendMessages.getMessage("http.client.hotspot.type.script");
        default:
            throw new IllegalStateException(hotspotType.name());
        }
    }

    static String getEnumLabel(ResponseTiming trackingType) {
        switch (trackingType) {
        case INITIAL_RESPONSE:
            return FrontendMessages.getMessage("http.client.timing.initial.response");
        case BODY_CONSUMED:
            return FrontendMessages.getMessage("http.client.timing.body.consumed");
        default:
            throw new IllegalStateException(trackingType.name());
        }
    }

    static String getEnumLabel(TrackingMode trackingType) {
        switch (trackingType) {
        case ALL:
            return FrontendMessages.getMessage("http.client.tracking.type.all");
        case SCRIPT:
            return FrontendMessages.getMessage("http.client.tracking.type.script");
        default:
            throw new IllegalStateException(trackingType.name());
        }
    }
}
