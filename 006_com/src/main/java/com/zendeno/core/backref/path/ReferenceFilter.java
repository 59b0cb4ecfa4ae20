/*
 * The base reference filter: both of its checks answer false for every record.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;

import java.io.IOException;

class ReferenceFilter {
    boolean matchesReference(ObjectRecord record) throws IOException {
        return false;
    }

    boolean matchesChildren(ObjectRecord record) throws IOException {
        return false;
    }
}
