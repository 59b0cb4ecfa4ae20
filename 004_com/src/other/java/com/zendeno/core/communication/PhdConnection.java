package com.zendeno.core.communication;

import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.comm.event.CommandPayload;
import com.zendeno.core.deobfuscation.MappingSource;
import com.zendeno.core.progress.ProgressMonitor;

import java.io.File;

/** A snapshot session for PHD files. */
public class PhdConnection extends BaseSnapshotSession {

    public PhdConnection(CommandPayload commandPayloadExtra, boolean compatibleCheck, File dataFile, RecordingOptions callback, ProgressMonitor dataSource, File mappingFile, String productType, boolean extractData, MappingSource deobfuscating, File compressedCacheFile) {
        super(commandPayloadExtra, compatibleCheck, dataFile, callback, dataSource, mappingFile, productType, extractData, deobfuscating, compressedCacheFile);
    }

    /**
     * Because this is not ZENDENO, isCompatible returns true without the snapshot validity
     * check, so isProfilingEnabled is true here.
     */
    @Override
    public SnapshotFormat getProductType() {
        return SnapshotFormat.PHD;
    }
}
