/*
 * Describes one telemetry series, read from the stream as a type id, a name and a long maximum
 * value. Writing is not supported.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.TelemetryType;

import java.io.IOException;

/**
 * one telemetry info.
 */
public class TelemetryInfo implements Message {

    private TelemetryType probeInfo;
    private String name;
    /**
     * Zero, like the other fields' defaults, until read runs.
     */
    private long maxValue;

    public TelemetryType getProbeInfo() {
        return probeInfo;
    }


    public String getName() {
        return name;
    }


    public long getMaxValue() {
        return maxValue;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        // The three fields are read in this fixed order. The int id is resolved through
        // TelemetryType.findById.
        probeInfo = TelemetryType.findById(reader.readInt());
        name = reader.readUTF();
        maxValue = reader.readLong();
    }


    @Override
    public void write(DataWriter writer, int serialVersionId) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString() {
        return "AdditionalTelemetryInfo: " + probeInfo + ": " + name + ": maxvalue: " + maxValue;
    }


}
