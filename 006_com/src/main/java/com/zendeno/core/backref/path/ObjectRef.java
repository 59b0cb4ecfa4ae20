package com.zendeno.core.backref.path;

import com.zendeno.core.data.ClassData;

/**
 * Pairs an object id with its class data.
 */
class ObjectRef {
    long objectId;
    ClassData classData;

    ObjectRef(long objectId, ClassData classData) {
        this.objectId = objectId;
        this.classData = classData;
    }
}
