/*
 * Receives each object reached by HeapAnalyzer.walkMarked.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;

interface ReferenceConsumer {
    void accept(ObjectRecord hor);
}
