/*
 * Fluent definition of a probe's metadata: create returns a MetaDataImpl, and every other method
 * returns ProbeMetaData. A probe can therefore set its flags, names, telemetries, additional data,
 * custom type names and colors in one chained expression that starts with create.
 */
package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;

public abstract class ProbeMetaData {

    public static ProbeMetaData create(String name) {
         return new MetaDataImpl(name);
    }

    public abstract ProbeMetaData description(String description);
    public abstract ProbeMetaData payload(boolean payload);
    public abstract ProbeMetaData events(boolean events);
    public abstract ProbeMetaData telemetry(boolean telemetry);
    public abstract ProbeMetaData controlObjectView(boolean controlObjectView);
    public abstract ProbeMetaData recordOnStartup(boolean recordOnStartup);
    public abstract ProbeMetaData annotatePayloads(boolean annotate);
    public abstract ProbeMetaData payloadName(String payloadName);
    public abstract ProbeMetaData startTelemetryGroup(String primaryTelemetryName);
    public abstract ProbeMetaData addOpenControlObjectTelemetry(String name);
    /**
     * The unit is always one of the Unit constants, since Unit's private constructor allows no
     * other instances.
     */
    public abstract ProbeMetaData addCustomTelemetry(String name, Unit unit, float min);
    public abstract ProbeMetaData addAdditionalData(String name, DataType type);
    public abstract ProbeMetaData addAdditionalControlObjectData(String name, DataType type, boolean primary);
    public abstract ProbeMetaData customTypeNames(String[] customTypeNames);
    public abstract ProbeMetaData customColors(int[] customColors);
    public abstract ProbeMetaData openTypeName(String openTypeName);
    public abstract ProbeMetaData closeTypeName(String closeTypeName);
}
