/*
 * A ValueCallback that can also compare two reference descriptors.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.model.ReferenceDescriptor;

public interface PairVisitor extends ValueCallback {
    boolean compare(ReferenceDescriptor first, ReferenceDescriptor second);
}
