package com.zendeno.frontend.comparison.model;

import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.SessionInfo;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.app.classpath.SessionConfig;

//----------------------------------------------------------------------------------------------------------------------

/**
 * This data structure saves the context of a snapshot or {@link SessionInfo}
 * that is required to interpret the information in a calltree of these data structures.
 */
public class ComparisonContext extends SnapshotContext {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The call tree of this context. */
    private CallTreeNode tree;

    /** The scope of this context. */
    private SessionConfig scope;

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code ComparisonContext} for the given data.
     *
     * @param tree       {@link #tree}
     * @param context    {@link #getSnapshot}
     * @param dataSource {@link #getDataSource}
     * @param scope      {@link #scope}
     */
    public
    ComparisonContext(CallTreeNode tree, ContextHolder context, SessionInfo dataSource, SessionConfig scope) {
        super(context, dataSource);

        this.tree  = tree;
        this.scope = scope;
    }

    //#################################################################################################################
    // Getters/Setters
    //#################################################################################################################

    /**
     * Returns the calltree for this context.
     *
     * @return {@link #tree}
     */
    public CallTreeNode
    getTree() {
        return tree;
    }

    public MethodRef
    getNodeData(CallTreeNode.NodeData node) {
        // The method is looked up by node id in the data source; an unknown id gives null.
        return (MethodRef)getDataSource().getMethods().get(node.getId());
    }

    /**
     * Returns the scope of this context.
     *
     * @return {@link #scope}
     */
    public SessionConfig
    getScope() {
        return scope;
    }
}
