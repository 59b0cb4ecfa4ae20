package com.zendeno.core.comm;

import com.zendeno.core.comm.data.TelemetryArrayResponse.AdditionalTelemetryInfo;

import java.util.List;

/**
 * The state kept for a snapshot across the telemetry responses read for it: the additional
 * telemetry infos are stored here rather than in each response.
 */
public interface SnapshotState {

    List<AdditionalTelemetryInfo> getAdditionalInfos();

    void setAdditionalInfos(List<AdditionalTelemetryInfo> infos);
}
