/*
 * Read access to an object graph: the index of class entries, the class and array trees, and the
 * same entries keyed by object id and by address.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.response.tree.ObjectTreeNode;
import com.zendeno.core.data.ClassEntry;
import com.zendeno.core.util.collection.index.Index;

import java.util.Map;

public interface ObjectGraphView {
	Index<ClassEntry> getObjectIndex();

	ObjectTreeNode getClassTree();

	ObjectTreeNode getArrayTree();

	Map<Long, ClassEntry> getObjectsById();

	Map<Long, ClassEntry> getObjectsByAddress();

}
