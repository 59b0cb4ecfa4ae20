package com.zendeno.core.comm.data;

import com.zendeno.core.comm.reply.tree.PackageNode;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.util.collections.lookup.ClassLookup;

/**
 * The class records of a session by id, and their package trees: one for the classes, one for the
 * array classes.
 */
public interface ProfileDataSource {

    ClassLookup<ClassInfo> getObjectCache();

    PackageNode getClassTree();

    PackageNode getSystemClassTree();
}
