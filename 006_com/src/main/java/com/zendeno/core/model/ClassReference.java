/*
 * Entity record with no fields or behavior of its own, used for class loader references.
 */
package com.zendeno.core.model;

public class ClassReference extends EntityRecord {
    public ClassReference() {
    }

    public ClassReference(Long id) {
        super(id);
    }
}
