/*
 * Bundles flags, session config and features; the secondary constructors fill in 0x1F flags and
 * default features.
 */
package com.zendeno.core.settings

import com.zendeno.core.session.SessionConfig
import java.util.EnumSet

class ProbeConfig(
    val flags: Int,
    config: SessionConfig?,
    val features: Set<Feature>
) {
    /**
     * A null config becomes a new SessionConfig, so this property is never null.
     */
    val config: SessionConfig = config ?: SessionConfig()

    constructor(flags: Int, config: SessionConfig?) : this(flags, config, Feature.defaultFeatures())

    constructor(config: SessionConfig?) : this(0x1F, config, Feature.defaultFeatures())

    constructor(config: SessionConfig?, features: EnumSet<Feature>) : this(0x1F, config, features)

    constructor() : this(0x1F, null, Feature.defaultFeatures())
}
