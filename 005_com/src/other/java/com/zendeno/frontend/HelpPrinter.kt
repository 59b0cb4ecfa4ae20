/*
 * Prints command-line help to standard output as one section per distinct option list, and shows
 * commands that share an equal list under one aliased heading. printHelp picks a grouper from a
 * system property and builds the sections with it. Each section then prints itself using that same
 * grouper. The compact grouper also rewrites a section as a difference against a similar earlier
 * section, and its accepts check passes each option key only once.
 */
package com.zendeno.frontend

import com.welneria.framework.listener.TextUtil
import com.zendeno.cli.CliOption
import java.io.PrintStream
import java.util.LinkedList
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Utility for printing the command line help, grouping commands that share the same options.
 */
object HelpPrinter {

    /**
     * Prints a list of options for all supported command names.
     *
     * @param optionsByCommandName all CLI options, keyed by the name of the command they apply to
     */
    @JvmStatic
    fun printHelp(optionsByCommandName: Map<String, List<CliOption>>) {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case;
        // otherwise plain grouping is used.
        val grouper =
            if (java.lang.Boolean.getBoolean("zendeno.showCompactHelp")) {
                DedupingGrouper()
            } else {
                DefaultGrouper()
            }

        // One grouper instance serves every section, so the compact grouper's record of seen keys
        // builds up in print order.
        for (section in grouper.group(optionsByCommandName)) {
            section.printTo(System.out, grouper)
        }
    }

    abstract class Grouper {
        open fun group(map: Map<String, List<CliOption>>): List<Section> {
            val result = mutableListOf<Section>()

            val remaining = LinkedList(map.toList())
            while (remaining.isNotEmpty()) {
                val (name, options) = remaining.removeFirst()

                val aliases = mutableListOf<String>()
                val additionalSections = mutableListOf<Section>()

                // Every later command whose option list equals this one is removed here and
                // becomes an alias, so each distinct list yields exactly one section, e.g.
                // commands x and y with equal lists give one section titled "x, y".
                remaining.removeIf {
                    val (sName, sOptions) = it
                    if (options == sOptions) {
                        aliases += sName
                        true
                    } else {
                        false
                    }
                }

                result += if (aliases.isEmpty()) PlainSection(name, options)
                else AliasSection(name, aliases, options)

                result.addAll(additionalSections)
            }

            return result
        }

        open fun accepts(option: CliOption): Boolean = true
    }
    class AliasSection(name: String, private val aliases: List<String>, options: List<CliOption>) : Section(name, options) {
        override fun title() = (listOf(super.title()) + aliases).joinToString(", ")
    }
    class PlainSection(name: String, options: List<CliOption>) : Section(name, options)
    abstract class Section(val name: String, val optionHelps: List<CliOption>) {
        protected open fun title() = name
        protected open fun hasOptions() = optionHelps.isNotEmpty()
        protected open fun printOptions(grouper: Grouper) {
            AbstractExportCommand.printOptions(optionHelps) { g -> grouper.accepts(g) }
        }
        protected open fun printOptionsHeader(stream: PrintStream) = stream.println("  ${Messages2.getString("options.console")}")

        open fun printTo(stream: PrintStream, grouper: Grouper) {
            stream.print("* ");
            stream.println(TextUtil.wrap(title(), 76, "  ", false))
            if (hasOptions()) {
                printOptionsHeader(stream)
                printOptions(grouper)
                stream.println()
            }
        }
    }

    class DefaultGrouper: Grouper()
    class DedupingGrouper: Grouper() {
        override fun group(map: Map<String, List<CliOption>>): List<Section> {
            // Each section is compared with every section before it, and the candidate difference
            // with the fewest listed options replaces it; a section with no candidate stays as it
            // is.
            val sections = super.group(map)

            // For each section, the smallest description relative to one of the sections before it
            val changedSections = sections.associateWith { s1 ->
                val prevSections = sections.takeWhile { it != s1 }.mapNotNull { s2 -> mergeSections(s2, s1)  }
                prevSections.minByOrNull { it.optionCount() }
            }

            return sections.map { s1 ->
              changedSections[s1] ?: s1
            }
        }

        private val seen = mutableSetOf<String>()
        /**
         * Set.add returns false for a key already recorded, so only the first section asking about
         * a key gets true.
         */
        override fun accepts(option: CliOption): Boolean = seen.add(option.key)

        private fun mergeSections(s1: Section, s2: Section): ModifiedSection? {
            val options1 = s1.optionHelps.toMutableList()
            val options2 = s2.optionHelps.toMutableList()
            // Arguments go later-first: the result holds the later section's versions of options
            // that share a name with an earlier option but are unequal to it, and those earlier
            // options are removed from options1.
            val changedOptions = pairByName(options2, options1)
            // With earlier [a, b, c] and later [a, b2, c, d], where b2 is named like b: changed is
            // [b2], options1 becomes [a, c], and all checks pass, so d is added and b2 is changed.
            if (options1.size > 1 &&
                changedOptions.size < options1.size &&
                abs(options2.size - options1.size) <= 3 &&
                options2.containsAll(options1)) {
                // Added options are the later ones not among the remaining earlier ones, excluding
                // names already reported as changed.
                val addedOptions = options2.minus(options1.toSet()).filter { it2 -> changedOptions.none { it1 -> it1.name == it2.name }}
                return ModifiedSection(s2.name, addedOptions, s1.name, changedOptions)
            }
            return null
        }

        private fun pairByName(options: List<CliOption>, target: MutableList<CliOption>): List<CliOption> =
            target
                .mapNotNull { o1 -> (options.firstOrNull { o2 -> o1.name == o2.name && o2 != o1 }?.let { o1 to it }) }
                .toMap()
                .also { target.removeAll(it.keys) }
                .values.toList()
    }

    class ModifiedSection(name: String, addedOptions: List<CliOption>, private val refName: String, private val changedOptions: List<CliOption>) : Section(name, addedOptions) {
        override fun printOptionsHeader(stream: PrintStream) {
            stream.print("  ")
            // The header wording depends on whether the section lists only changed options, only
            // added ones, or both.
            val message = when {
                optionHelps.isEmpty() -> Messages2.getString("help.with.changed.options", refName)
                changedOptions.isEmpty() -> Messages2.getString("help.additional.options", refName)
                else -> Messages2.getString("help.additional.or.changed.options", refName)
            }
            stream.println(message)
        }

        /**
         * A section with nothing added still prints when some options changed.
         */
        override fun hasOptions() = super.hasOptions() || changedOptions.isNotEmpty()
        override fun printOptions(grouper: Grouper) {
            AbstractExportCommand.printOptions(changedOptions) { g -> grouper.accepts(g) }
            super.printOptions(grouper)
        }
        fun optionCount() = optionHelps.size + changedOptions.size
    }
}
