/*
 * Visitor that calls normalizeTimes with the level given at construction on each visited node that
 * is a CallNode; other node types are left unchanged.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.util.DefaultVisitor;

class LevelVisitor extends DefaultVisitor {
    final int level;
    final SizedTreeResponse owner;

    LevelVisitor(SizedTreeResponse owner, int level) {
        this.owner = owner;
        this.level = level;
    }

    public boolean applyLevel(CallNodeData2 data) {
        if (data instanceof CallNode) {
            ((CallNode) data).normalizeTimes(level);
        }
        // Returns true for every node, including those it leaves unchanged.
        return true;
    }

    @Override
    public boolean preVisit(Object target) {
        // Each visited object must be a CallNodeData2, or the cast throws ClassCastException.
        return applyLevel((CallNodeData2) target);
    }
}
