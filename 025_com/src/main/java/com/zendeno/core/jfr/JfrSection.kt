/*
 * Lists the JFR event sections, each with a display label, a probe flag and a frontend flag;
 * toString returns the label. The companion builds EnumSets: empty, full, a single section, or a
 * copy of a set with more sections added, leaving the input set unchanged.
 */
package com.zendeno.core.jfr

import java.util.EnumSet

enum class JfrSection(val verbose: String, val probe: Boolean = false, val requiredForFrontend: Boolean = false) {
    CPU(verbose = "CPU events", requiredForFrontend = true), ALLOCATION(
        verbose = "Allocation events",
        requiredForFrontend = true
    ),
    TELEMETRY(verbose = "Telemetry events", requiredForFrontend = true), MONITORS(
        verbose = "Monitor events"
    ),
    CLASS_PROBE(verbose = "Class load and unload events", probe = true), EXCEPTIONS_PROBE(
        verbose = "Exceptions",
        probe = true
    ),
    SOCKET_PROBE(verbose = "Socket events", probe = true), FILE_PROBE(
        verbose = "File events",
        probe = true
    );

    fun toSet(): EnumSet<JfrSection> {
        return EnumSet.of(this)
    }

    override fun toString(): String {
        return verbose
    }

    companion object {
        @JvmStatic
        fun none(): EnumSet<JfrSection> {
            return EnumSet.noneOf(JfrSection::class.java)
        }

        @JvmStatic
        fun all(): EnumSet<JfrSection> {
            return EnumSet.allOf(JfrSection::class.java)
        }

        @JvmStatic
        fun plus(set: EnumSet<JfrSection>, vararg additional: JfrSection): EnumSet<JfrSection> {
            return plus(set, additional.asList())
        }

        @JvmStatic
        fun plus(set: EnumSet<JfrSection>, additional: Collection<JfrSection>): EnumSet<JfrSection> {
            // Copies first so the caller's set is not modified; sections already present are
            // simply kept once.
            val out = EnumSet.copyOf(set)
            out.addAll(additional)
            return out
        }

        @JvmField
        val requiredSections: EnumSet<JfrSection> =
            EnumSet.copyOf(JfrSection.values().filterNot { it.requiredForFrontend })
        /**
         * Holds the four sections marked probe; EnumSet.copyOf on a list throws when the list is
         * empty, which this filter never yields.
         */
        @JvmField
        val probeSections: EnumSet<JfrSection> = EnumSet.copyOf(JfrSection.values().filter { it.probe })
    }
}
