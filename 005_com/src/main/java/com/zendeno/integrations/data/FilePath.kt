/*
 * Serializable wrapper holding a single path string, open for subclassing.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.Serializable

@Serializable
open class FilePath(val path: String)
