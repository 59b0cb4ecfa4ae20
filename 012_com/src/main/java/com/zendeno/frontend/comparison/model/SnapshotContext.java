package com.zendeno.frontend.comparison.model;

import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.comm.messages.SessionInfo;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;

import java.util.Map;

//----------------------------------------------------------------------------------------------------------------------

/**
 * This class can be used as a data structure in a calltree to access
 * the information in a calltree node.
 */
public class SnapshotContext implements DataMessage {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** {@link #getSnapshot} */
    private ContextHolder snapshot;

    /** {@link #getDataSource} */
    private SessionInfo dataSource;

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code SnapshotContext} for the given data.
     * @param context    {@link #getSnapshot}
     * @param dataSource {@link #getDataSource}
     */
    public SnapshotContext(ContextHolder context, SessionInfo dataSource) {
        this.snapshot = context;
        this.dataSource = dataSource;
    }

    //#################################################################################################################
    // Getters/Setters
    //#################################################################################################################

    /**
     * Returns the snapshot for this context.
     */
    public ContextHolder
    getSnapshot() {
        return snapshot;
    }

    /**
     * Returns the data source of the context.
     */
    public SessionInfo
    getDataSource() {
        return dataSource;
    }

    /**
     * {@inheritDoc}
     */
    public Map<Long,ClassInfo>
    getClassInfos() {
        // Class data comes from the snapshot holder, while methods come from the data source.
        return snapshot.getClassInfos();
    }

    /**
     * {@inheritDoc}
     */
    public Map<Long,ClassInfo>
    getLoadedClasses() {
        return snapshot.getLoadedClasses();
    }

    /**
     * {@inheritDoc}
     */
    public Map<Long,ClassInfo>
    getUnloadedClasses() {
        return snapshot.getUnloadedClasses();
    }

    /**
     * {@inheritDoc}
     */
    public PathNode
    getPathRoot() {
        return snapshot.getPathRoot();
    }

    /**
     * {@inheritDoc}
     */
    public Map<Long,MethodRef>
    getMethods() {
        return dataSource.getMethods();
    }
}
