package com.zendeno.core.jfr2

import com.zendeno.core.mapping.RecordingWriter as ProbeConfig
import com.zendeno.core.model.MethodDescriptor2 as CallNode
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.snapshot.LockGroupData as SessionContext
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that runs thread-dump collection with the probe config, session context
 * and both maps.
 */
internal class NAClosure1x5(private val agent: JfrSnapshotLoader,
                            private val config: ProbeConfig,
                            private val sessionContext: SessionContext,
                            private val callNodes: HashMap<Pair<Long, String>, CallNode>,
                            private val classInfos: HashMap<String, ClassInfo>) : suspend (CoroutineScope) -> Unit {
    /**
     * Nothing is returned, so any result must come back through the callNodes and classInfos maps
     * handed to collectThreadDumps.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        agent.collectThreadDumps(config, sessionContext, callNodes, classInfos)
    }
}
