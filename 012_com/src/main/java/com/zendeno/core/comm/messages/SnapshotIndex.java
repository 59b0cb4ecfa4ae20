/*
 * Accessor view of a class index: three Long-keyed maps of class records plus the root of the
 * package tree, implemented by ContextHolder.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.ClassInfo;

import java.util.Map;

public interface SnapshotIndex {

    Map<Long, ClassInfo> getObjectsById();

    PathNode getClassTreeRoot();

    Map<Long, ClassInfo> getObjectsByAddress();

    Map<Long, ClassInfo> getObjectsByTag();
    
}
