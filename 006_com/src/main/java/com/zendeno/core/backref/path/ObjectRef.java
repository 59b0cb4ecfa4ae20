/*
 * Pairs a heap object id with its class data.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.model.HeapClassData;

class ObjectRef {
    long objectId;
    HeapClassData classData;

    ObjectRef(long objectId, HeapClassData classData) {
        this.objectId = objectId;
        this.classData = classData;
    }
}
