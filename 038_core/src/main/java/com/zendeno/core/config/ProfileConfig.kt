/*
 * Holds a profiling configuration of section mask, settings and JFR sections, whose secondary
 * constructors default the mask to 0x1f and sections to JfrSection.all().
 */
package com.zendeno.core.config

import com.zendeno.core.jfr.JfrSection
import com.zendeno.core.comm.message.ProfilingSettings
import java.util.EnumSet

class ProfileConfig(
    val sectionMask: Int,
    settings:ProfilingSettings?,
    val jfrSections:EnumSet<JfrSection>)  {

    constructor(sectionMask: Int, settings:ProfilingSettings?) : this(sectionMask, settings, JfrSection.all())
    constructor(settings:ProfilingSettings?) : this(0x1f, settings, JfrSection.all())
    constructor(settings:ProfilingSettings?,jfrSections:EnumSet<JfrSection>) : this(0x1f, settings,jfrSections)
    constructor() : this(0x1f, null, JfrSection.all())

    /**
     * A null settings argument becomes a new ProfilingSettings(), so this property is never null.
     */
    val settings = settings ?:ProfilingSettings()

}
