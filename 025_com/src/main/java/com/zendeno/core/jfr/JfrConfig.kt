/*
 * Holds which JFR sections to read, a section mask and profiling settings, with null settings
 * replaced by a fresh default instance; the secondary constructors default the mask to 31 and the
 * sections to every JfrSection.
 */
package com.zendeno.core.jfr

import com.zendeno.core.comm.message.ProfilingSettings as ProfilerConfig
import java.util.EnumSet

class JfrConfig(val sectionMask: Int, settings: ProfilerConfig?, val jfrSections: EnumSet<JfrSection>) {
    val settings: ProfilerConfig = settings ?: ProfilerConfig()

    constructor(sectionMask: Int, settings: ProfilerConfig?) : this(sectionMask, settings, JfrSection.all()) {}
    constructor(settings: ProfilerConfig?) : this(31, settings, JfrSection.all()) {}
    constructor(settings: ProfilerConfig?, jfrSections: EnumSet<JfrSection>) : this(31, settings, jfrSections) {}
    constructor() : this(31, null, JfrSection.all()) {}
}
