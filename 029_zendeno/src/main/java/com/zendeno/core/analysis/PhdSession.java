/*
 * Analysis session for PHD-format snapshots. It forwards every constructor argument unchanged to
 * AbstractAnalysis, and its only override reports SnapshotFormat.PHD as the product kind. All
 * loading, mapping and output behaviour therefore comes from the superclass.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.SessionWriter;

import java.io.File;

public class PhdSession extends AbstractAnalysis {

    public PhdSession(EventSink eventHandler, boolean isNew, File snapshotFile, Session session,
            SessionWriter sessionWriter, File mappingFile, String label, boolean sampling, ObfuscatorType deobfuscationMode,
            File outputFile) {

        super(eventHandler, isNew, snapshotFile, session, sessionWriter, mappingFile,
                label, sampling, deobfuscationMode, outputFile);
    }

    @Override
    public SnapshotFormat getProductKind() {
        return SnapshotFormat.PHD;
    }
}
