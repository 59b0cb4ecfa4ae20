package com.zendeno.agent.jfr

/**
 * Names of the JFR events whose values are kept as GC configuration and flags, and the key scheme
 * of those values.
 */
object EventNames {
    /**
     * The configuration events; each field is kept under "eventType/fieldId", the key the GC
     * configuration view looks values up by.
     */
    val EVENT_NAMES_TO_HANDLE = setOf(
        "jdk.GCConfiguration",
        "jdk.GCHeapConfiguration",
        "jdk.YoungGenerationConfiguration",
        "jdk.GCSurvivorConfiguration",
        "jdk.GCTLABConfiguration"
    )

    /** The VM flag events, one per flag type. */
    val FLAG_EVENTS = setOf(
        "jdk.IntFlag",
        "jdk.UnsignedIntFlag",
        "jdk.LongFlag",
        "jdk.UnsignedLongFlag",
        "jdk.DoubleFlag",
        "jdk.BooleanFlag",
        "jdk.StringFlag"
    )

    private const val AFTER_GC_LABEL = "After GC"

    fun prefixOf(eventName: String): String = "$eventName/"

    /** The "when" field of heap and metaspace summaries is "Before GC" or "After GC". */
    fun isAfterGc(whenValue: String?): Boolean = whenValue == AFTER_GC_LABEL
}
