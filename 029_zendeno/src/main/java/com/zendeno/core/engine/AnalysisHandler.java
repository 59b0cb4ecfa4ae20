package com.zendeno.core.engine;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.VersionedInt;
import com.zendeno.core.data.ProfilingData;

import java.io.File;
import java.io.IOException;

/**
 * The side of a heap dump analysis that answers the heap walker's requests. A request is first
 * prepared: true means the analysis answers it itself with handleRequest, false that it is passed
 * on, its object ids resolved; the result of a passed-on request comes back through
 * postProcessResult.
 */
public interface AnalysisHandler {

    boolean prepareRequest(CommandType type, ProfileSerializable request);

    ProfilingData handleRequest(CommandType type, ProfileSerializable request) throws IOException;

    ProfilingData postProcessResult(ProfilingData result) throws IOException;

    File getDumpFile();

    StorageState getStorageState();

    int getIdSize();

    int getFormatVersion();

    VersionedInt getDataItemCache();

    void dispose() throws IOException;
}
