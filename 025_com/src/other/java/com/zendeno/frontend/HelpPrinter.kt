package com.zendeno.frontend

import com.welneria.framework.text.TextUtil
import com.zendeno.cli.CliOption
import java.io.PrintStream
import java.util.LinkedList

/**
 * Renders the categorized command-line help output.
 *
 * Options are grouped into sections by help category. Categories with exactly the same
 * option list are merged into one section that carries all of their names.
 *
 * Set system property `zendeno.showCompactHelp=true` to use [DedupSectionBuilder]
 * instead: it prints each option help text only once and replaces sections that largely
 * repeat an earlier section by a reference to that section.
 */
object HelpPrinter {

    /**
     * Renders [targetMapping] — a `category →` options structure — as a categorized help listing.
     *
     * The property `zendeno.showCompactHelp` is sampled once before any section is built,
     * so toggling the property later has no effect on the current invocation.
     */
    @JvmStatic
    fun printHelp(targetMapping: Map<String, List<CliOption>>) {
        // Boolean.getBoolean is true only for the value "true", ignoring case. A missing or other
        // value gives the default builder.
        val dedup = java.lang.Boolean.getBoolean("zendeno.showCompactHelp")
        // DedupSectionBuilder holds state in seenHelps, so a fresh builder is needed per call for
        // every help text to be printable once.
        val builder = if (dedup) DedupSectionBuilder() else DefaultSectionBuilder()
        val sections = builder.buildSections(targetMapping)
        for (section in sections) {
            // The same builder is passed to every section, so the compact mode's acceptOption
            // filter spans the whole output.
            section.print(System.out, builder)
        }
    }

    /** A titled run of options; subclasses customize the title and header line. */
    abstract class HelpSection(
        val name: String,
        val optionHelps: List<CliOption>,
    ) {
        // Prints the "* Title" line followed by the header and each option's help
        // when the section has options
        open fun print(
            out: PrintStream,
            exportHandler: SectionBuilder,
        ) {
            out.print("* ")
            // Long titles wrap at 76 columns with continuation lines indented under the "* "
            // marker.
            out.println(TextUtil.wrap(title(), 76, "  ", false))
            if (hasOptions()) {
                printHeader(out)
                printOptions(exportHandler)
                // The blank separator line only follows sections that printed options, so empty
                // sections occupy just their title line.
                out.println()
            }
        }

        /** Subclasses can customize the section title by overriding this method */
        protected open fun title(): String = name

        /** Subclasses can customize whether a section must show its header by overriding this method */
        protected open fun hasOptions() = optionHelps.isNotEmpty()

        /** Subclasses can customize the header output by overriding this method. */
        protected open fun printHeader(out: PrintStream) {
            out.println("  " + Messages.get("options.console"))
        }

        /** Prints the option help entries that exportHandler.acceptOption accepts. */
        protected open fun printOptions(exportHandler: SectionBuilder) {
            optionHelps.printOptionHelps { optionHelp -> exportHandler.acceptOption(optionHelp) }
        }
    }

    /** A section with no consolidation metadata. */
    class SimpleSection(
        name: String,
        optionsHelps: List<CliOption>,
    ) : HelpSection(name, optionsHelps)

    /**
     * A section built by merging two or more categories that share the exact same option
     * help list. [consolidatedNames] contains the names of the further merged categories;
     * the main name comes first in the title.
     */
    class ConsolidatedSection(
        name: String,
        private val consolidatedNames: List<String>,
        optionsHelps: List<CliOption>,
    ) : HelpSection(name, optionsHelps) {
        /** Overrides to concatenate the names of all consolidated categories */
        override fun title(): String = (listOf(super.title()) + consolidatedNames).joinToString(", ")
    }

    /**
     * A section that refers to the earlier section [refName] and lists only its own additional
     * options and the options whose help differs from the referenced section ([valueChanged]).
     */
    class ReferenceSection(
        name: String,
        optionsHelps: List<CliOption>,
        private val refName: String,
        private val valueChanged: List<CliOption>,
    ) : HelpSection(name, optionsHelps) {
        /** Overrides the default so the section is also printed when only changed options exist. */
        override fun hasOptions() = super.hasOptions() || valueChanged.isNotEmpty()

        override fun printHeader(out: PrintStream) {
            out.print("  ")
            val headerKey =
                when {
                    // With no own options the section is printed only because changed options
                    // exist.
                    optionHelps.isEmpty() -> "help.with.changed.options"
                    valueChanged.isEmpty() -> "help.additional.options"
                    else -> "help.additional.or.changed.options"
                }
            out.println(Messages.format(headerKey, refName))
        }

        /** Overrides to print changed options before the section's own [optionHelps] */
        override fun printOptions(exportHandler: SectionBuilder) {
            // Changed options print before the section's own options. Under DedupSectionBuilder,
            // any whose help text has already appeared are skipped.
            valueChanged.printOptionHelps { optionHelp -> exportHandler.acceptOption(optionHelp) }
            super.printOptions(exportHandler)
        }

        /**
         * Used to rank candidate reference sections: fewer listed options make the more compact
         * choice.
         */
        fun optionCount() = optionHelps.size + valueChanged.size
    }

    /**
     * Builds the section list for a target mapping. [acceptOption] lets subclasses filter options
     * out of the printed output; the default prints every option of every section it receives.
     */
    abstract class SectionBuilder {
        /**
         * Subclasses can control the section structure by overriding this method. By default,
         * each help category is rendered as its own section; all later categories whose option
         * help list is exactly equal to it are folded into one ConsolidatedSection carrying
         * their names.
         */
        open fun buildSections(targetMapping: Map<String, List<CliOption>>): List<HelpSection> {
            val sections = mutableListOf<HelpSection>()
            val remaining = LinkedList(targetMapping.toList())
            while (remaining.isNotEmpty()) {
                // The map's iteration order decides which category becomes the anchor and leads a
                // merged title.
                val (firstName, anchorOptionHelps) = remaining.removeFirst()
                val consolidatedNames = mutableListOf<String>()
                val addedOnlySections = mutableListOf<HelpSection>()
                // Removes and records every remaining category with exactly the same option list
                remaining.removeIf { (name, optionHelps) ->
                    if (anchorOptionHelps == optionHelps) {
                        consolidatedNames.add(name)
                        true
                    } else {
                        false
                    }
                }
                sections.add(
                    if (consolidatedNames.isEmpty()) {
                        SimpleSection(firstName, anchorOptionHelps)
                    } else {
                        ConsolidatedSection(firstName, consolidatedNames, anchorOptionHelps)
                    },
                )
                sections.addAll(addedOnlySections)
            }
            return sections
        }

        @Suppress("SameReturnValue")
        open fun acceptOption(help: CliOption): Boolean = true
    }

    /**
     * The production default: each help category is rendered as its own section, unless
     * its option help list is exactly equal to another category's (see
     * [SectionBuilder.buildSections]).
     */
    class DefaultSectionBuilder : SectionBuilder()

    /**
     * Builds a compact section list. First, an option help text is printed only the first time
     * it occurs. Second, [buildSections] replaces a section that largely repeats an earlier
     * section by a [ReferenceSection] that lists only its additional and changed options. When
     * several earlier sections qualify, the reference with the fewest options is used; ties
     * prefer the earliest section.
     */
    class DedupSectionBuilder : SectionBuilder() {
        private val seenHelps = mutableSetOf<String>()

        /**
         * Only options whose help text was not already shown are accepted. It can mutate our
         * [seenHelps] set as a side-effect.
         */
        override fun acceptOption(help: CliOption): Boolean = seenHelps.add(help.help)

        override fun buildSections(targetMapping: Map<String, List<CliOption>>): List<HelpSection> {
            // Start from the default structure: one section per (non-exact-duplicate) category.
            val sections = super.buildSections(targetMapping)

            // For each section, try every section that precedes it as a reference and keep
            // the qualifying reference section with the fewest options.
            val leadIns =
                sections.associateWith { section ->
                    val earlier = sections.takeWhile { it != section }
                    // minByOrNull returns the first minimum, so on equal option counts the
                    // earliest qualifying section wins.
                    earlier.mapNotNull { buildChangedSection(it, section) }.minByOrNull { it.optionCount() }
                }

            // Each qualifying reference section replaces its section in place; everything else stays as built.
            return sections.map { leadIns[it] ?: it }
        }

        /**
         * Returns a [ReferenceSection] for [anchor] that refers to the earlier [candidate], or null
         * if it does not qualify. After pairing the changed options, the candidate must keep more
         * than one option and must have had at least one changed option, the option counts may
         * differ by at most 3, and anchor must contain all remaining candidate options.
         * Additional options of anchor that share a name with a changed option are not listed
         * again.
         */
        private fun buildChangedSection(
            candidate: HelpSection,
            anchor: HelpSection,
        ): ReferenceSection? {
            val changed = candidate.optionHelps.toMutableList()
            val changedAlternates = anchor.optionHelps.toMutableList()
            // pairChangedOptions mutates changed in place. The checks below see the candidate
            // options left after the pairs are removed.
            val pruned = pairChangedOptions(changedAlternates, changed)

            // After pairing, the candidate must still keep at least two options.
            if (changed.size <= 1) return null
            // Fails unless some options were paired, since pruned can never outnumber the options
            // removed from changed.
            if (pruned.size >= changed.size) return null
            // Example: an anchor with 7 options against 4 remaining candidate options differs by 3
            // and still qualifies. With 8 options it does not.
            if (kotlin.math.abs(changedAlternates.size - changed.size) > 3) return null
            if (!changedAlternates.containsAll(changed)) return null
            // These are the anchor's additional options. The options it shares with the candidate
            // come through the reference.
            val changedOnly = changedAlternates - changed.toSet()
            // Drops additional options that share a name with a changed option, so that name is
            // not listed twice.
            val nonSimilarChangedOptions = changedOnly.filter { option -> pruned.none { it.name == option.name } }

            // The section keeps the anchor's name and position and points at the earlier
            // candidate.
            return ReferenceSection(anchor.name, nonSimilarChangedOptions, candidate.name, pruned)
        }

        /**
         * Removes from [changed] the options for which [anchorOptions] holds a different option
         * with the same name, and returns those anchor options.
         */
        private fun pairChangedOptions(
            anchorOptions: MutableList<CliOption>,
            changed: MutableList<CliOption>,
        ): List<CliOption> {
            val changedByKnownEquivalent =
                changed
                    .mapNotNull { c ->
                        anchorOptions
                            .firstOrNull { alt -> alt.name == c.name && alt != c }
                            ?.let { c to it }
                    }.toMap()
            // These are removed before returning, so the caller's containsAll test covers only the
            // unpaired candidate options.
            changed.removeAll(changedByKnownEquivalent.keys)
            return changedByKnownEquivalent.values.toList()
        }
    }
}
