/*
 * Bundles the recording depth, the heap index settings and the set of snapshot features. The
 * secondary constructors default the depth to 31 and the features to SnapshotFeature.all().
 */
package com.zendeno.core.config

import com.zendeno.core.analysis.HeapIndexConfig
import java.util.EnumSet

class RecordingOptions(
    val depth: Int,
    heapConfig: HeapIndexConfig?,
    val jfrSections: EnumSet<SnapshotFeature>
) {
    /**
     * A null heap config is replaced with a default HeapIndexConfig, so heap is never null.
     */
    val heap: HeapIndexConfig = heapConfig ?: HeapIndexConfig()

    constructor(depth: Int, heapConfig: HeapIndexConfig?) : this(depth, heapConfig, SnapshotFeature.all())

    constructor(heapConfig: HeapIndexConfig?) : this(31, heapConfig, SnapshotFeature.all())

    constructor(heapConfig: HeapIndexConfig?, jfrSections: EnumSet<SnapshotFeature>) : this(31, heapConfig, jfrSections)

    constructor() : this(31, null, SnapshotFeature.all())
}
