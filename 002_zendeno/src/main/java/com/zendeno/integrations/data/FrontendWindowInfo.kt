/*
 * Window description serialized as windowInfo, with a nullable sessionId, a title and four status
 * flags.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default decoder settings each field must be present.
 */
@Serializable
@SerialName("windowInfo")
data class FrontendWindowInfo(
    val sessionId: String?,
    val title: String,
    val attached: Boolean,
    val snapshot: Boolean,
    val hasHeapDump: Boolean,
    val temporarySessionConf: Boolean,
)
