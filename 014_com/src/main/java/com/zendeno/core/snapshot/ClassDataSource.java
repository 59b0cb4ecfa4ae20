/*
 * Gives read access to the loaded class data: lookups by id, by name and by loader, plus two
 * package trees, one for classes and one for arrays.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.comm.data.tree.ProfilingTreeNode;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.util.collections.lookup.ClassLookup;

public interface ClassDataSource {
    ClassLookup<HeapClassData> getClasses();

    ProfilingTreeNode getClassTree();

    ProfilingTreeNode getArrayTree();

    ClassLookup<HeapClassData> getClassesByName();

    ClassLookup<HeapClassData> getClassesByLoader();
}
